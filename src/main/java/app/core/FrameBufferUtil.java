/*
 * Returns no buffer flags (0) for any WebRTC frame buffer.
 */
package app.core;

import org.webrtc.VideoFrame;

public abstract class FrameBufferUtil {
    public static int bufferFlags(VideoFrame.Buffer buffer) {
        return 0;
    }
}
