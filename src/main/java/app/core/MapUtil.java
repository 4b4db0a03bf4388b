package app.core;

/**
 * {@link Ranges} under the name some callers use.
 */
public final class MapUtil extends Ranges {

    private MapUtil() {
    }
}
