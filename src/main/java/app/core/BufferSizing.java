package app.core;

/**
 * AudioTrack sizes in frames: the capacity the track is built with, the buffer size requested
 * for playout, and the most the buffer may grow to after underruns.
 */
public final class BufferSizing {
    public final int capacityFrames;
    public final int playoutFrames;
    public final int maximumFrames;

    public BufferSizing(int capacityFrames, int playoutFrames, int maximumFrames) {
        this.capacityFrames = capacityFrames;
        this.playoutFrames = playoutFrames;
        this.maximumFrames = maximumFrames;
    }

    public final int getMaxEffectiveLatencyMs() {
        return this.capacityFrames;
    }

    public final int getPlayoutDelayMs() {
        return this.playoutFrames;
    }

    public final int getInitialBytes() {
        return this.maximumFrames;
    }
}
