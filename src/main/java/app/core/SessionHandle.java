package app.core;

/**
 * What the session registry answers when a session is opened: {@link AlreadyActive} for the
 * session now registered, {@link ActiveSession} when another session holds the receiver.
 */
public interface SessionHandle {
}
