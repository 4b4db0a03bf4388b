package app.core;

public final class RaopConstants {
    private RaopConstants() {
    }

    /** AudioSpecificConfig for AAC-ELD, 44100 Hz, stereo, 480 samples per frame. */
    public static final byte[] aacCsd = {(byte) 0xF8, (byte) 0xE8, 0x50, 0x00};

    /** The four-byte payload senders send when there is no audio; it is not decoded. */
    public static final byte[] ignoredPayload = {0x00, 0x68, 0x34, 0x00};
}
