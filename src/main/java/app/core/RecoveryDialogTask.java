/*
 * Updates a recovery dialog with the outcome of a recovery attempt. On success, the action button
 * becomes a done button that dismisses the dialog. On failure, the message is shown and the
 * restore input is reopened for another try. Nothing changes if the dialog is no longer showing.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatro.receiver.R;

public final class RecoveryDialogTask implements Runnable {
  public final RecoveryResult result;
  public final Activity activity;
  public final Dialog dialog;
  public final TextView statusText;
  public final TextView actionButton;
  public final TextView secondaryButton;
  public final EditText restoreInput;

  public RecoveryDialogTask(
      Dialog dialog,
      RecoveryResult result,
      TextView statusText,
      Activity activity,
      TextView actionButton,
      TextView secondaryButton,
      EditText restoreInput) {
    this.dialog = dialog;
    this.result = result;
    this.statusText = statusText;
    this.activity = activity;
    this.actionButton = actionButton;
    this.secondaryButton = secondaryButton;
    this.restoreInput = restoreInput;
  }

  @Override
  public void run() {
    Dialog localdialog = dialog;
    // A dismissed dialog is left untouched, so a late result does not act on hidden views.
    if (!localdialog.isShowing()) {
      return;
    }
    Context context = activity;
    // Success is matched by equality with the shared instance; a result that is neither this nor a
    // RecoveryFailure throws UnhandledStateException.
    if (MediaUtil.objectsEqual(result, RecoverySuccess.INSTANCE)) {
      statusText.setText(R.string.recovery_dialog_success);
      statusText.setTextColor(context.getColor(R.color.accent));
      statusText.setVisibility(View.VISIBLE);
      actionButton.setEnabled(true);
      actionButton.setAlpha(1.0f);
      actionButton.setText(R.string.recovery_dialog_done);
      actionButton.setOnClickListener(new DismissClickListener(localdialog, 2));
      secondaryButton.setVisibility(View.GONE);
      actionButton.requestFocus();
      return;
    }

    if (!(result instanceof RecoveryFailure)) {
      throw new UnhandledStateException();
    }

    EditText localEditText = restoreInput;
    // Only the failure path requires the restore input to be non-null.
    MediaUtil.checkNotNullValue(localEditText);
    TextView statusTextLocal = statusText;
    MediaUtil.checkNotNullValue(statusTextLocal);
    localEditText.setEnabled(true);
    actionButton.setEnabled(true);
    actionButton.setAlpha(1.0f);
    actionButton.setText(R.string.recovery_dialog_restore);
    statusTextLocal.setText(((RecoveryFailure) result).message);
    statusTextLocal.setTextColor(context.getColor(R.color.pending));
    statusTextLocal.setVisibility(View.VISIBLE);
    // Selecting the old input lets the user type a replacement straight over it.
    localEditText.selectAll();
    localEditText.requestFocus();
  }
}
