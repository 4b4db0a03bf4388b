package app.core;

/** The mirror transport the approval prompt is open for, and how far its approval got. */
public final class StagedApproval {
    public ApprovalState2 state;
    public final StagedTransport item;

    public StagedApproval(ApprovalState2 state, StagedTransport item) {
        this.state = state;
        this.item = item;
    }
}
