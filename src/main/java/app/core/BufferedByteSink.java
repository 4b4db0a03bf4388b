/*
 * Buffers writes in a SegmentBuffer and forwards them to a ByteSink, pushing completed segments
 * downstream after each write so only a partially filled tail stays in memory. Each write method
 * appends to the buffer and then calls emitCompleteSegments; flush and close push everything,
 * including the partial tail. Once closed is set, writes, flush and emitCompleteSegments throw
 * IllegalStateException, while close itself becomes a no-op. Timeouts are those of the wrapped
 * sink.
 */
package app.core;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class BufferedByteSink implements AppendableByteChannel {
    /**
     * Set only by close, and set even when the final write or the sink's close fails.
     */
    public boolean closed;
    public final ByteSink sink;
    public final SegmentBuffer buffer = new SegmentBuffer();

    public BufferedByteSink(ByteSink byteSink) {
        MediaUtil.checkParameterNotNull(byteSink, "sink");
        this.sink = byteSink;
    }

    @Override
    public final AppendableByteChannel writeText(String str) {
        MediaUtil.checkParameterNotNull(str, "string");
        if (!this.closed) {
            this.buffer.appendText(str);
            emitCompleteSegments();
            return this;
        }
        throw new IllegalStateException("closed");
    }

    /**
     * Writes everything except the bytes of a tail segment that is still owned and below 8192
     * bytes, since later writes can keep filling it. Example: a full 8192-byte head plus an owned
     * tail with pos 0 and limit 1808 gives size 10000, so 10000 - 1808 = 8192 bytes go to the sink
     * and 1808 stay. A buffer holding only such a tail writes nothing.
     */
    public final AppendableByteChannel emitCompleteSegments() {
        if (!this.closed) {
            SegmentBuffer buf = this.buffer;
            long byteCount = buf.size;
            if (byteCount == 0) {
                byteCount = 0;
            } else {
                BufferSegment head = buf.head;
                MediaUtil.checkNotNull(head);
                // head.prev is taken as the tail segment of the ring.
                BufferSegment segment = head.prev;
                MediaUtil.checkNotNull(segment);
                // A partially filled tail segment that is still writable stays in the buffer.
                if (segment.limit < 8192 && segment.owner) {
                    byteCount -= segment.limit - segment.pos;
                }
            }
            if (byteCount <= 0) {
                return this;
            }
            this.sink.write(buf, byteCount);
            return this;
        }
        throw new IllegalStateException("closed");
    }

    public final AppendableByteChannel writeInt(int value) {
        if (!this.closed) {
            this.buffer.appendInt(value);
            emitCompleteSegments();
            return this;
        }
        throw new IllegalStateException("closed");
    }

    @Override
    public final SinkTimeout timeout() {
        return this.sink.timeout();
    }

    @Override
    public final void write(SegmentBuffer source, long byteCount) {
        MediaUtil.checkParameterNotNull(source, "source");
        if (!this.closed) {
            this.buffer.write(source, byteCount);
            emitCompleteSegments();
            return;
        }
        throw new IllegalStateException("closed");
    }

    /**
     * Unlike emitCompleteSegments this also writes the partial tail, then flushes the wrapped
     * sink.
     */
    @Override
    public final void flush() throws IOException {
        if (!this.closed) {
            SegmentBuffer buf = this.buffer;
            long byteCount = buf.size;
            if (byteCount > 0) {
                this.sink.write(buf, byteCount);
            }
            this.sink.flush();
            return;
        }
        throw new IllegalStateException("closed");
    }

    @Override
    public final boolean isOpen() {
        return !this.closed;
    }

    public final AppendableByteChannel writeShort(int value) {
        if (!this.closed) {
            this.buffer.appendShort(value);
            emitCompleteSegments();
            return this;
        }
        throw new IllegalStateException("closed");
    }

    @Override
    public final String toString() {
        return "buffer(" + this.sink + ")";
    }

    @Override
    public final int write(ByteBuffer source) {
        MediaUtil.checkParameterNotNull(source, "source");
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        // The return value is the count copied into the buffer, not the count that reached the
        // sink.
        int written = this.buffer.write(source);
        emitCompleteSegments();
        return written;
    }

    /**
     * The wrapped sink is closed even if writing the leftover bytes fails; the first failure is
     * rethrown after closed is set, so a second close does nothing. A failure from the sink's
     * close is thrown only when the write succeeded.
     */
    @Override
    public final void close() {
        ByteSink byteSink = this.sink;
        if (!this.closed) {
            Throwable failure = null;
            try {
                SegmentBuffer buf = this.buffer;
                long byteCount = buf.size;
                if (byteCount > 0) {
                    byteSink.write(buf, byteCount);
                }
            } catch (Throwable th) {
                failure = th;
            }
            try {
                byteSink.close();
            } catch (Throwable th) {
                if (failure == null) {
                    failure = th;
                }
            }
            this.closed = true;
            if (failure != null) {
                throw sneakyThrow(failure);
            }
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
