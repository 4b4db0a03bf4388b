package shared;

/** What the recovery button does after a playback error: load again, or leave the screen. */
public enum BackBehavior {
    RETRY,
    GO_BACK
}
