package shared;

/** Which action the play/pause button offers. */
public enum PlayPauseIcon {
    PLAY,
    PAUSE
}
