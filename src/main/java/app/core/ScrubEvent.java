package app.core;

/** POST /scrub: the position to seek to, in seconds. */
public final class ScrubEvent extends AirPlayEvent {
    public final double position;

    public ScrubEvent(double position) {
        this.position = position;
    }
}
