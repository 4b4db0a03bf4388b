package app.core;

import kotlin.jvm.functions.Function0;

/**
 * The one request on the approval prompt, with what runs when it is approved and when it is
 * rejected, cancelled or times out.
 */
public final class PendingApproval {
    public final ApprovalRequest request;
    public final Function0 onApproved;
    public final Function0 onCancelled;
    public final Runnable timeout;

    public PendingApproval(ApprovalRequest request, Function0 onApproved, Function0 onCancelled, Runnable timeout) {
        this.request = request;
        this.onApproved = onApproved;
        this.onCancelled = onCancelled;
        this.timeout = timeout;
    }
}
