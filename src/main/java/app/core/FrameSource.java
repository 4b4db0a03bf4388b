/*
 * Closeable source that reads into a Buffer2 and exposes a Timeout.
 */
package app.core;

import java.io.Closeable;

public interface FrameSource extends Closeable {
    Timeout getStream();

    long read(Buffer2 buffer, long j);
}
