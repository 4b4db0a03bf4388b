package app.core;

/** The evented services: AVTransport, RenderingControl and ConnectionManager, in that order. */
public enum EventType {
    AVT,
    RCS,
    CM
}
