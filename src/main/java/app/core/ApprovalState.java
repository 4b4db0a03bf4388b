/*
 * Three approval outcomes: pending, approved and rejected, compared by identity.
 */
package app.core;

public enum ApprovalState {
    PENDING,
    APPROVED,
    REJECTED
}
