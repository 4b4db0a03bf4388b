package app.core;

/** The sender joined the room; epoch grows each time a sender (re)joins. */
public final class SenderReadyEvent implements CastEvent {
    public final long epoch;

    public SenderReadyEvent(long epoch) {
        this.epoch = epoch;
    }
}
