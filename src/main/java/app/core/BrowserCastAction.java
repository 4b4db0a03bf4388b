package app.core;

import com.ralsatro.receiver.ui.BrowserCastActivity;
import kotlin.jvm.functions.Function0;

/**
 * Browser-cast screen actions. Kind 0: the exit dialog was dismissed. Kind 1: the access check
 * (returns the AccessState). Kind 2: the screen finishes.
 */
public final class BrowserCastAction implements Function0, AccessCheck {
    public final BrowserCastActivity activity;
    public final int kind;

    public BrowserCastAction(BrowserCastActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object perform() {
        switch (this.kind) {
            case 0:
                this.activity.exitDialog = null;
                return kotlin.Unit.INSTANCE;
            case 1:
                return ReceiverAccessChecker.checkAccessStatus(this.activity.getApplicationContext());
            default:
                this.activity.finish();
                return kotlin.Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke() {
        return perform();
    }
}
