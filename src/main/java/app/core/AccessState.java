package app.core;

/**
 * The outcome of the access check before the receiver starts (also read as ReceiverStartResult
 * and ConsentState). Callers switch on the ordinals, so the order is fixed.
 */
public enum AccessState {
    STARTED,
    ENTITLEMENT_REQUIRED,
    PURCHASE_PENDING,
    TRIAL_AVAILABLE,
    NETWORK_UNAVAILABLE,
    SERVER_ERROR,
    UPDATE_REQUIRED,
    ACCESS_SUSPENDED,
    INTEGRITY_FAILED,
    LEGAL_CONSENT_REQUIRED
}
