/*
 * Immutable pair of a CacheKey and an int size; CACHE is one ObjectCache shared by every user of
 * the class.
 */
package app.core;

public final class CacheSlot {
    public static final ObjectCache CACHE = new ObjectCache(16);
    public final CacheKey key;
    public final int size;

    public CacheSlot(CacheKey key, int size) {
        this.key = key;
        this.size = size;
    }
}
