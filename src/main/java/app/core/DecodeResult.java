package app.core;

/** Output buffers one drain rendered and dropped. */
public final class DecodeResult {
    public final int rendered;
    public final int dropped;

    public DecodeResult(int rendered, int dropped) {
        this.rendered = rendered;
        this.dropped = dropped;
    }
}
