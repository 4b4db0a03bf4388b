/*
 * Runs a blocking receive loop on one UDP socket until the server's running flag turns false. Mode
 * 0 parses RTP audio packets and submits them to the playback on this thread. Other modes parse
 * control packets and hand each one to the playback's executor. A SocketException ends the loop.
 * This is how a receive blocked on a closed socket is released. Other errors are logged only while
 * still running, and the loop goes on.
 */
package app.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PacketReceiver implements Runnable {
    public final int mode;
    public final RaopServer session;
    public final DatagramSocket socket;

    public PacketReceiver(RaopServer raopServer, DatagramSocket datagramSocket, int mode) {
        this.mode = mode;
        this.session = raopServer;
        this.socket = datagramSocket;
    }

    @Override
    public final void run() {
        RaopServer raopServer = this.session;
        DatagramSocket datagramSocket = this.socket;
        switch (this.mode) {
            // Mode 0 receives RTP audio packets, any other mode receives control packets.
            case 0:
                // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
                byte[] buffer = new byte[65507];
                long packets = 0L;
                while (raopServer.running.get()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        datagramSocket.receive(packet);
                        // Only the received range from offset to offset plus length is parsed, not
                        // the whole reused buffer.
                        AudioPacket parsed = MediaHelper.parseRtpPacket(ByteArrays.copyRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
                        // Packets that fail to parse are dropped and not counted.
                        if (parsed == null) {
                            continue;
                        } else {
                            packets++;
                            raopServer.audio.submitPacket(parsed);
                            // Logs packets 1, 2 and 3, then 512, 1024 and so on, to keep logging
                            // light.
                            if (packets <= 3 || packets % 512 == 0) {
                                AppLogger.info("RaopAudio", "RAOP RTP seq=" + parsed.sequence + " rtp=" + parsed.timestamp + " pt=" + parsed.payloadType + " bytes=" + parsed.payload.length + " packets=" + packets);
                            }
                        }
                    } catch (SocketException e) {
                        return;
                    } catch (Throwable e) {
                        if (raopServer.running.get()) {
                            AppLogger.warnWithCause("RaopAudio", "RAOP RTP receive failed", e);
                        }
                    }
                }
                return;
            default:
                byte[] buffer2 = new byte[2048];
                long packets2 = 0L;
                AtomicBoolean atomicBoolean = raopServer.running;
                while (atomicBoolean.get()) {
                    try {
                        DatagramPacket packet2 = new DatagramPacket(buffer2, buffer2.length);
                        datagramSocket.receive(packet2);
                        RaopControlPacket parseControlPacket = RaopControlPacket.parse(ByteArrays.copyRange(packet2.getData(), packet2.getOffset(), packet2.getOffset() + packet2.getLength()));
                        if (parseControlPacket != null) {
                            RaopPlayback raopPlayback = raopServer.audio;
                            raopPlayback.executor.execute(new DispatchTask2(raopPlayback, parseControlPacket, 12));
                        }
                        // Unlike the audio loop, every datagram is counted here, including ones
                        // that fail to parse.
                        packets2++;
                        // Logs the first three packets, then every 256th.
                        if (packets2 <= 3 || packets2 % 256 == 0) {
                            AppLogger.info("RaopAudio", "RAOP control packet bytes=" + packet2.getLength() + " packets=" + packets2 + (parseControlPacket == null ? "" : " syncRtp=" + parseControlPacket.syncRtp + " sourceLatencyFrames=" + parseControlPacket.sourceLatencyFrames));
                        }
                    } catch (SocketException socketException) {
                        return;
                    } catch (Throwable throwable) {
                        if (atomicBoolean.get()) {
                            AppLogger.warnWithCause("RaopAudio", "RAOP control receive failed", throwable);
                        }
                    }
                }
                return;
        }
    }
}
