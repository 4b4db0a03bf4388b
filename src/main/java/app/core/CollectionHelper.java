package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionHelper extends Lists {

    private CollectionHelper() {
    }
}
