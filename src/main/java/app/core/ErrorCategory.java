package app.core;

/** What kind of failure a playback error code names; it decides the message and the recovery. */
public enum ErrorCategory {
    NETWORK,
    ACCESS,
    FORMAT,
    DECODER,
    UNKNOWN
}
