/*
 * Groups the three TCP server sockets and the two UDP sockets of the mirror listener so they
 * travel as one value. ListenerTask picks one of them for each loop by its kind.
 */
package app.core;

import java.net.DatagramSocket;
import java.net.ServerSocket;

/** The five mirror sockets, bound together or not at all. */
public final class ListenerSockets {
    public final ServerSocket dataTcp;
    public final ServerSocket controlTcp;
    public final ServerSocket eventTcp;
    public final DatagramSocket dataUdp;
    public final DatagramSocket controlUdp;

    public ListenerSockets(ServerSocket dataTcp, ServerSocket controlTcp, ServerSocket eventTcp, DatagramSocket dataUdp, DatagramSocket controlUdp) {
        this.dataTcp = dataTcp;
        this.controlTcp = controlTcp;
        this.eventTcp = eventTcp;
        this.dataUdp = dataUdp;
        this.controlUdp = controlUdp;
    }
}
