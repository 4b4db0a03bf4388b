package app.core;

/**
 * What an entitlement grants. NONE is an entitlement without a product.
 */
public enum ProductType {
    NONE,
    TRIAL,
    PERPETUAL,
    SUBSCRIPTION
}
