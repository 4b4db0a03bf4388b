/*
 * Lists the states a subscription can be in, from none and user-stopped through verification,
 * purchase and trial to several error states.
 */
package app.core;

public enum SubscriptionState {
    NONE,
    USER_STOPPED,
    ONLINE_VERIFICATION,
    ENTITLEMENT_REQUIRED,
    PURCHASE_PENDING,
    TRIAL_AVAILABLE,
    NETWORK_UNAVAILABLE,
    SERVER_ERROR,
    UPDATE_REQUIRED,
    ACCESS_SUSPENDED,
    INTEGRITY_FAILED,
    LEGAL_CONSENT_REQUIRED,
    SERVICE_ERROR
}
