/*
 * Mutable playback flags and position for one MediaRequest; a new state starts active, and
 * lastSeen starts at Long.MIN_VALUE, so any real value set later compares greater.
 */
package app.core;

import java.util.Objects;

public final class StreamState {
    public final MediaRequest owner;
    public boolean active = true;
    public boolean closed;
    public long lastSeen;
    public boolean flushed;
    public boolean paused;
    public long position;
    public boolean stopped;

    public StreamState(MediaRequest mediaRequest) {
        Objects.requireNonNull(mediaRequest);
        this.owner = mediaRequest;
        this.lastSeen = Long.MIN_VALUE;
    }
}
