package app.core;

/** A complete mirror data packet. */
public final class DataPacket implements LoadResult {
    public final MediaFrame frame;

    public DataPacket(MediaFrame frame) {
        this.frame = frame;
    }
}
