package app.core;

/**
 * Three seek modes: none, seek, or actions.
 */
public enum SeekMode {
    NONE,
    SEEK,
    ACTIONS
}
