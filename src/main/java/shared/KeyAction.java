package shared;

/**
 * What a remote-control key means to the playback screen. dispatchKeyEvent switches on the
 * ordinal, so the order is fixed.
 */
public enum KeyAction {
    CENTER,
    LEFT,
    RIGHT,
    UP,
    DOWN,
    PLAY_PAUSE,
    PLAY,
    PAUSE,
    STOP,
    REWIND,
    FAST_FORWARD,
    OPTIONS,
    OTHER
}
