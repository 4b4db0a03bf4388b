package app.core;

/** Kinds of media content. */
public enum MediaType {
    /**
     * Reordering these constants changes their ordinal values and the order returned by values().
     */
    SCREEN_MIRROR,
    VIDEO,
    AUDIO,
    IMAGE,
    WEB
}
