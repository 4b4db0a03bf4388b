package shared;

/** What Back does on the playback screen, in the order onBackPressed switches on. */
public enum BackAction {
    HIDE_OPTIONS,
    HIDE_CONTROLS,
    SHOW_EXIT
}
