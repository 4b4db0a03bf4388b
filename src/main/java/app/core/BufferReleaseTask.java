/*
 * Runnable that hands its stored ByteBuffer to one of two WebRTC static calls, picked by kind.
 */
package app.core;

import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.YuvConverter;

public final class BufferReleaseTask implements Runnable {
    public final int kind;
    public final ByteBuffer buffer;

    public BufferReleaseTask(int kind, ByteBuffer buffer) {
        this.kind = kind;
        this.buffer = buffer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 goes to JavaI420Buffer.a; every other value goes to YuvConverter.a.
        switch (this.kind) {
            case 0:
                JavaI420Buffer.a(this.buffer);
                return;
            default:
                YuvConverter.a(this.buffer);
                return;
        }
    }
}
