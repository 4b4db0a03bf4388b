package app.core;

public final class RaopPlaybackKt {
    private RaopPlaybackKt() {
    }

    /**
     * The track holds at least twice the platform minimum and 250 ms. Playout starts at the
     * platform minimum plus two packets (one packet with low latency granted), at least three
     * packets, and may grow up to the capacity. Without API 24 the buffer size cannot change, so
     * playout is the capacity.
     */
    public static BufferSizing computeBufferSizing(int minimumBytes, int sampleRate, int bytesPerFrame, int samplesPerPacket, boolean resizable, boolean lowLatencyGranted) {
        int frameBytes = bytesPerFrame > 0 ? bytesPerFrame : 1;
        int minimumFrames = (minimumBytes + frameBytes - 1) / frameBytes;
        int packet = samplesPerPacket > 0 ? samplesPerPacket : 1;
        int capacity = Math.max(minimumFrames * 2, Math.max(sampleRate, 1) / 4);
        int playout = Math.max(minimumFrames + (lowLatencyGranted ? packet : packet * 2), packet * 3);
        if (playout > capacity) {
            capacity = playout;
        }
        if (!resizable) {
            playout = capacity;
        }
        return new BufferSizing(capacity, playout, capacity);
    }
}
