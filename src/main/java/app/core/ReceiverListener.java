package app.core;

/** What a WindowsStreamReceiver hands its packets to: a CursorListener or a FrameSink. */
public interface ReceiverListener {
}
