/*
 * Immutable holder tying together one MediaRequest, one ArgBoundCallback and one
 * ConnectionHandler, stored as configManager, state and handler.
 */
package app.core;

public final class ConnectionState {
    public final MediaRequest configManager;
    public final ArgBoundCallback state;
    public final ConnectionHandler handler;

    public ConnectionState(MediaRequest mediaRequest, ArgBoundCallback argBoundCallback, ConnectionHandler connectionHandler) {
        this.configManager = mediaRequest;
        this.state = argBoundCallback;
        this.handler = connectionHandler;
    }
}
