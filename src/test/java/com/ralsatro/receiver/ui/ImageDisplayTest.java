/*
 * Hands photo bytes to ImageDisplayActivity through a SessionTask and checks three things: a
 * decoded image is shown, removing the session closes the screen, and bad bytes after a good photo
 * show the error text. Decoding runs off the main thread, so waitFor polls while idling the main
 * looper between checks. NATIVE graphics mode makes Bitmap encode and decode real PNG data.
 */
package com.ralsatro.receiver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.service.ReceiverService;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import app.core.SessionRegistry;
import app.core.SessionTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/** An AirPlay photo handed over to ImageDisplayActivity, decoded on the image thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDisplayTest {
    private static final String ID = "airplay-image-test";
    /**
     * Built but not created, so its startup checks are skipped; it is only passed to the tasks.
     */
    private final ReceiverService service = Robolectric.buildService(ReceiverService.class).get();
    private ActivityController<ImageDisplayActivity> screen;

    @After
    public void tearDown() {
        // The session is removed before the screen is destroyed, so the next test starts with no
        // entry for this id.
        SessionRegistry.INSTANCE.remove(ID);
        if (screen != null) screen.destroy();
    }

    /** Hands the bytes over as ImageController does past the receiver's gates and opens the screen. */
    private ImageDisplayActivity show(byte[] bytes) {
        // Overlay permission is reported as granted before the task is invoked.
        ShadowSettings.setCanDrawOverlays(true);
        new SessionTask(ID, service, bytes, 1).invoke();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup();
        return screen.get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after five seconds without failing; the caller's own assertion then reports the
        // timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 bitmap encoded as PNG, the smallest valid image the tests need.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void handedOverImageIsShownAndStopCloses() throws Exception {
        ImageDisplayActivity a = show(png());
        ImageView image = a.findViewById(R.id.image_content);
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());

        // Removing the session is enough to finish the open screen.
        SessionRegistry.INSTANCE.remove(ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void undecodableBytesAfterAGoodPhotoShowTheError() throws Exception {
        ImageDisplayActivity a = show(png());
        ImageView image = a.findViewById(R.id.image_content);
        waitFor(() -> image.getDrawable() != null);
        // Three bytes that no decoder accepts, sent under the same id; the new intent reaches the
        // already open screen through onNewIntent.
        new SessionTask(ID, service, new byte[] {1, 2, 3}, 1).invoke();
        a.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TextView status = a.findViewById(R.id.image_status);
        String error = a.getString(R.string.image_status_error);
        // Waits for the error text because the failed decode is reported from the image thread.
        waitFor(() -> error.contentEquals(status.getText()));
        assertEquals(error, status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
