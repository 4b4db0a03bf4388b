/*
 * Reads an HTTP body of known length, counting bytesRemaining down and calling finish when it hits
 * zero, or at once if the length is zero. A stream that ends early raises ProtocolException. close
 * tries to discard unread bytes and otherwise retires the connection's carrier.
 */
package app.core;

import java.net.ProtocolException;
import java.util.concurrent.TimeUnit;

public final class FixedLengthSource extends ForwardingSource {
    public final HttpConnection connection;
    public long bytesRemaining;

    public FixedLengthSource(HttpConnection call, long bytesRemaining) {
        super(call);
        this.connection = call;
        this.bytesRemaining = bytesRemaining;
        if (bytesRemaining == 0) {
            finish();
        }
    }

    @Override // app.core.ForwardingSource
    public final long read(Buffer2 sink, long byteCount) {
        if (!this.closed) {
            long remaining = this.bytesRemaining;
            if (remaining == 0) {
                return -1L;
            }
            // Reads at most 8192 bytes per call.
            long read = super.read(sink, Math.min(Math.min(remaining, byteCount), 8192L));
            // End of input before bytesRemaining reaches zero means a truncated body: the carrier
            // is retired and finish runs before the exception is thrown.
            if (read == -1) {
                ((ConnectionHandle) this.connection.carrier).retire();
                ProtocolException protocolException = new ProtocolException("unexpected end of stream");
                finish();
                throw sneakyThrow(protocolException);
            }
            long left = this.bytesRemaining - read;
            this.bytesRemaining = left;
            if (left == 0) {
                finish();
                return read;
            }
            return read;
        }
        throw new IllegalStateException("closed");
    }

    @Override // app.core.ForwardingSource, java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        if (this.closed) {
            return;
        }
        // Unread bytes are drained through TimeZones.discard; the carrier is retired and finish
        // called only when that returns false, and closed is set afterwards in every case.
        if (this.bytesRemaining != 0 && !TimeZones.discard(this, TimeUnit.MILLISECONDS)) {
            ((ConnectionHandle) this.connection.carrier).retire();
            finish();
        }
        this.closed = true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
