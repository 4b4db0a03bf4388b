package app.core;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * The STUN binding response of the browser-cast LAN ICE helper (RFC 5389).
 */
public final class ProtocolUtils {
    public static final int STUN_MAGIC_COOKIE = 0x2112A442;

    private ProtocolUtils() {
    }

    /**
     * The STUN Binding success response to a Binding request, carrying the sender's address as
     * XOR-MAPPED-ADDRESS; null when the packet is not a Binding request or the sender is not IPv4.
     */
    public static byte[] createIceResponse(byte[] data, int length, InetAddress address, int port) {
        if (length < 20 || !(address instanceof Inet4Address)) {
            return null;
        }
        int type = readShort(data, 0);
        int messageLength = readShort(data, 2);
        int cookie = ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        // A Binding request (0x0001) with the magic cookie and a length that fits the packet.
        if (type != 0x0001 || cookie != STUN_MAGIC_COOKIE || 20 + messageLength > length) {
            return null;
        }
        byte[] ip = address.getAddress();
        ByteArrayOutputStream out = new ByteArrayOutputStream(32);
        writeShort(out, 0x0101);
        writeShort(out, 12);
        // Magic cookie and the request's transaction id.
        out.write(data, 4, 16);
        // XOR-MAPPED-ADDRESS: reserved, family IPv4, port and address XORed with the cookie.
        writeShort(out, 0x0020);
        writeShort(out, 8);
        out.write(0);
        out.write(0x01);
        writeShort(out, port ^ (STUN_MAGIC_COOKIE >>> 16));
        for (int i = 0; i < 4; i++) {
            out.write((ip[i] ^ (STUN_MAGIC_COOKIE >>> (24 - 8 * i))) & 0xff);
        }
        return out.toByteArray();
    }

    /** Writes the value's low 16 bits, big-endian. */
    public static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >>> 8) & 0xff);
        out.write(value & 0xff);
    }

    private static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}
