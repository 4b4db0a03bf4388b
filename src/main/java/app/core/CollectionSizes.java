package app.core;

/**
 * {@link Lists} under the name some callers use, with the further names they call.
 */
public final class CollectionSizes extends Lists {

    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable elements) {
        return collectionSize(elements);
    }
}
