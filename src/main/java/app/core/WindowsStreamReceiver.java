/*
 * Receives authenticated UDP streams from a Windows sender in one of three modes fixed by the
 * constructor: 0 for cursor data, 1 for H.264 and 2 for JPEG. start() binds a socket to the port
 * and hands it to a daemon worker thread. close() clears the running flag, closes the socket and
 * briefly waits for that worker. The running flag, socket and thread fields are shared between the
 * calling thread and the worker. Each receiver checks packets with its own PacketAuthenticator
 * built from a copy of the key.
 */
package app.core;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WindowsStreamReceiver implements AutoCloseable {
    /**
     * Selects the branch taken in start() and close(). 0 and 1 have their own branches, and any
     * other value, including 2, takes the default JPEG branch.
     */
    public final int mode;
    public final int port;
    public final ReceiverListener listener;
    public final PacketAuthenticator authenticator;
    /**
     * start() sets it true by compare-and-set; close() or a failed bind sets it back to false.
     * Only one start succeeds until it is cleared again.
     */
    public final AtomicBoolean running;
    /**
     * Set by start() after a successful bind and reset to null by close(), together with
     * receiverThread.
     */
    public DatagramSocket socket;
    public Thread receiverThread;

    public WindowsStreamReceiver(int port, byte[] authenticationKey, CursorListener listener) {
        this.mode = 0;
        MediaUtil.checkParameterNotNull(authenticationKey, "authenticationKey");
        this.port = port;
        this.listener = listener;
        this.running = new AtomicBoolean(false);
        // The key is copied, so later changes to the caller's array do not reach the
        // authenticator.
        this.authenticator = new PacketAuthenticator(Arrays.copyOf(authenticationKey, authenticationKey.length));
    }

    public WindowsStreamReceiver(int port, byte[] authenticationKey, FrameSink listener) {
        this.mode = 2;
        MediaUtil.checkParameterNotNull(authenticationKey, "authenticationKey");
        this.port = port;
        this.listener = listener;
        this.authenticator = new PacketAuthenticator(Arrays.copyOf(authenticationKey, authenticationKey.length));
        this.running = new AtomicBoolean(false);
    }

    /**
     * Builds a mode-1 (H.264) receiver; apart from the mode it matches the mode-2 constructor.
     */
    public WindowsStreamReceiver(int port, byte[] authenticationKey, FrameSink listener, byte v) {
        this.mode = 1;
        MediaUtil.checkParameterNotNull(authenticationKey, "authenticationKey");
        this.port = port;
        this.listener = listener;
        this.running = new AtomicBoolean(false);
        this.authenticator = new PacketAuthenticator(Arrays.copyOf(authenticationKey, authenticationKey.length));
    }

    /**
     * Reads four bytes starting at offset, most significant first; offset+3 must be inside the
     * array. Masking with 255 prevents sign extension. Example: bytes 00 00 01 02 give 258.
     */
    public static int readBigEndianInt(int offset, byte[] bytes) {
        return ((bytes[offset + 3] & 255) | (((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16) | ((bytes[offset + 2] & 255) << 8)));
    }

    @Override
    public final void close() {
        switch (this.mode) {
            case 0:
                // The thread is read before anything is cleared, so it can still be joined below.
                Thread thread = this.receiverThread;
                // Clearing the flag first tells the worker to stop. Closing the socket then makes
                // any blocked receive throw, so the worker does not wait out its timeout.
                this.running.set(false);
                try {
                    DatagramSocket datagramSocket = this.socket;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                } catch (Throwable th) {
                }
                // The join is skipped when close() runs on the worker itself, where it would only
                // wait out the timeout. Otherwise the wait is at most 300 ms, so a slow worker may
                // still be running when close returns.
                if (thread != null && thread != Thread.currentThread()) {
                    try {
                        thread.join(300L);
                    } catch (Throwable th2) {
                    }
                }
                // The fields are cleared even if the join timed out; with running already false, a
                // later start() can bind again.
                this.socket = null;
                this.receiverThread = null;
                break;
            // Same shutdown as mode 0, plus a log line.
            case 1:
                Thread thread2 = this.receiverThread;
                this.running.set(false);
                try {
                    DatagramSocket datagramSocket2 = this.socket;
                    if (datagramSocket2 != null) {
                        datagramSocket2.close();
                    }
                } catch (Throwable th3) {
                }
                if (thread2 != null && thread2 != Thread.currentThread()) {
                    try {
                        thread2.join(300L);
                    } catch (Throwable th4) {
                    }
                }
                this.socket = null;
                this.receiverThread = null;
                AppLogger.info("WindowsH264", "Windows H.264 receiver stopped");
                break;
            // Every mode other than 0 and 1 shuts down here.
            default:
                Thread thread3 = this.receiverThread;
                this.running.set(false);
                try {
                    DatagramSocket datagramSocket3 = this.socket;
                    if (datagramSocket3 != null) {
                        datagramSocket3.close();
                    }
                } catch (Throwable th5) {
                }
                if (thread3 != null && thread3 != Thread.currentThread()) {
                    try {
                        thread3.join(300L);
                    } catch (Throwable th6) {
                    }
                }
                this.socket = null;
                this.receiverThread = null;
                AppLogger.info("WindowsJpeg", "Windows JPEG receiver stopped");
                break;
        }
    }

    public final void start() {
        switch (this.mode) {
            case 0:
                AtomicBoolean atomicBoolean = this.running;
                int port = this.port;
                // If already running, a second start() returns without error and leaves the
                // existing socket and thread in place.
                if (!atomicBoolean.compareAndSet(false, true)) {
                    return;
                }
                DatagramSocket datagramSocket;
                try {
                    // The socket is created unbound so that SO_REUSEADDR is set before bind, which
                    // is when the option takes effect.
                    datagramSocket = new DatagramSocket((SocketAddress) null);
                    datagramSocket.setReuseAddress(true);
                    // Port 0 binds an ephemeral port, which is why the log reports getLocalPort()
                    // rather than the requested port.
                    datagramSocket.bind(new InetSocketAddress(port));
                    // Each receive blocks for at most 500 ms and then throws
                    // SocketTimeoutException.
                    datagramSocket.setSoTimeout(500);
                } catch (Throwable th) {
                    // Resetting the flag lets a later start() retry after a failed bind; the
                    // original error is still rethrown.
                    atomicBoolean.set(false);
                    throw sneakyThrow(th);
                }
                this.socket = datagramSocket;
                // The worker is given the socket directly, so it does not depend on the field that
                // close() clears.
                Thread thread = new Thread(new DispatchTask2(this, datagramSocket, 28), "ralsatro-windows-cursor");
                thread.setDaemon(true);
                thread.start();
                this.receiverThread = thread;
                AppLogger.info("WindowsCursor", "Windows cursor UDP listening on " + datagramSocket.getLocalPort());
                break;
            case 1:
                AtomicBoolean atomicBoolean2 = this.running;
                int port2 = this.port;
                if (!atomicBoolean2.compareAndSet(false, true)) {
                    return;
                }
                DatagramSocket datagramSocket2;
                try {
                    datagramSocket2 = new DatagramSocket((SocketAddress) null);
                    datagramSocket2.setReuseAddress(true);
                    // Only H.264 mode requests a 4 MiB receive buffer; the OS may grant less.
                    datagramSocket2.setReceiveBufferSize(4194304);
                    datagramSocket2.bind(new InetSocketAddress(port2));
                    datagramSocket2.setSoTimeout(500);
                } catch (Throwable th2) {
                    atomicBoolean2.set(false);
                    throw sneakyThrow(th2);
                }
                this.socket = datagramSocket2;
                Thread thread2 = new Thread(new DispatchTask2(this, datagramSocket2, 29), "ralsatro-windows-h264");
                thread2.setDaemon(true);
                thread2.start();
                this.receiverThread = thread2;
                AppLogger.info("WindowsH264", "Windows H.264 UDP listening on " + datagramSocket2.getLocalPort());
                break;
            default:
                AtomicBoolean atomicBoolean3 = this.running;
                int port3 = this.port;
                if (!atomicBoolean3.compareAndSet(false, true)) {
                    return;
                }
                DatagramSocket datagramSocket3;
                try {
                    datagramSocket3 = new DatagramSocket((SocketAddress) null);
                    datagramSocket3.setReuseAddress(true);
                    datagramSocket3.bind(new InetSocketAddress(port3));
                    datagramSocket3.setSoTimeout(500);
                } catch (Throwable th3) {
                    atomicBoolean3.set(false);
                    // A null message is logged as an empty string before the error is rethrown.
                    String message = th3.getMessage();
                    String str = "Windows JPEG bind failed port=" + port3 + ": " + th3.getClass().getSimpleName() + ": " + (message == null ? "" : message);
                    AppLogger.warn("WindowsJpeg", str);
                    throw sneakyThrow(th3);
                }
                this.socket = datagramSocket3;
                // JPEG mode runs a StreamWorker instead of the DispatchTask2 used by the other two
                // modes.
                Thread thread3 = new Thread(new StreamWorker(this, datagramSocket3, 0), "ralsatro-windows-jpeg");
                thread3.setDaemon(true);
                thread3.start();
                this.receiverThread = thread3;
                AppLogger.info("WindowsJpeg", "Windows JPEG UDP listening on " + datagramSocket3.getLocalPort());
                break;
        }
    }

    // Rethrows a checked exception without declaring it on start().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...); the method never returns normally.
        throw (T) thrown;
    }
}
