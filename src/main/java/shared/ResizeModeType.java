package shared;

/**
 * How the video fills the player view; applyAspectMode maps the ordinal to PlayerView's resize
 * modes (fit, fill, zoom).
 */
public enum ResizeModeType {
    FIT,
    FILL,
    ZOOM
}
