package app.core;

/**
 * Receives the events of one Cast channel session.
 */
public interface CastEventListener {
    void dispatch(Signal2 event);
}
