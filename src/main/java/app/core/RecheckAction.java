package app.core;

/**
 * What an entitlement recheck does with the running protocols.
 */
public enum RecheckAction {
    START,
    KEEP,
    STOP
}
