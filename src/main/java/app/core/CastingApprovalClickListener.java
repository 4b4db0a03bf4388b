/*
 * Handles clicks on the casting approval settings screen, choosing what to do from the action code
 * fixed at construction. Codes 0 and 1 set the approval mode on the activity directly, and code 2
 * turns DLNA approve-all off. Codes 3 and 4 open a confirmation dialog first, and any other code
 * closes the screen.
 */
package app.core;

import android.view.View;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.settings.CastingApprovalSettingsActivity;

public final class CastingApprovalClickListener implements View.OnClickListener {
    public final int action;
    public final CastingApprovalSettingsActivity activity;

    public CastingApprovalClickListener(CastingApprovalSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CastingApprovalSettingsActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.setApprovalMode(ApprovalMode.FIRST_CONNECTION);
                return;
            case 1:
                activity.setApprovalMode(ApprovalMode.EVERY_SESSION);
                return;
            case 2:
                activity.setDlnaApprovalAll(false);
                return;
            case 3:
                // Settings must be loaded before an approve-all click; otherwise
                // throwUninitialized is called and the throw null after it ends the branch
                // abruptly.
                CastingSettings s = activity.settings;
                if (s == null) {
                    MediaUtil.throwUninitialized("settings");
                    throw null;
                }

                // Approving every DLNA sender needs confirmation first
                if (!s.dlnaApproveAll) {
                    // The dialog opens only while approve-all is off; when it is already on the
                    // click does nothing, and turning it off goes through code 2. Confirming runs
                    // the dialog action with code 0.
                    CastingApprovalDialogAction approveAllAction = new CastingApprovalDialogAction(activity, 0);
                    DialogButton approveAllButton = new DialogButton(R.string.dlna_approval_all, approveAllAction);
                    ValueSupplier cancelAction = new ValueSupplier(6);
                    CastNetUtils.showChoiceDialog(activity, R.string.dlna_approval_all, R.string.dlna_approval_note, approveAllButton,
                            new DialogButton(R.string.action_cancel, cancelAction));
                }

                return;
            case 4:
                // Clearing trusted senders always asks first; confirming runs the dialog action
                // with code 1.
                CastingApprovalDialogAction clearAction = new CastingApprovalDialogAction(activity, 1);
                DialogButton clearButton = new DialogButton(R.string.casting_approval_clear_trusted, clearAction);
                ValueSupplier dismissAction = new ValueSupplier(6);
                CastNetUtils.showChoiceDialog(activity, R.string.casting_sender_clear_title, R.string.casting_sender_clear_message, clearButton,
                        new DialogButton(R.string.action_cancel, dismissAction));
                return;
            default:
                activity.finish();
        }
    }
}
