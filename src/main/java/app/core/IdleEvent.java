package app.core;

/** A relay message that needs nothing done (keep-alive, unknown type). */
public final class IdleEvent implements CastEvent {
    public static final IdleEvent INSTANCE = new IdleEvent();

    private IdleEvent() {
    }
}
