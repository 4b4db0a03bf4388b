package app.core;

import android.app.Activity;
import android.content.Intent;

import com.ralsatro.receiver.ui.TroubleshootActivity;
import kotlin.jvm.functions.Function0;

/**
 * Opens the diagnostics screen from the given activity (kind 2, the help screen's button).
 */
public final class TroubleshootAction implements Function0 {
    public final Activity activity;
    public final int kind;

    public TroubleshootAction(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        this.activity.startActivity(new Intent(this.activity, TroubleshootActivity.class));
        return UnitValue.INSTANCE;
    }
}
