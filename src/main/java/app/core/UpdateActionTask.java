/*
 * Function0 bound to a screen that runs one of four actions picked by action: finishing the
 * troubleshoot screen, restoring focus on the update screen, starting an update check, or
 * installing or downloading an update. Checks and downloads run on the activity's executor and
 * share its checkRunning flag, so neither starts while that flag is set. The check path hands the
 * work an action 1 task named restoreFocusAfterCheck.
 */
package app.core;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.ui.TroubleshootActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.io.File;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UpdateActionTask extends BaseTask implements Function0 {
    public final int action;

    public UpdateActionTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int action) {
        super(arity, receiver, owner, name, signature, flags);
        this.action = action;
    }

    @Override // app.core.Function0
    public final Object invoke() {
        switch (this.action) {
            case 0:
                ((TroubleshootActivity) this.receiver).finish();
                return Unit.INSTANCE;
            case 1:
                UpdateActivity updateActivity = (UpdateActivity) this.receiver;
                File file = updateActivity.downloadedFile;
                // The download button wins when a downloaded file exists as a regular file or an
                // update is pending; otherwise the check button gets focus if no check result
                // exists yet, else the back button.
                boolean hasUpdate = (file != null && file.isFile()) || updateActivity.pendingUpdate != null;
                boolean notChecked = updateActivity.getState().lastResult() == null;
                updateActivity.findViewById((hasUpdate ? R.id.action_download_update : notChecked ? R.id.action_check_update : R.id.action_update_back)).requestFocus();
                return Unit.INSTANCE;
            case 2:
                UpdateActivity updateActivity2 = (UpdateActivity) this.receiver;
                UpdateActionTask updateActionTask = new UpdateActionTask(0, updateActivity2, UpdateActivity.class, "restoreFocusAfterCheck", "restoreFocusAfterCheck()V", 0, 1);
                ActivityAction activityAction = new ActivityAction(updateActivity2, 2);
                // compareAndSet makes a second request a no-op while checkRunning is true, and
                // only the request that sets it shows the progress UI.
                if (updateActivity2.checkRunning.compareAndSet(false, true)) {
                    updateActivity2.updateProgressUi(true, R.string.update_checking);
                    updateActivity2.executor.execute(new ActionRunnable(activityAction, updateActivity2, updateActionTask, 17));
                }
                return Unit.INSTANCE;
            default:
                UpdateActivity updateActivity3 = (UpdateActivity) this.receiver;
                File file2 = updateActivity3.downloadedFile;
                if (file2 != null) {
                    File file3 = null;
                    // A downloaded file that exists as a regular file is installed directly;
                    // otherwise the pending update is downloaded, and with neither nothing
                    // happens.
                    if (file2.isFile()) {
                        file3 = file2;
                    }
                    if (file3 != null) {
                        updateActivity3.launchInstaller(file3);
                        return Unit.INSTANCE;
                    }
                }
                UpdateInfo updateInfo = updateActivity3.pendingUpdate;
                if (updateInfo == null) {
                    return Unit.INSTANCE;
                }
                MultiTask multiTask = new MultiTask(updateActivity3, updateInfo, 11);
                // Uses the same checkRunning flag as the check, so a download request made while a
                // check runs does nothing.
                if (updateActivity3.checkRunning.compareAndSet(false, true)) {
                    updateActivity3.updateProgressUi(true, R.string.update_downloading);
                    updateActivity3.executor.execute(new ActionRunnable(multiTask, updateActivity3, null, 17));
                }
                return Unit.INSTANCE;
        }
    }
}
