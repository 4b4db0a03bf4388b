package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionUtils extends Lists {

    private CollectionUtils() {
    }
}
