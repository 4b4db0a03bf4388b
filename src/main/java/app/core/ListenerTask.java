/*
 * Runs one mirror listener loop on its thread. By kind, it chooses a socket from the shared
 * ListenerSockets and a mode, and hands both to the MirrorStream accept loop or receive loop. run
 * returns only when that loop returns or throws.
 */
package app.core;

/**
 * One mirror listener loop: kinds 0 to 2 accept data, control and event connections, kinds 3 and
 * 4 receive data and control datagrams.
 */
public final class ListenerTask implements Runnable {
    public final MirrorStream stream;
    public final ListenerSockets sockets;
    public final int kind;

    public ListenerTask(MirrorStream stream, ListenerSockets sockets, int kind) {
        this.stream = stream;
        this.sockets = sockets;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.stream.acceptLoop(this.sockets.dataTcp, MirrorMode.DATA);
                return;
            case 1:
                this.stream.acceptLoop(this.sockets.controlTcp, MirrorMode.CONTROL);
                return;
            case 2:
                this.stream.acceptLoop(this.sockets.eventTcp, MirrorMode.EVENT);
                return;
            case 3:
                this.stream.receiveUdp(this.sockets.dataUdp, MirrorMode.DATA);
                return;
            // Any kind other than 0 to 3, not only 4, lands here and receives on the control
            // datagram socket.
            default:
                this.stream.receiveUdp(this.sockets.controlUdp, MirrorMode.CONTROL);
                return;
        }
    }
}
