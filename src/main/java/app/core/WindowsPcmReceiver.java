/*
 * Receives on a UDP port through a daemon StreamWorker thread. start binds the socket and launches
 * the thread, and close clears the running flag, closes the socket, waits briefly for the thread
 * and releases any AudioTrack together with its playbackState.
 */
package app.core;

import android.media.AudioTrack;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives Windows PCM audio over UDP.
 */
public final class WindowsPcmReceiver implements AutoCloseable {
    public final int port;
    public final AtomicBoolean running;
    public final PacketAuthenticator authenticator;

    public DatagramSocket socket;
    public Thread receiveThread;
    public AudioTrack audioTrack;
    public ValuePair playbackState;

    public WindowsPcmReceiver(int port, byte[] authenticationKey) {
        MediaUtil.checkParameterNotNull(authenticationKey, "authenticationKey");
        this.port = port;
        this.running = new AtomicBoolean(false);
        // Copying the key means later changes to the caller's array cannot alter what the
        // authenticator was given.
        byte[] keyCopy = Arrays.copyOf(authenticationKey, authenticationKey.length);
        MediaUtil.checkNotNullNamed(keyCopy, "copyOf(...)");
        this.authenticator = new PacketAuthenticator(keyCopy);
    }

    public void start() {
        try {
            // Only the first caller after a stop proceeds; concurrent or repeated starts return
            // without binding again.
            if (!running.compareAndSet(false, true)) {
                return;
            }

            DatagramSocket candidateSocket;
            try {
                // The socket is created unbound so address reuse can be enabled before bind, which
                // is when that setting takes effect.
                candidateSocket = new DatagramSocket(null);
                candidateSocket.setReuseAddress(true);
                candidateSocket.setReceiveBufferSize(1024 * 1024);
                candidateSocket.bind(new InetSocketAddress(port));
                // Receives on this socket block for at most 500 ms before throwing
                // SocketTimeoutException.
                candidateSocket.setSoTimeout(500);
            } catch (Throwable error) {
                // Clearing the flag lets a later start retry after a failed bind.
                running.set(false);
                throw error;
            }

            socket = candidateSocket;
            Thread candidateThread = new Thread(new StreamWorker(this, candidateSocket, 1), "ralsatro-windows-pcm");
            candidateThread.setDaemon(true);
            candidateThread.start();
            receiveThread = candidateThread;
            AppLogger.info("WindowsPcm", "Windows PCM UDP listening on " + candidateSocket.getLocalPort());
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public void close() {
        Thread thread = receiveThread;
        // The thread is captured before its field is cleared; closing the socket makes a blocked
        // receive fail at once rather than after the timeout.
        running.set(false);

        try {
            DatagramSocket activeSocket = socket;
            if (activeSocket != null) {
                activeSocket.close();
            }
        } catch (Throwable ignored) {
        }

        // Joining is skipped when close runs on the receive thread itself, and otherwise waits at
        // most 300 ms.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(300L);
            } catch (Throwable ignored) {
            }
        }

        releaseAudioTrack();
        socket = null;
        receiveThread = null;
        AppLogger.info("WindowsPcm", "Windows PCM receiver stopped");
    }

    /**
     * Separate try blocks let release run even when pause or flush throws.
     */
    public void releaseAudioTrack() {
        try {
            AudioTrack track = audioTrack;
            if (track != null) {
                track.pause();
            }
        } catch (Throwable ignored) {
        }

        try {
            AudioTrack track = audioTrack;
            if (track != null) {
                track.flush();
            }
        } catch (Throwable ignored) {
        }

        try {
            AudioTrack track = audioTrack;
            if (track != null) {
                track.release();
            }
        } catch (Throwable ignored) {
        }

        audioTrack = null;
        playbackState = null;
    }

    public static int readBigEndianInt(int offset, byte[] bytes) {
        // Masking each byte with 0xFF stops sign extension, so bytes 00 00 01 02 give 258; four
        // bytes must be available from offset.
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
