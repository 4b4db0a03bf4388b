package app.core;

/** Whether a frame is decoded, whether the decoder is reset first, and whether it followed a gap. */
public final class FrameState {
    public final boolean shouldDecode;
    public final boolean needsReset;
    public final boolean gap;

    public FrameState(boolean shouldDecode, boolean needsReset, boolean gap) {
        this.shouldDecode = shouldDecode;
        this.needsReset = needsReset;
        this.gap = gap;
    }
}
