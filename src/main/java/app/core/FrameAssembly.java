package app.core;

/** The chunks of one JPEG frame received so far. */
public final class FrameAssembly {
    public final int totalChunks;
    public final byte[][] chunks;
    public int received;

    public FrameAssembly(int totalChunks) {
        this.totalChunks = totalChunks;
        this.chunks = new byte[totalChunks][];
    }
}
