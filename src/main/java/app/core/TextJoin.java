package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class TextJoin extends Lists {

    private TextJoin() {
    }
}
