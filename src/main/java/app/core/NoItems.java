package app.core;

/**
 * {@link EmptyList#INSTANCE} under the name some callers use.
 */
public final class NoItems {
    public static final EmptyList INSTANCE = EmptyList.INSTANCE;

    private NoItems() {
    }
}
