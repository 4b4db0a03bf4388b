/*
 * Encodes a short checkout URL and a long one with MediaHelper.encodeQrCode, then reads each
 * bitmap back with the ZXing QRCodeReader to show the text survives unchanged.
 */
package app.core;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrEncodeTest {
    @Test
    public void checkoutUrlDecodesBack() throws Exception {
        // A short one, and one long enough for a symbol with version information (version 7 and up).
        for (String url : new String[] {"https://shop.example/checkout?order=ord_12345&token=abcDEF",
                "https://shop.example/checkout?order=ord_12345&token=" + "abcDEF0123456789".repeat(10)}) {
            assertEquals(url, decode(MediaHelper.encodeQrCode(url)));
        }
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // The bitmap's pixels are copied row by row with a stride equal to its width, then
        // thresholded by HybridBinarizer before decoding.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
