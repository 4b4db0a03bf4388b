package app.core;

import java.net.DatagramSocket;
import java.net.ServerSocket;

/** A TCP server socket and a UDP socket bound to the same port number. */
public final class PortPair {
    public final ServerSocket tcp;
    public final DatagramSocket udp;

    public PortPair(ServerSocket tcp, DatagramSocket udp) {
        this.tcp = tcp;
        this.udp = udp;
    }
}
