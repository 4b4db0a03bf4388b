package core;

/**
 * Whether casts may open over other apps (overlay permission granted) or only in the foreground.
 */
public enum OverlayMode {
    AUTOMATIC,
    FOREGROUND_ONLY
}
