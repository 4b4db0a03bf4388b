package app.core;

/** The sender left the room; epoch is the sender epoch it belonged to, if given. */
public final class DisconnectedEvent implements CastEvent {
    public final Long epoch;

    public DisconnectedEvent(Long epoch) {
        this.epoch = epoch;
    }
}
