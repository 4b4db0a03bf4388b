/*
 * Counts down 60 seconds in 1-second ticks, writing the remaining seconds into a text view through
 * a string resource and dismissing the dialog when time runs out.
 */
package app.core;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;

public final class PurchaseCountdownTimer extends CountDownTimer {
    public final PurchaseActivity activity;
    public final Dialog dialog;
    public final TextView statusText;

    public PurchaseCountdownTimer(TextView textView, PurchaseActivity purchaseActivity, Dialog dialog) {
        super(60000L, 1000L);
        this.statusText = textView;
        this.activity = purchaseActivity;
        this.dialog = dialog;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        this.dialog.dismiss();
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        // Rounds up to whole seconds, so 59001 ms shows 60 and 1 ms shows 1.
        this.statusText.setText(this.activity.getString(R.string.recovery_dialog_countdown, new Object[]{Integer.valueOf((int) ((millisUntilFinished + 999) / 1000))}));
    }
}
