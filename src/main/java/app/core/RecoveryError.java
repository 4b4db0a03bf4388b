package app.core;

/**
 * The outcome of checking or restoring a recovery code; each error has its own message on the
 * purchase screen.
 */
public enum RecoveryError {
    VALID,
    INVALID_FORMAT,
    CODE_NOT_FOUND_OR_REVOKED,
    RATE_LIMITED,
    TRANSFER_LIMITED,
    DEVICE_LIMIT,
    CONNECTION_ERROR
}
