package app.core;

/** Answer to a sender's playback request. */
public enum RequestResult {
    ACCEPTED,
    BUSY,
    REJECTED
}
