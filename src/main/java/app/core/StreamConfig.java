/*
 * An immutable holder of the stream's ports, size, frame rate, codec name and UDP key, with two
 * static checks that sort a MIME type as JPEG or H.264.
 */
package app.core;

/** What WindowsStreamActivity plays, from its launch intent. */
public final class StreamConfig {
    public final int videoPort;
    public final String name;
    public final String mimeType;
    public final int width;
    public final int height;
    public final int fps;
    public final int audioPort;
    public final int cursorPort;
    /**
     * The array is stored as given, so later changes by whoever passed it show through.
     */
    public final byte[] udpAuthenticationKey;

    public StreamConfig(int videoPort, String name, String mimeType, int width, int height, int fps, int audioPort, int cursorPort, byte[] udpAuthenticationKey) {
        this.videoPort = videoPort;
        this.name = name;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.audioPort = audioPort;
        this.cursorPort = cursorPort;
        this.udpAuthenticationKey = udpAuthenticationKey;
    }

    /** The MIME types of the sender's JPEG stream, compared case-insensitively. */
    public static boolean isJpeg(String mimeType) {
        // mimeType must not be null, since equalsIgnoreCase is called on it; "IMAGE/JPEG" matches
        // too.
        return mimeType.equalsIgnoreCase("application/x-ralsatro-jpeg")
                || mimeType.equalsIgnoreCase("application/x-mirrorhub-jpeg")
                || mimeType.equalsIgnoreCase("image/jpeg");
    }

    /** The MIME types of the sender's H.264 stream, compared case-insensitively. */
    public static boolean isH264(String mimeType) {
        // A type that passes neither this check nor isJpeg, such as "video/hevc", is left to the
        // caller.
        return mimeType.equalsIgnoreCase("application/x-ralsatro-h264")
                || mimeType.equalsIgnoreCase("application/x-mirrorhub-h264")
                || mimeType.equalsIgnoreCase("video/avc");
    }
}
