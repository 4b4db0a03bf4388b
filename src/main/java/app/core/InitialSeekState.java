package app.core;

/**
 * Whether the playback screen still waits for the sender's first SEEK after a LOAD that asked for
 * one (extra await_initial_seek); the buffering status stays up until it arrives or times out.
 */
public final class InitialSeekState {
    public boolean awaitingInitialSeek;
}
