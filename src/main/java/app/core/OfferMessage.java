package app.core;

/** A sender's offer: its SDP, the sender's display name and the session generation. */
public final class OfferMessage implements Generational {
    public final String sdp;
    public final String senderName;
    public final Integer generation;

    public OfferMessage(String sdp, String senderName, Integer generation) {
        this.sdp = sdp;
        this.senderName = senderName;
        this.generation = generation;
    }

    @Override
    public final Integer getGeneration() {
        return this.generation;
    }

    @Override
    public final String toString() {
        return "OfferMessage(senderName=" + this.senderName + ", generation=" + this.generation + ")";
    }
}
