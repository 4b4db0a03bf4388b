package app.core;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

/**
 * Runs its callback when the dialog goes away, whichever way it was closed.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Function0 callback;

    public DismissListener(int kind, Function0 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.callback.invoke();
    }
}
