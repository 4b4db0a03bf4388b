package app.core;

/** How a fixed-size read ended; MirrorStream.readPacket maps the ordinal. */
public enum ReadResult {
    COMPLETE,
    CLOSED,
    IDLE,
    TIMED_OUT
}
