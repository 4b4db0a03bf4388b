package app.core;

/** The relay reported an error, e.g. "room-expired". */
public final class ErrorEvent implements CastEvent {
    public final String reason;

    public ErrorEvent(String reason) {
        this.reason = reason;
    }
}
