package app.core;

/**
 * {@link Ranges} under the name some callers use, with the further names they call.
 */
public final class MapBuilder extends Ranges {

    private MapBuilder() {
    }

    public static long g(long value, long minimum) {
        return coerceAtLeast(value, minimum);
    }
}
