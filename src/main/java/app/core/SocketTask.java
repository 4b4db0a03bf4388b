package app.core;

import java.net.Socket;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SocketTask implements Function0 {
    public final RtspControlServer server;
    public final Socket clientSocket;
    public final int taskKind;

    public SocketTask(RtspControlServer server, Socket clientSocket, int taskKind) {
        this.taskKind = taskKind;
        this.server = server;
        this.clientSocket = clientSocket;
    }

    @Override
    public final Object invoke() {
        // Kind 0 serves the client. Any other kind asks the client tracker to drop the socket.
        switch (taskKind) {
            case 0:
                RtspControlServer server = this.server;
                Socket clientSocket = this.clientSocket;
                try {
                    server.handleClient(clientSocket);
                } finally {
                    // Runs even when handleClient throws, so the socket is always untracked.
                    server.stopLock.remove(clientSocket);
                }
                return Unit.INSTANCE;
            default:
                if (this.server.stopLock.disconnect(this.clientSocket)) {
                    // Logs only when the tracker reports that it disconnected something.
                    AppLogger.info("AirPlayControlServer", "Active AirPlay control client disconnected by receiver");
                }
                return Unit.INSTANCE;
        }
    }
}
