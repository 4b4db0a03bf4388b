package app.core;

import android.content.Context;

/**
 * One background update check: the result is recorded and, for an available update, announced.
 * A failure is logged; the next attempt comes with the next daily slot.
 */
public final class UpdateCheckTask implements Runnable {
    public final SignedUpdateChecker checker;
    public final long now;
    public final PreferencesStore store;
    public final Context context;

    public UpdateCheckTask(SignedUpdateChecker checker, long now, PreferencesStore store, Context context) {
        this.checker = checker;
        this.now = now;
        this.store = store;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            UpdateCheckResult result = SignedUpdateChecker.checkForUpdate(this.checker, this.now, 0);
            this.store.saveUpdateCheck(result, this.now);
            UpdateNotifier.notifyUpdate(this.context, result, this.store);
        } catch (Exception e) {
            AppLogger.warnWithCause("UpdateCheck", "Background update check failed", e);
        } finally {
            UpdateNotifier.notifiedFlag.set(false);
        }
    }
}
