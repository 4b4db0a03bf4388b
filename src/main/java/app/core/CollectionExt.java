package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionExt extends Lists {

    private CollectionExt() {
    }
}
