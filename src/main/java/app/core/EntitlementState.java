package app.core;

/**
 * The server's state of an entitlement. Callers switch on the ordinals.
 */
public enum EntitlementState {
    UNVERIFIED,
    TRIAL_AVAILABLE,
    PURCHASE_PENDING,
    ACTIVE,
    GRACE_PERIOD,
    EXPIRED,
    REVOKED
}
