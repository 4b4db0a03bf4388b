/*
 * Five playback states: EMPTY, BUFFERING, READY, ENDED and ERROR.
 */
package app.core;

public enum PlaybackState3 {
    EMPTY,
    BUFFERING,
    READY,
    ENDED,
    ERROR
}
