package app.core;

/** Life of a VideoDecoder: IDLE until configured, then STARTED or ERROR, finally STOPPED. */
public enum DecoderState {
    IDLE,
    STARTED,
    ERROR,
    STOPPED
}
