package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionHelpers extends Lists {

    private CollectionHelpers() {
    }
}
