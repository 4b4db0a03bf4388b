package app.core;

/**
 * Text rules for the DIDL-Lite metadata a Cast LOAD is turned into.
 */
public final class DidlText {
    /**
     * type/subtype made of the characters RFC 6838 allows in a media type name.
     */
    public static final RegexPattern mimeTypePattern = new RegexPattern("[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*/[A-Za-z0-9][A-Za-z0-9!#$&^_.+-]*");

    private DidlText() {
    }
}
