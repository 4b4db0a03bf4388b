/*
 * A stateless stop request, shared as one singleton instance.
 */
package app.core;

/** POST /stop. */
public final class StopEvent extends AirPlayEvent {
    public static final StopEvent INSTANCE = new StopEvent();

    private StopEvent() {
    }
}
