/*
 * Click listener that dismisses its dialog and then invokes the owner's callback; kind 0 and every
 * other kind run the same two steps.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;

    public final Dialog dialog;

    public final DialogButton owner;

    public DialogButtonListener(Dialog dialog, DialogButton owner, int kind) {
        this.kind = kind;

        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // Dismiss runs before the callback, so an exception thrown by the callback still
                // leaves the dialog dismissed.
                this.dialog.dismiss();
                this.owner.callback.invoke();
                return;
            }
            default: {
                this.dialog.dismiss();
                this.owner.callback.invoke();
                return;
            }
        }
    }
}
