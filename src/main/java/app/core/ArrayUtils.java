package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class ArrayUtils extends Lists {

    private ArrayUtils() {
    }
}
