package app.core;

/** A buffered payload with its timestamp; instances are ordered by timestamp. */
public final class TimedBuffer implements Comparable {
    public final long timestamp;

    public final byte[] data;

    public TimedBuffer(long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    @Override
    public final int compareTo(Object o) {
        return Long.compare(this.timestamp, ((TimedBuffer)o).timestamp);
    }
}
