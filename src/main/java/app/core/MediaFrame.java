package app.core;

/**
 * One mirror data packet: type 0 an access unit, 1 the codec configuration, others ignored; the
 * 8-byte sender timestamp; whether a type-0 packet is flagged as a key frame; the payload.
 */
public final class MediaFrame {
    public final int type;
    public final long timestamp;
    public final boolean keyFrame;
    public final byte[] data;

    public MediaFrame(int type, long timestamp, boolean keyFrame, byte[] payload) {
        this.type = type;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
        this.data = payload;
    }

    /** Bytes the packet takes in a buffer: its payload and its 128-byte header. */
    public final int sizeBytes() {
        return this.data.length + 128;
    }
}
