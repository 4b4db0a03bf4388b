package app.core;

/**
 * {@link Ranges} under the name some callers use.
 */
public final class RangeUtil extends Ranges {

    private RangeUtil() {
    }
}
