package app.core;

/**
 * The one request on the approval prompt, with what runs when it is approved and when it is
 * rejected, cancelled or times out.
 */
public final class PendingApproval {
    public final ApprovalRequest request;
    public final Task2 onApproved;
    public final Task2 onCancelled;
    public final Runnable timeout;

    public PendingApproval(ApprovalRequest request, Task2 onApproved, Task2 onCancelled, Runnable timeout) {
        this.request = request;
        this.onApproved = onApproved;
        this.onCancelled = onCancelled;
        this.timeout = timeout;
    }
}
