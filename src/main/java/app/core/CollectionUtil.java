package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionUtil extends Lists {

    private CollectionUtil() {
    }
}
