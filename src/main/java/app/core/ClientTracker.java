package app.core;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import kotlin.jvm.functions.Function1;

/**
 * The sockets a server has accepted and not yet finished with. Servers track each accepted socket,
 * remove it when its worker ends, and close the rest when they stop.
 */
public final class ClientTracker {
    private final LinkedHashSet<Socket> sockets = new LinkedHashSet<>();

    public final synchronized void track(Socket socket) {
        sockets.add(socket);
    }

    /** Stops tracking the socket without closing it; the worker has closed it. */
    public final synchronized void remove(Socket socket) {
        sockets.remove(socket);
        notifyAll();
    }

    /** Stops tracking the socket and closes it, for a socket that never reached a worker. */
    public final void release(Socket socket) {
        remove(socket);
        closeQuietly(socket);
    }

    /** Closes every tracked socket. */
    public final void release() {
        disconnectAll();
    }

    /** Closes the socket if it is tracked; true when it was. */
    public final boolean disconnect(Socket socket) {
        synchronized (this) {
            if (!sockets.contains(socket)) {
                return false;
            }
        }
        closeQuietly(socket);
        return true;
    }

    /** Closes every tracked socket and returns how many there were. */
    public final int disconnectAll() {
        ArrayList<Socket> open;
        synchronized (this) {
            open = new ArrayList<>(sockets);
        }
        for (Socket socket : open) {
            closeQuietly(socket);
        }
        return open.size();
    }

    /** Closes the tracked sockets the predicate accepts and returns how many. */
    public final int disconnectMatching(Function1 predicate) {
        ArrayList<Socket> open;
        synchronized (this) {
            open = new ArrayList<>(sockets);
        }
        int count = 0;
        for (Socket socket : open) {
            if ((Boolean) predicate.invoke(socket)) {
                closeQuietly(socket);
                count++;
            }
        }
        return count;
    }

    /** Waits up to two seconds for every tracked socket to be removed; false on timeout. */
    public final synchronized boolean awaitIdle() {
        long deadline = System.currentTimeMillis() + 2000L;
        while (!sockets.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return sockets.isEmpty();
            }
        }
        return true;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
