package app.core;

/** What MirrorApprovalManager.requestApproval decided for a new mirror transport. */
public enum MirrorApprovalState {
    /** Another sender's prompt is open. */
    BUSY,
    /** The sender is approved already; the transport replaces its previous one. */
    ALREADY_APPROVED,
    /** The TV has to be asked. */
    REQUEST_APPROVAL
}
