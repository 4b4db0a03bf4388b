// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A data channel: messages sent are kept in order for the peer (sentMessages), messages from the
 * peer go to the registered observer (receive).
 */
public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final String label;
    private volatile State state;
    private Observer observer;
    public final List<Buffer> sentMessages = new ArrayList<>();

    public DataChannel(String label, State state) {
        this.label = label;
        this.state = state;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized void unregisterObserver() {
        this.observer = null;
    }

    public synchronized boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate());
        copy.flip();
        sentMessages.add(new Buffer(copy, buffer.binary));
        return true;
    }

    /** A message from the peer, handed to the observer. */
    public void receive(Buffer buffer) {
        Observer current;
        synchronized (this) {
            current = observer;
        }
        if (current != null) {
            current.onMessage(buffer);
        }
    }

    public void close() {
        Observer current;
        synchronized (this) {
            if (state == State.CLOSED) {
                return;
            }
            state = State.CLOSED;
            current = observer;
        }
        if (current != null) {
            current.onStateChange();
        }
    }

    public void dispose() {
        synchronized (this) {
            observer = null;
            state = State.CLOSED;
        }
    }
}
