package app.core;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers AirPlay NTP timing requests on a UDP port. Each request of 48 bytes or more gets a
 * 48-byte reply carrying the request's transmit time as origin and the receiver's clock as
 * receive and transmit times.
 */
public final class TimingServer implements AutoCloseable {
    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    public static final long NTP_EPOCH_OFFSET = 2208988800L;

    public final AtomicBoolean running = new AtomicBoolean(false);
    public DatagramSocket socket;
    public Thread thread;

    public final synchronized int start() throws java.net.SocketException {
        if (this.running.get()) {
            return this.socket.getLocalPort();
        }
        DatagramSocket datagramSocket = new DatagramSocket((SocketAddress) null);
        datagramSocket.setReuseAddress(true);
        datagramSocket.bind(new InetSocketAddress(0));
        this.socket = datagramSocket;
        this.running.set(true);
        Thread receiver = new Thread(new AcceptLoop(this, datagramSocket, 1), "ralsatro-airplay-timing");
        receiver.setDaemon(true);
        receiver.start();
        this.thread = receiver;
        AppLogger.info("AirPlayTiming", "Timing server listening on " + datagramSocket.getLocalPort());
        return datagramSocket.getLocalPort();
    }

    @Override
    public final synchronized void close() {
        if (!this.running.getAndSet(false)) {
            return;
        }
        DatagramSocket datagramSocket = this.socket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        this.socket = null;
        this.thread = null;
    }

    /**
     * Builds the reply to the request at data[offset]: header 0x80 0xd3 0x00 0x07, the request's
     * transmit time (bytes 24-31) as origin, then nowMs as receive and transmit time.
     */
    public static byte[] buildTimingResponse(long nowMs, int offset, byte[] data) {
        byte[] reply = new byte[48];
        reply[0] = (byte) 0x80;
        reply[1] = (byte) 0xd3;
        reply[2] = 0;
        reply[3] = 7;
        System.arraycopy(data, offset + 24, reply, 8, 8);
        long seconds = nowMs / 1000L + NTP_EPOCH_OFFSET;
        long fraction = ((nowMs % 1000L) << 32) / 1000L;
        writeNtp(reply, 16, seconds, fraction);
        writeNtp(reply, 24, seconds, fraction);
        return reply;
    }

    private static void writeNtp(byte[] out, int offset, long seconds, long fraction) {
        for (int i = 0; i < 4; i++) {
            out[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            out[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
