package app.core;

import com.ralsatro.receiver.settings.CastingApprovalSettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The confirmed actions of the casting approval settings: kind 0 lets every DLNA sender cast,
 * kind 1 forgets all trusted senders.
 */
public final class CastingApprovalDialogAction implements Function0 {
    public final CastingApprovalSettingsActivity activity;
    public final int kind;

    public CastingApprovalDialogAction(CastingApprovalSettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            activity.setDlnaApprovalAll(true);
        } else {
            activity.getTrustedSenders().clearTrustedSenders();
            activity.updateViews();
        }
        return Unit.INSTANCE;
    }
}
