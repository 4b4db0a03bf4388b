/*
 * Runs the restore click in two stages. On the click, it dims and disables the input and button,
 * hides old feedback, and passes the typed code plus a callback to a TaskDispatcher of kind 3.
 * When a RecoveryResult arrives, the callback hands it with the dialog's views to
 * RecoveryDialogTask for display, and then signals a successful restore. The fields carry those
 * views and the activity from the click to the later callback.
 */
package app.core;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatro.receiver.commerce.PurchaseActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The recovery dialog's restore button: locks the input, checks and sends the code, and shows the
 * result in the dialog.
 */
public final class RestoreClickListener implements View.OnClickListener {
    public final PurchaseActivity activity;
    public final EditText input;
    public final TextView primary;
    public final TextView feedback;
    public final Function0 onRestored;
    public final Dialog dialog;
    public final TextView secondary;

    public RestoreClickListener(PurchaseActivity activity, EditText input, TextView primary, TextView feedback,
                                Function0 onRestored, Dialog dialog, TextView secondary) {
        this.activity = activity;
        this.input = input;
        this.primary = primary;
        this.feedback = feedback;
        this.onRestored = onRestored;
        this.dialog = dialog;
        this.secondary = secondary;
    }

    @Override
    public void onClick(View view) {
        // Disabling the input and button before the dispatch stops a second click from sending the
        // code again while the first request is still pending.
        this.input.setEnabled(false);
        this.primary.setEnabled(false);
        this.primary.setAlpha(0.5f);
        this.feedback.setVisibility(View.GONE);
        Function1 publish = new Function1() {
            @Override
            public Object invoke(Object result) {
                RecoveryResult recoveryResult = (RecoveryResult) result;
                new RecoveryDialogTask(dialog, recoveryResult, feedback, activity, primary, secondary, input).run();
                // This compares references with ==, so only the RecoverySuccess.INSTANCE object
                // triggers onRestored; every other result only updates the dialog, and the view
                // update runs before the callback in both cases.
                if (recoveryResult == RecoverySuccess.INSTANCE) {
                    onRestored.invoke();
                }
                return Unit.INSTANCE;
            }
        };
        // The code is read as it stands at click time; later edits are blocked because the input
        // was just disabled.
        new TaskDispatcher(3, this.activity).invoke(this.input.getText().toString(), publish);
    }
}
