package app.core;

/** Sequence state of the Windows H.264 stream: the last frame id and whether a gap awaits an IDR. */
public final class FrameQueue {
    public final int capacity;
    public Object lastSequence;
    public boolean gapPending;

    public FrameQueue(int capacity) {
        this.capacity = capacity;
    }
}
