package app.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;

/**
 * Shows a payment QR bitmap on the purchase screen, if it is still for the order shown there. A
 * null bitmap hides the QR and reports the error. Mode 1 is a QR encoded here, 0 one loaded from
 * the store.
 */
public final class PaymentQrUpdater implements Runnable {
    public final PurchaseActivity activity;
    public final Bitmap bitmap;
    public final String tag;
    public final int mode;

    public PaymentQrUpdater(PurchaseActivity activity, Bitmap bitmap, String tag, int mode) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.tag = tag;
        this.mode = mode;
    }

    @Override
    public void run() {
        PurchaseActivity activity = this.activity;
        if (activity.isFinishing() || !MediaUtil.objectsEqual(activity.qrTag, this.tag)) {
            return;
        }
        ImageView qr = activity.findViewById(R.id.purchase_qr);
        if (this.bitmap == null) {
            qr.setVisibility(View.GONE);
            activity.setStatusText(R.string.purchase_status_error);
            return;
        }
        qr.setImageBitmap(this.bitmap);
        qr.setVisibility(View.VISIBLE);
    }
}
