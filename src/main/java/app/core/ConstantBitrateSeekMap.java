/*
 * Seek map for constant-bitrate data that converts a byte position into a time in microseconds and
 * reports its own stored data start, bitrate and data length.
 */
package app.core;

public final class ConstantBitrateSeekMap extends ConstantBitrateSeekMap3 implements SeekMap2 {
    public final long dataStart2;
    public final int bitrate2;
    public final int frameSize;
    public final boolean variable;
    public final long dataLength2;

    public ConstantBitrateSeekMap(long dataLengthBytes, long firstFrameBytePosition, int bitrate, int frameSize, boolean variable) {
        super(dataLengthBytes, firstFrameBytePosition, bitrate, frameSize, variable);
        this.dataStart2 = firstFrameBytePosition;
        this.bitrate2 = bitrate;
        this.frameSize = frameSize;
        this.variable = variable;
        this.dataLength2 = dataLengthBytes == -1L ? -1L : dataLengthBytes;
    }

    @Override
    public long getDataLength() {
        return dataLength2;
    }

    @Override
    public long getTimeUs(long position) {
        // Uses the superclass fields dataStart and bitrate, and positions before the data start
        // clamp to 0 µs. Example: 16,000 bytes past the start at 128,000 bit/s gives 16,000 × 8 ×
        // 1,000,000 / 128,000 = 1,000,000 µs.
        long binPos = Math.max(0, position - dataStart);
        return (binPos * 8 * 1_000_000L) / bitrate;
    }

    @Override
    public int getBitrate() {
        return bitrate2;
    }


    @Override
    public long getDataStart() {
        return dataStart2;
    }
}
