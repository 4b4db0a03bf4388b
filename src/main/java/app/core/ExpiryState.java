package app.core;

/**
 * The licence line the settings screen shows; it switches on these ordinals.
 */
public enum ExpiryState {
    TRIAL_ACTIVE,
    SUBSCRIPTION_ACTIVE,
    SUBSCRIPTION_GRACE_PERIOD,
    PERPETUAL_ACTIVE,
    TRIAL_AVAILABLE,
    PURCHASE_PENDING,
    EXPIRED,
    REVOKED,
    UNVERIFIED
}
