/*
 * Produces a bitmap for a PurchaseActivity and posts a PaymentQrUpdater carrying it and the tag to
 * the activity's handler. Mode 0 encodes the url text as a QR code through MediaHelper and posts
 * updater mode 1. Any other mode loads through the activity's loadQrBitmap and posts updater mode
 * 0.
 */
package app.core;

import android.graphics.Bitmap;

import com.ralsatro.receiver.commerce.PurchaseActivity;

import java.util.Set;

public final class PurchaseImageLoader implements Runnable {
    public final PurchaseActivity activity;
    public final int mode;
    public final String tag;
    public final String url;

    public PurchaseImageLoader(PurchaseActivity purchaseActivity, String url, String tag, int mode) {
        this.mode = mode;
        this.activity = purchaseActivity;
        this.url = url;
        this.tag = tag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object result;
        Bitmap bitmap = null;
        switch (this.mode) {
            case 0:
                PurchaseActivity purchaseActivity = this.activity;
                String qrText = this.url;
                String qrTag = this.tag;
                Set<String> set = PurchaseActivity.trialInvitationErrorCodes;
                // Any Throwable is captured as a Failure, and a Failure becomes a null bitmap. The
                // updater is therefore posted even when generation fails, carrying null.
                try {
                    result = MediaHelper.encodeQrCode(qrText);
                } catch (Throwable throwable) {
                    result = new Failure(throwable);
                }
                Bitmap qrBitmap = (Bitmap) (!(result instanceof Failure) ? result : bitmap);
                // The result is delivered on the thread of the activity's handler, not on the
                // thread running this task.
                purchaseActivity.handler.post(new PaymentQrUpdater(purchaseActivity, qrBitmap, qrTag, 1));
                return;
            default:
                PurchaseActivity purchaseActivity2 = this.activity;
                String imageUrl = this.url;
                String imageTag = this.tag;
                Set<String> set2 = PurchaseActivity.trialInvitationErrorCodes;
                try {
                    // As in mode 0, a thrown loading error is turned into a null bitmap rather
                    // than escaping run.
                    result = purchaseActivity2.loadQrBitmap(imageUrl);
                } catch (Throwable throwable2) {
                    result = new Failure(throwable2);
                }
                Bitmap loadedBitmap = (Bitmap) (!(result instanceof Failure) ? result : bitmap);
                purchaseActivity2.handler.post(new PaymentQrUpdater(purchaseActivity2, loadedBitmap, imageTag, 0));
                return;
        }
    }
}
