package app.core;

/** The mirror listeners; the ordinal picks how a connection is served. */
public enum MirrorMode {
    DATA("data"),
    CONTROL("control"),
    EVENT("event");

    public final String label;

    MirrorMode(String label) {
        this.label = label;
    }
}
