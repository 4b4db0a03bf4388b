package app.core;

/**
 * The receiver service's run state. ERROR is a stop after a failure and is treated as STOPPED.
 */
public enum CastStatus {
    STOPPED,
    STARTING,
    RUNNING,
    ERROR
}
