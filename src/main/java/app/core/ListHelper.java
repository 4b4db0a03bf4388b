package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class ListHelper extends Lists {

    private ListHelper() {
    }
}
