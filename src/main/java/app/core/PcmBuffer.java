package app.core;

/** Sample buffer with a fixed capacity. */
public final class PcmBuffer {
    public final short[] samples;
    public final int channelCount;
    public final int sampleRate;
    public final int frameCount;
    public long positionUs;
    public long durationUs;
    public boolean pending;

    public PcmBuffer(int channels, int rate, int capacityFrames) {
        this.channelCount = channels;
        this.sampleRate = rate;
        this.frameCount = capacityFrames;
        // The array holds capacityFrames shorts.
        this.samples = new short[capacityFrames];
        // A non-positive channel count, rate or capacity throws IllegalArgumentException.
        if (channels <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (rate <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (capacityFrames <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }
}
