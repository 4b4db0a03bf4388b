/*
 * Four update states, declared in order from UNAVAILABLE to REQUIRED_UPDATE.
 */
package app.core;

public enum UpdateStatus {
    UNAVAILABLE,
    UP_TO_DATE,
    OPTIONAL_UPDATE,
    REQUIRED_UPDATE
}
