package app.core;

import java.util.List;

/**
 * What to write for one PCM packet: the buffers in order (silence first when concealing), how
 * many were concealed, whether the packet is dropped as old, and whether playback resyncs on it.
 * The last constructor argument says which of these took their defaults; it is not read.
 */
public final class WritePlan {
    public final List buffers;
    public final int concealed;
    public final boolean dropped;
    public final boolean resynced;

    public WritePlan(List buffers, int concealed, boolean dropped, boolean resynced, int defaults) {
        this.buffers = buffers;
        this.concealed = concealed;
        this.dropped = dropped;
        this.resynced = resynced;
    }
}
