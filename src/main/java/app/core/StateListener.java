package app.core;

/**
 * Told on the main thread whenever CastState changes.
 */
@FunctionalInterface
public interface StateListener {
    void onStateChanged();
}
