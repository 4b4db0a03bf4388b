package app.core;

/**
 * The accept loops and small tasks of {@link AcceptLoop} under the name its Java callers use.
 */
public final class DispatchTask3 extends AcceptLoop {
    public DispatchTask3(Object server, Object listener, int handlerId) {
        super(server, listener, handlerId);
    }
}
