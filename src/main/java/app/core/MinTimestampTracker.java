/*
 * Records, for each track id, the smallest timestamp carried by PendingEvent messages with what
 * equal to 1 that reach this Handler.Callback. The TreeMap keeps entries ordered by track id.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import java.util.TreeMap;

public final class MinTimestampTracker implements Handler.Callback {
    public final Allocator sink;
    public Clock clock;
    public final TrackerConfig config;
    public boolean flushing;
    public final TreeMap minValues;
    public final Handler handler;
    public final EventQueue queue;
    public boolean started;
    public boolean released;

    public MinTimestampTracker(Clock clock, TrackerConfig config, Allocator allocator) {
        this.clock = clock;
        this.config = config;
        this.sink = allocator;
        this.minValues = new TreeMap();
        this.handler = Constants.createHandler(this);
        this.queue = new EventQueue(1);
    }

    @Override
    public boolean handleMessage(Message message) {

        // After release, every message is reported as handled and ignored.
        if (this.released) {
            return true;
        }

        // Returning false for other message codes lets the Handler fall back to its own
        // handleMessage.
        if (message.what != 1) {
            return false;
        }

        PendingEvent pendingEvent = (PendingEvent) message.obj;
        long timestamp = pendingEvent.timestamp;
        long trackId = pendingEvent.trackId;
        Long oldValue = (Long) this.minValues.get(trackId);
        // A stored 500 becomes 300 on an event at 300 but stays 500 on an event at 700. An equal
        // timestamp changes nothing.
        if (oldValue == null) {
            this.minValues.put(trackId, timestamp);
        } else if (oldValue > timestamp) {
            this.minValues.put(trackId, timestamp);
        }
        return true;
    }
}
