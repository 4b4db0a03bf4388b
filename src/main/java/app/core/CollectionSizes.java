package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionSizes extends Lists {

    private CollectionSizes() {
    }
}
