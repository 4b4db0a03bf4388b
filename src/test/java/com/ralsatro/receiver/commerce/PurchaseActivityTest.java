/*
 * Tests the purchase screen, opened the way the home screen opens it. By default every request
 * fails, so most tests check the status and dialog texts that failures lead to. They also check
 * that malformed recovery codes and trial invitations are refused before anything is sent. One
 * test points the screen's commerce client at a local MockWebServer and goes through ordering, the
 * checkout QR code and the recovery code dialog. finishWork follows each action so that background
 * work, and the main-thread updates it posts, have run before the assertions.
 */
package com.ralsatro.receiver.commerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralsatro.receiver.MainActivity;
import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import app.core.CommerceApiClient;
import app.core.CommerceHttpRequest;
import app.core.CommerceHttpResponse;
import app.core.CommerceHttpTransport;
import app.core.CredentialStore;
import app.core.InstallationCredentials;
import app.core.LegalConsentStore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The purchase screen as MainActivity opens it; every request ends refused or unreachable here. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private ActivityController<PurchaseActivity> controller;
    private PurchaseActivity screen;

    @Before
    public void open() throws Exception {
        // Accepting consent first keeps MainActivity open, so its purchase button can be clicked.
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.action_purchase).performClick();
        // The screen is built from the intent MainActivity started, so it gets the same extras as
        // when opened from home.
        controller = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // Main is destroyed so that only the purchase screen stays alive during the test.
        main.pause().stop().destroy();
        screen = controller.get();
        finishWork();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // pendingIds is static and would otherwise carry order ids into the next test.
        PurchaseActivity.pendingIds.clear();
    }

    private void finishWork() throws Exception {
        // Waits on an empty task. On an executor that runs tasks in order on one thread, that
        // means all work submitted before it has ended.
        screen.executor.submit(() -> { }).get();
        // Background results handed to the main thread run now, so the views show them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.purchase_status)).getText().toString();
    }

    @Test
    public void opensWithTheStatusTheUnreachableServerLeadsTo() {
        // After the failed load, the screen shows the error text, hides the progress bar and keeps
        // restore usable.
        assertEquals(screen.getString(R.string.purchase_status_error), status());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        assertTrue(screen.findViewById(R.id.action_purchase_restore).isEnabled());
    }

    @Test
    public void recoveryCodeIsCheckedBeforeItIsSent() throws Exception {
        screen.findViewById(R.id.action_purchase_restore).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.recovery_dialog_input);
        TextView feedback = dialog.findViewById(R.id.recovery_dialog_feedback);
        // An empty code, three groups and underscore separators are all refused on format with no
        // progress shown, so nothing was sent.
        for (String code : new String[] {"", "abcd-1234-efgh", "ABCD_1234_EFGH_5678"}) {
            input.setText(code);
            dialog.findViewById(R.id.recovery_dialog_primary).performClick();
            assertEquals(screen.getString(R.string.recovery_error_invalid_format), feedback.getText().toString());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        }
        // Surrounding spaces and lower case are accepted; four hyphen-separated groups of four
        // pass the check.
        input.setText(" abcd-1234-efgh-5678 ");
        dialog.findViewById(R.id.recovery_dialog_primary).performClick();
        // Progress is shown while the request runs on the executor.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        finishWork();
        // The request fails for lack of connection. The dialog stays open with its input enabled,
        // so the code can be sent again.
        assertEquals(screen.getString(R.string.recovery_error_connection), feedback.getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(input.isEnabled());
    }

    @Test
    public void trialInvitationIsCheckedBeforeItIsSent() throws Exception {
        EditText input = screen.findViewById(R.id.trial_invitation_input);
        // "x!" is refused on format and sets the invalid-invitation status.
        input.setText("x!");
        screen.findViewById(R.id.action_purchase_trial).performClick();
        finishWork();
        assertEquals(screen.getString(R.string.purchase_trial_invitation_invalid), status());
        // A well-formed invitation passes the check and reaches the network, which fails. The
        // status becomes the general error and the trial button is enabled again.
        input.setText("beta-2026-abcd");
        screen.findViewById(R.id.action_purchase_trial).performClick();
        finishWork();
        assertEquals(screen.getString(R.string.purchase_status_error), status());
        assertTrue(screen.findViewById(R.id.action_purchase_trial).isEnabled());
    }

    @Test
    public void buyShowsTheCheckoutQrThenTheRecoveryCodeAndGrantsNothing() throws Exception {
        String checkout = "https://shop.example/checkout?order=ord_1";
        MockWebServer store = new MockWebServer();
        store.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answers by method and path; any other request gets 404.
                switch (request.getMethod() + " " + request.getPath()) {
                    case "GET /v1/beta/config":
                        return new MockResponse().setBody("{\"purchase_enabled\":true,\"receiver_access_enabled\":true}");
                    case "POST /v1/orders":
                        // An order without an Idempotency-Key header gets 400, so the test passes
                        // only if the client sends one.
                        return request.getHeader("Idempotency-Key") == null ? new MockResponse().setResponseCode(400)
                                : new MockResponse().setBody("{\"status\":\"PENDING\",\"order_id\":\"ord_1\",\"checkout_url\":\"" + checkout + "\",\"poll_after_seconds\":5}");
                    case "GET /v1/orders/ord_1":
                        // The order poll answers PAID with a recovery code.
                        return new MockResponse().setBody("{\"status\":\"PAID\",\"order_id\":\"ord_1\",\"recovery_code\":\"ABCD-1234-EFGH-5678\"}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 picks a free port on loopback.
        store.start(java.net.InetAddress.getLoopbackAddress(), 0);
        // Made-up credentials, marked synced, so that orders are sent straight away; the store's answers are the test's own.
        new CredentialStore(screen).save(new InstallationCredentials("test-installation", "test-token"));
        LegalConsentStore consent = new LegalConsentStore(screen);
        consent.markSynced("test-installation", consent.readAcceptance().id);
        // The repository's client field is replaced by reflection. It keeps the repository's
        // config but routes every request through towards.
        ReflectionHelpers.setField(screen.repository, "client", new CommerceApiClient(screen.repository.config, towards(screen, store.url("/").toString())));
        try {
            // Loads the status again, now from the local server, whose config enables purchasing,
            // so the buy button shows.
            screen.loadStatus();
            finishWork();
            View buy = screen.findViewById(R.id.action_purchase_buy);
            assertEquals(View.VISIBLE, buy.getVisibility());
            buy.performClick();
            finishWork();
            // A second round lets work queued during the first round's main-thread step finish as
            // well.
            finishWork();
            ImageView qr = screen.findViewById(R.id.purchase_qr);
            assertEquals(View.VISIBLE, qr.getVisibility());
            // The QR image must decode back to the checkout URL that the order returned.
            assertEquals(checkout, decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));

            // Advances the main looper 5 seconds so the poll scheduled after the order falls due;
            // finishWork then lets it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            finishWork();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("ABCD-1234-EFGH-5678", ((TextView) dialog.findViewById(R.id.recovery_dialog_code)).getText().toString());
            // The dialog shows the code with a countdown starting at 60.
            assertEquals(screen.getString(R.string.recovery_dialog_countdown, 60),
                    ((TextView) dialog.findViewById(R.id.recovery_dialog_countdown)).getText().toString());
            finishWork();
            // After the dialog appears, the QR is hidden and the status is back to ready.
            assertEquals(View.GONE, qr.getVisibility());
            assertEquals(screen.getString(R.string.purchase_status_ready), status());
            // A paid order by itself leaves no cached entitlement.
            assertNull(screen.repository.getCachedEntitlement(System.currentTimeMillis()));
        } finally {
            // Shuts the local server down even when an assertion fails.
            store.shutdown();
        }
    }

    /** Sends each commerce request to the test's store instead of the configured host. */
    private static CommerceHttpTransport towards(Context context, String baseUrl) {
        return new CommerceHttpTransport(context) {
            @Override
            public CommerceHttpResponse execute(CommerceHttpRequest request) throws IOException {
                // Only the raw path is kept. A request for /v1/orders on the configured host goes
                // to /v1/orders under baseUrl, and no query is carried over.
                URI local = URI.create(baseUrl).resolve(request.url.getRawPath());
                // Method, headers and body are passed unchanged to the normal transport.
                return super.execute(new CommerceHttpRequest(request.method, local, request.headers, request.body));
            }
        };
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Reads the pixels row by row into ARGB ints, with a row stride of w.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Throws if no QR code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
