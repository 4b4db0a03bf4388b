/*
 * Holds the details of a failed decoder setup: the MIME type, the codec info, whether recovery is
 * possible and a diagnostic name, along with the message and cause.
 */
package app.core;

public final class DecoderInitException extends Exception {

    public final String mimeType;
    public final CodecInfo codecInfo;
    public final boolean recoverable;
    public final String diagnosticInfo;

    public DecoderInitException(String message, Throwable cause, String mimeType, boolean recoverable, CodecInfo codecInfo, String diagnosticInfo) {
        super(message, cause);
        this.mimeType = mimeType;
        this.recoverable = recoverable;
        this.codecInfo = codecInfo;
        this.diagnosticInfo = diagnosticInfo;
    }

    /**
     * Builds the message from the error code and the format, takes the MIME type from the format
     * and leaves codec info null. The diagnostic name ends in the code's absolute value, marked
     * neg_ when negative: -5 gives a neg_5 suffix and 5 gives 5.
     */
    public DecoderInitException(Format2 format, DrmSession2 cat, boolean yes, int errorCode) {
        this(
                "Decoder init failed: [" + errorCode + "], " + format,
                cat,
                format.sampleMimeType,
                yes,
                null,
                "androidx.media3.exoplayer.mediacodec.MediaCodecRenderer_" + (errorCode < 0 ? "neg_" : "") + Math.abs(errorCode)
        );
    }
}
