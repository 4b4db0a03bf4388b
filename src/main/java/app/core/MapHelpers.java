package app.core;

/**
 * {@link Ranges} under the name some callers use.
 */
public final class MapHelpers extends Ranges {

    private MapHelpers() {
    }
}
