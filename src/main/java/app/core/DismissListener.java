package app.core;

import android.content.DialogInterface;

/**
 * Runs its callback when the dialog goes away, whichever way it was closed.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Task2 callback;

    public DismissListener(int kind, Task2 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.callback.invoke();
    }
}
