package app.core;

import com.ralsatro.receiver.update.UpdateActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The update screen's actions: 0 closes it, 1 builds its update checker, 2 runs one check and
 * posts the result (on the worker thread).
 */
public final class ActivityAction implements Function0 {
    public final UpdateActivity activity;
    public final int action;

    public ActivityAction(UpdateActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public Object invoke() {
        UpdateActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.finish();
                return Unit.INSTANCE;
            case 1:
                return CastNetUtils.createUpdateChecker(activity.getApplicationContext());
            default: {
                // A refusal by the update or licence server is a service error; a manifest that
                // fails verification stays a verification error.
                UpdateCheckResult result;
                try {
                    result = SignedUpdateChecker.checkForUpdate(activity.getState(), 0L, 2);
                } catch (ApiException e) {
                    throw new ServiceException("Update service refused the request", e);
                }
                long checkedAt = System.currentTimeMillis();
                new PreferencesStore(activity.getApplicationContext(), 3).saveUpdateCheck(result, checkedAt);
                UpdateStatus status = result.status;
                UpdateInfo pending = status == UpdateStatus.OPTIONAL_UPDATE || status == UpdateStatus.REQUIRED_UPDATE ? result.info : null;
                activity.pendingUpdate = pending;
                activity.postResult(new MultiTask(result, activity, 13));
                return Unit.INSTANCE;
            }
        }
    }
}
