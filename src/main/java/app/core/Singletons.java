package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class Singletons extends Lists {

    private Singletons() {
    }
}
