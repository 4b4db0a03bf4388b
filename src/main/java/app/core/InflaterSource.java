/*
 * Streams decompressed bytes from a buffered upstream through a java.util.zip Inflater into a
 * segmented buffer. read calls inflate repeatedly. inflate feeds the inflater one upstream segment
 * at a time, writes output into the buffer's tail segment, and skips upstream bytes only once the
 * inflater has consumed them. bufferedBytes carries between calls how many bytes of the current
 * input the inflater still holds.
 */
package app.core;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterSource implements FrameSource {
    public final Inflater inflater;
    public final BufferedSource upstream;
    public int bufferedBytes;
    public boolean closed;
    public InflaterSource(BufferedSource upstream, Inflater inflater) {
        this.upstream = upstream;
        this.inflater = inflater;
    }

    @Override
    public Timeout getStream() {
        return this.upstream.source.getStream();
    }

    @Override
    public long read(Buffer2 buffer, long byteCount) {
        try {
            MediaUtil.checkParameterNotNull(buffer, "sink");
            if (byteCount == 0) {
                return 0L;
            }
            // Each pass returns output if there is any. It returns -1 once the stream has ended or
            // needs a preset dictionary, and otherwise retries while upstream reports more input.
            // Running out of input first raises EOFException.
            do {
                long read = inflate(buffer, byteCount);
                if (read > 0) {
                    return read;
                }
                if (this.inflater.finished() || this.inflater.needsDictionary()) {
                    return -1L;
                }
            } while (!this.upstream.exhausted());
            throw new EOFException("source exhausted prematurely");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The closed flag makes a second close do nothing, so the inflater is ended and upstream
        // closed only on the first call.
        if (this.closed) {
            return;
        }
        this.inflater.end();
        this.closed = true;
        this.upstream.close();
    }

    public long inflate(Buffer2 buffer, long byteCount) throws EOFException {
        MediaUtil.checkParameterNotNull(buffer, "sink");
        if (byteCount < 0) {
            throw new IllegalArgumentException(("byteCount < 0: " + byteCount).toString());
        }
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        if (byteCount == 0) {
            return 0L;
        }
        try {
            Segment tail = buffer.writableSegment(1);
            // Output is capped by the room left in a segment of 8192 bytes. For example, with
            // tail.limit at 8000 and byteCount at 1000, only 192 bytes are requested.
            int toRead = (int) Math.min(byteCount, 8192 - tail.limit);
            if (this.inflater.needsInput() && !this.upstream.exhausted()) {
                Segment segment = this.upstream.buffer.head;
                MediaUtil.checkNotNullValue(segment);
                int limit = segment.limit;
                int pos = segment.pos;
                int count = limit - pos;
                this.bufferedBytes = count;
                this.inflater.setInput(segment.data, pos, count);
            }
            int inflate = this.inflater.inflate(tail.data, tail.limit, toRead);
            int pending = this.bufferedBytes;
            if (pending != 0) {
                // Skips only the bytes the inflater actually used. With 100 bytes pending and 40
                // still remaining, 60 are skipped and bufferedBytes drops to 40.
                int consumed = pending - this.inflater.getRemaining();
                this.bufferedBytes -= consumed;
                this.upstream.skip(consumed);
            }
            if (inflate > 0) {
                tail.limit += inflate;
                buffer.size += inflate;
                return inflate;
            }
            // A tail segment that is still empty after inflating is popped and recycled, so the
            // buffer is not left holding an empty segment.
            if (tail.pos == tail.limit) {
                buffer.head = tail.pop();
                SegmentPool.recycle(tail);
            }
            return 0L;
        } catch (DataFormatException e) {
            throw sneakyThrow(new IOException(e));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
