package app.core;

/** Whether an incoming playback may start its screen from the background. */
public enum PlaybackMode {
    DIRECT,
    BLOCKED
}
