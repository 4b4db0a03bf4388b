package app.core;

/**
 * The items of an Iterable with a number of leading items to skip (Kotlin's drop on a sequence).
 */
public final class IteratorSource {
    public final Iterable items;
    public final int skipCount;

    public IteratorSource(Iterable items, int skipCount) {
        this.items = items;
        this.skipCount = skipCount;
    }
}
