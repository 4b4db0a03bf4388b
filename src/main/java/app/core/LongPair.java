/*
 * A value object of two longs whose equals requires the exact same class, so a subclass instance
 * never equals a LongPair.
 */
package app.core;

/** Immutable pair of long values compared field by field. */
public final class LongPair {
    public final long buf;
    public final long pos;

    public LongPair(long buf, long pos) {
        this.buf = buf;
        this.pos = pos;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || LongPair.class != other.getClass()) {
            return false;
        }
        LongPair that = (LongPair) other;
        return this.buf == that.buf && this.pos == that.pos;
    }

    @Override
    public int hashCode() {
        // Only the low 32 bits of each field count: (2, 5) hashes to 2*31+5 = 67, and so does (2 +
        // 2^32, 5).
        return ((int) this.buf * 31) + ((int) this.pos);
    }
}
