/*
 * A posted Runnable that passes a stored throwable to the purchase screen's handleError. Every
 * kind takes the same path: it reads PurchaseActivity.PRODUCT_IDS, then makes the call. The task
 * holds the activity and the error until it runs, so a queued task keeps both reachable.
 */
package app.core;

import com.ralsatro.receiver.commerce.PurchaseActivity;

import java.util.Set;

/** Posted task that hands an error to the purchase screen. */
public final class PurchaseErrorTask implements Runnable {
    /**
     * Selects a switch branch in run; the three branches do the same thing.
     */
    public final int kind;
    public final PurchaseActivity activity;
    public final Throwable error;

    public PurchaseErrorTask(PurchaseActivity activity, Throwable error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                // reads PurchaseActivity's static state before the call
                Set productIds = PurchaseActivity.PRODUCT_IDS;
                // Runs on whichever thread executes the task, so it must be posted to the thread
                // that handleError expects.
                this.activity.handleError(this.error);
                break;
            }
            case 1: {
                Set productIds = PurchaseActivity.PRODUCT_IDS;
                this.activity.handleError(this.error);
                break;
            }
            default: {
                Set productIds = PurchaseActivity.PRODUCT_IDS;
                this.activity.handleError(this.error);
                break;
            }
        }
    }
}
