/*
 * Owns one multicast socket and one daemon receive thread: start binds, joins the group and starts
 * the thread, close tears both down. The running flag makes start refuse a second start and lets
 * close act only once; the receive loop itself runs in DispatchTask2.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers SSDP M-SEARCH requests on UDP 1900 (group 239.255.255.250) with the device's search
 * responses, sent by unicast to the asker.
 */
public final class SsdpDiscovery implements AutoCloseable {
    public final UpnpDevice responder;
    public final AtomicBoolean running = new AtomicBoolean();
    public MulticastSocket socket;
    public Thread receiveThread;

    public SsdpDiscovery(UpnpDevice responder) {
        this.responder = responder;
    }

    public final synchronized void start() throws IOException {
        if (running.get()) {
            throw new IllegalStateException("SSDP discovery is already running");
        }
        // Created unbound so SO_REUSEADDR can be set before bind, letting other SSDP listeners
        // share port 1900.
        MulticastSocket multicastSocket = new MulticastSocket(null);
        try {
            multicastSocket.setReuseAddress(true);
            multicastSocket.bind(new InetSocketAddress(1900));
            multicastSocket.joinGroup(InetAddress.getByName("239.255.255.250"));
        } catch (IOException | RuntimeException e) {
            multicastSocket.close();
            throw e;
        }
        // running is set only once the socket is ready, so after a failed start close does
        // nothing.
        this.socket = multicastSocket;
        running.set(true);
        Thread thread = new Thread(new DispatchTask2(this, multicastSocket, 19), "ralsatro-ssdp");
        thread.setDaemon(true);
        thread.start();
        this.receiveThread = thread;
        AppLogger.info("SsdpDiscovery", "SSDP discovery listening on port 1900");
    }

    @Override
    public final synchronized void close() {
        // getAndSet lets only the first close after a start tear down; later calls return at once.
        if (!running.getAndSet(false)) {
            return;
        }
        MulticastSocket multicastSocket = this.socket;
        if (multicastSocket != null) {
            // Closing the socket ends a receive the thread is blocked in, which interrupt alone
            // does not do.
            multicastSocket.close();
        }
        this.socket = null;
        Thread thread = this.receiveThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.receiveThread = null;
        AppLogger.info("SsdpDiscovery", "SSDP discovery stopped");
    }
}
