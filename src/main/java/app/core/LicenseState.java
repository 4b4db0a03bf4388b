package app.core;

/**
 * License outcomes, from a successful start through to suspended access.
 */
public enum LicenseState {
    STARTED,
    ENTITLEMENT_REQUIRED,
    PURCHASE_PENDING,
    TRIAL_AVAILABLE,
    UPDATE_REQUIRED,
    ACCESS_SUSPENDED
}
