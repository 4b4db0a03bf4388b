package app.core;

/**
 * A RAOP sync packet: the RTP timestamp playing now, the sender's clock for that moment in
 * microseconds, and the sender latency in frames.
 */
public final class RaopControlPacket {
    public final long syncRtp;
    public final long syncTimeUs;
    public final long sourceLatencyFrames;

    public RaopControlPacket(long syncRtp, long syncTimeUs, long sourceLatencyFrames) {
        this.syncRtp = syncRtp;
        this.syncTimeUs = syncTimeUs;
        this.sourceLatencyFrames = sourceLatencyFrames;
    }

    public final long getUri() {
        return this.syncRtp;
    }

    public final long getShowAudioCodecIcon() {
        return this.syncTimeUs;
    }

    /**
     * Reads a RAOP sync packet (payload type 0x54, at least 20 bytes): the RTP timestamp minus the
     * sender latency at bytes 4-7, the sender's NTP clock at bytes 8-15 and the RTP timestamp
     * playing at that clock at bytes 16-19. Anything else gives null.
     */
    public static RaopControlPacket parse(byte[] data) {
        if (data.length < 20 || (data[1] & 0x7f) != 0x54) {
            return null;
        }
        long rtpMinusLatency = readUnsigned32(data, 4);
        long seconds = readUnsigned32(data, 8);
        long fraction = readUnsigned32(data, 12);
        long rtpNow = readUnsigned32(data, 16);
        long timeUs = seconds * 1000000L + (fraction * 1000000L >>> 32);
        return new RaopControlPacket(rtpNow, timeUs, (rtpNow - rtpMinusLatency) & 4294967295L);
    }

    private static long readUnsigned32(byte[] data, int offset) {
        return ((data[offset] & 255L) << 24) | ((data[offset + 1] & 255L) << 16) | ((data[offset + 2] & 255L) << 8) | (data[offset + 3] & 255L);
    }
}
