package app.core;

/**
 * {@link EmptyList#INSTANCE} under the names some callers use.
 */
public final class EmptyLists {
    public static final EmptyList EMPTY = EmptyList.INSTANCE;
    public static final EmptyList INSTANCE = EmptyList.INSTANCE;

    private EmptyLists() {
    }
}
