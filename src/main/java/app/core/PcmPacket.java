package app.core;

/** One Windows PCM packet: 16-bit samples at sampleRate with its channel count and sequence. */
public final class PcmPacket {
    public final int sampleRate;
    public final int channels;
    public final int sequence;
    public final byte[] payload;

    public PcmPacket(int sampleRate, int channels, int sequence, byte[] payload) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sequence = sequence;
        this.payload = payload;
    }
}
