package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class ListUtils extends Lists {

    private ListUtils() {
    }
}
