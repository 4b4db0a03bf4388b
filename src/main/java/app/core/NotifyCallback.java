package app.core;

import java.net.InetAddress;

/** Where a GENA subscriber wants its NOTIFY requests: address, port and request path. */
public final class NotifyCallback {
    public final InetAddress address;
    public final int port;
    public final String path;

    public NotifyCallback(InetAddress address, int port, String path) {
        this.address = address;
        this.port = port;
        this.path = path;
    }
}
