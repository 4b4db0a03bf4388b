package app.core;

import com.ralsatro.receiver.ui.CastWebActivity;
import kotlin.jvm.functions.Function0;

/**
 * Exit dialog actions of the Cast web screen: kind 0 leaves the screen, kind 1 forgets the
 * dismissed dialog.
 */
public final class ActivityActionListener implements Function0 {
    public final CastWebActivity activity;
    public final int kind;

    public ActivityActionListener(CastWebActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 0) {
            this.activity.finish();
        } else {
            this.activity.exitDialog = null;
        }
        return kotlin.Unit.INSTANCE;
    }
}
