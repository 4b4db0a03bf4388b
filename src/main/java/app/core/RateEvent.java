package app.core;

/** POST /rate: 0 pauses, any other rate plays. */
public final class RateEvent extends AirPlayEvent {
    public final double rate;

    public RateEvent(double rate) {
        this.rate = rate;
    }
}
