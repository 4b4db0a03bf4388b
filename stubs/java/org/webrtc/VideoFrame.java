// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

/** One decoded frame: its size, rotation and timestamp (no pixel data in the stand-in). */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
