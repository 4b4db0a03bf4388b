/*
 * Four approval states: PENDING, ACTIVATING, APPROVED and REJECTED.
 */
package app.core;

public enum ApprovalState2 {
    PENDING,
    ACTIVATING,
    APPROVED,
    REJECTED
}
