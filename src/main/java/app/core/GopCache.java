package app.core;

/**
 * Frames received before the mirror decoder exists, from the last key frame on: at most 120
 * frames and 12 MiB. They are replayed into the decoder once it is configured.
 */
public final class GopCache {
    public boolean active;
    public final LogEntryQueue frames = new LogEntryQueue();
    public int bytes;

    /** Empties the cache and stops caching until the next key frame. */
    public final void reset() {
        while (!this.frames.isEmpty()) this.frames.removeFirst();
        this.bytes = 0;
        this.active = false;
    }

    public final void clear() {
        reset();
    }
}
