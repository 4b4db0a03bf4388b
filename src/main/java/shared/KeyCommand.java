package shared;

/**
 * What the playback screen does for a key. dispatchKeyEvent switches on the ordinal, so the order
 * is fixed.
 */
public enum KeyCommand {
    FOCUS_SEEK,
    FOCUS_ACTIONS,
    TOGGLE_PLAY_PAUSE,
    PLAY,
    PAUSE,
    STOP,
    SEEK_BACK,
    SEEK_FORWARD,
    SHOW_OPTIONS,
    UNHANDLED
}
