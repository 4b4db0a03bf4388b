/*
 * Wraps a Source so that onExhausted fires once: either on the first end-of-stream read, or on
 * close if the end was never reached. After exhaustion, reads return -1 without touching the
 * delegate.
 */
package app.core;

public final class EofTrackingSource extends ForwardingSource {
    public boolean exhausted;

    public EofTrackingSource(Source delegate) {
        super(delegate);
    }

    @Override
    public final long read(Buffer2 sink, long byteCount) {
        // Reading after close fails fast instead of returning data.
        if (closed) throw new IllegalStateException("closed");
        if (exhausted) return -1L;

        long result = super.read(sink, byteCount);
        if (result == -1L) {
            exhausted = true;
            onExhausted();
            return -1L;
        }
        return result;
    }

    @Override
    public final void close() {
        if (closed) return;
        if (!exhausted) onExhausted();
        closed = true;
    }
}
