package app.core;

/** One H.264 access unit from the Windows sender: frame id, sender timestamp and the bytes. */
public final class H264Frame {
    public final int frameId;
    public final long timestamp;
    public final boolean recovered;
    public final byte[] data;

    public H264Frame(int frameId, long timestamp, boolean recovered, byte[] data) {
        this.frameId = frameId;
        this.timestamp = timestamp;
        this.recovered = recovered;
        this.data = data;
    }
}
