package app.core;

/**
 * One RTP audio packet: sequence number, RTP timestamp, SSRC, payload type and the payload bytes
 * after the header, CSRCs, extension and padding.
 */
public class AudioPacket {
    public final int sequence;
    public final long timestamp;
    public final long ssrc;
    public final int payloadType;
    public final byte[] payload;

    public AudioPacket(int sequence, long timestamp, long ssrc, int payloadType, byte[] payload) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
        this.payloadType = payloadType;
        this.payload = payload;
    }

    public final byte[] getSubtitleContent() {
        return this.payload;
    }

    public final long getShowAudioCodecIcon() {
        return this.timestamp;
    }
}
