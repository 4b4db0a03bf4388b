package app.core;

/**
 * Which button of the TV choice dialog takes the focus first.
 */
public enum DialogFocus {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
