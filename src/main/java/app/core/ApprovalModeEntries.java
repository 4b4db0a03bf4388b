package app.core;

/**
 * The read-only list of ApprovalMode's constants, in declaration order.
 */
public final class ApprovalModeEntries extends EnumEntryList {
    public ApprovalModeEntries(ApprovalMode[] values) {
        super(values);
    }
}
