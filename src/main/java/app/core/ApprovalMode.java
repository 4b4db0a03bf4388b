package app.core;

/**
 * When a sender must be approved: on its first connection only, or for every session.
 */
public enum ApprovalMode {
    FIRST_CONNECTION,
    EVERY_SESSION;

    public static final ApprovalModeEntries entries = new ApprovalModeEntries(values());
}
