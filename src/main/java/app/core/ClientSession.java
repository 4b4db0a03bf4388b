/*
 * Runs as a task over one socket of a RaopServer: either the whole client exchange, or closing the
 * socket.
 */
package app.core;

import java.net.Socket;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Kind 0 serves one RAOP client; any other kind closes it. */
public final class ClientSession implements Function0 {
    public final RaopServer server;
    public final Socket socket;
    public final int kind;

    public ClientSession(RaopServer server, Socket socket, int kind) {
        this.server = server;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 0) {
            try {
                this.server.handleClient(this.socket);
            } finally {
                this.server.clients.remove(this.socket);
            }
        } else {
            this.server.clients.disconnect(this.socket);
        }
        return Unit.INSTANCE;
    }
}
