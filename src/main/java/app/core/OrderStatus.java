package app.core;

/**
 * The state of a store order, as the commerce server names it.
 */
public enum OrderStatus {
    PENDING,
    PAID,
    FULFILLED,
    EXPIRED,
    CANCELLED,
    FAILED
}
