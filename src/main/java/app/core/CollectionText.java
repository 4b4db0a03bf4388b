package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class CollectionText extends Lists {

    private CollectionText() {
    }
}
