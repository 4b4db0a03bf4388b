package app.core;

/**
 * An event of the browser-cast signalling socket: waiting (RoomLease), sender ready, disconnected,
 * error, idle, or a relayed signal (Signal).
 */
public interface CastEvent {
}
