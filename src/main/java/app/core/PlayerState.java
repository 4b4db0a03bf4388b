package app.core;

/**
 * Transport state reported to senders. The names are the UPnP AVTransport states; Cast reads the
 * ordinal (0 and 1 idle, 2 playing, 3 paused, 4 buffering), so the order is fixed.
 */
public enum PlayerState {
    NO_MEDIA_PRESENT,
    STOPPED,
    PLAYING,
    PAUSED_PLAYBACK,
    TRANSITIONING
}
