package app.core;

/**
 * The mirror approval manager's answer to a staged AirPlay mirror: its state, whether the
 * previous mirror epoch must be torn down, and a staged transport whose callback must run.
 */
public final class ApprovalResult {
    public final MirrorApprovalState state;
    public final boolean epochReset;
    public final StagedTransport pending;

    public ApprovalResult(MirrorApprovalState state, boolean epochReset, StagedTransport pending) {
        this.state = state;
        this.epochReset = epochReset;
        this.pending = pending;
    }
}
