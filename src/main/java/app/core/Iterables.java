package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class Iterables extends Lists {

    private Iterables() {
    }
}
