package app.core;

/** Aspect modes of the playback screen, in the order of the options panel. */
public enum ResizeMode {
    ORIGINAL,
    FIT,
    FILL,
    ZOOM
}
