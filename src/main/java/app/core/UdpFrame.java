package app.core;

import java.util.Arrays;

/** One RTP datagram of a mirror stream sent over UDP. */
public final class UdpFrame {
    public final int sequenceNumber;
    public final long timestamp;
    public final int payloadType;
    public final boolean marker;
    public final byte[] payload;

    public UdpFrame(int sequenceNumber, long timestamp, int payloadType, boolean marker, byte[] payload) {
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.payloadType = payloadType;
        this.marker = marker;
        this.payload = payload;
    }

    /**
     * Reads an RTP version 2 datagram: the 12-byte header, CSRCs and header extension are
     * skipped. Anything shorter or of another version gives null.
     */
    public static UdpFrame parse(byte[] data) {
        if (data.length < 12 || (data[0] & 0xC0) != 0x80) {
            return null;
        }
        int start = 12 + (data[0] & 0x0F) * 4;
        if ((data[0] & 0x10) != 0) {
            if (start + 4 > data.length) {
                return null;
            }
            start += 4 + (((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF)) * 4;
        }
        if (start > data.length) {
            return null;
        }
        int sequence = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        long timestamp = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFFL) << 16) | ((data[6] & 0xFFL) << 8) | (data[7] & 0xFFL);
        return new UdpFrame(sequence, timestamp, data[1] & 0x7F, (data[1] & 0x80) != 0, Arrays.copyOfRange(data, start, data.length));
    }
}
