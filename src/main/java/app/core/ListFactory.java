package app.core;

/**
 * {@link Lists} under the name some callers use.
 */
public final class ListFactory extends Lists {

    private ListFactory() {
    }
}
