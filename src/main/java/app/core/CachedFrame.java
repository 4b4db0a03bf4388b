package app.core;

/** One frame in the GOP cache: its presentation time in microseconds and its Annex B bytes. */
public final class CachedFrame {
    public final long pts;
    public final byte[] data;

    public CachedFrame(long pts, byte[] data) {
        this.pts = pts;
        this.data = data;
    }
}
