/*
 * Closes the stored dialog whenever the view this listener is attached to is clicked.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses its dialog when clicked.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public DismissClickListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // The clicked view is ignored, so every view sharing this listener dismisses the same
        // dialog.
        this.dialog.dismiss();
    }
}
