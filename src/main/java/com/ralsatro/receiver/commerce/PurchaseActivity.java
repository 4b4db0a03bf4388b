/*
 * Runs the purchase screen. onCreate refuses to build it until a legal acceptance is recorded,
 * then wires the buttons and calls loadStatus. Every server call runs on the single-thread
 * executor, and its result or failure is posted back through the main-looper handler. Checkout and
 * order polling share requestOrder: it sends a request built from installation credentials, parses
 * the reply, and hands it to showOrder. showOrder then shows the QR and schedules the next poll,
 * finishes through onPaymentCompleted, or clears an ended order. The static pendingIds set and the
 * qrTag field are the state showOrder and onPaymentCompleted share.
 */
package com.ralsatro.receiver.commerce;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ActionRunnable;
import app.core.ActionTask;
import app.core.ApiException;
import app.core.AppLogger;
import app.core.BetaConfig;
import app.core.CommerceApiClient;
import app.core.CommerceHttpTransport;
import app.core.CommerceRepository;
import app.core.EntitlementState;
import app.core.InstallationCredentials;
import app.core.JsonString;
import app.core.JsonValue;
import app.core.LegalConsentStore;
import app.core.NamedThreadFactory;
import app.core.OrderStatus;
import app.core.OrderStatusUpdate;
import app.core.PurchaseCountdownTimer;
import app.core.PurchaseErrorTask;
import app.core.PurchaseImageLoader;
import app.core.ReceiverAccessChecker;
import app.core.RecoveryError;
import app.core.UnexpectedStateException;
import app.core.Utils;
import app.core.VerifiedEntitlement;
import kotlin.jvm.functions.Function1;

/**
 * The purchase and licence screen: shows what the licence server says about this installation,
 * starts an invited trial, buys through a store order paid on the phone from its QR, and restores a
 * purchase from a recovery code. Every request goes to the licence server; nothing here marks anything
 * as paid.
 */
public final class PurchaseActivity extends Activity {
    /**
     * The single product offered. startCheckout orders this set's first element, so the set is
     * expected to hold exactly one id.
     */
    public static final Set<String> PRODUCT_IDS = Collections.singleton("ralsatro_tv_yearly_cn");
    /** Order ids whose payment is still awaited. */
    public static final Set<String> pendingIds = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Server error codes that mean the trial invitation itself was refused. */
    public static final Set<String> trialInvitationErrorCodes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "TRIAL_INVITATION_INVALID", "TRIAL_INVITATION_EXPIRED", "TRIAL_INVITATION_USED", "TRIAL_ALREADY_USED")));

    /**
     * Every UI update from executor work is posted here. onDestroy clears all its callbacks,
     * including an order poll that showOrder has scheduled but not yet run.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so status loads, order requests and QR image loads run one at a time in
     * submission order, and a poll never overlaps the request before it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
    /**
     * Assigned in onCreate only once consent is recorded. loadStatus and requestOrder copy it into
     * a local before handing work to the executor.
     */
    public CommerceRepository repository;
    /**
     * Read by applyEntitlementState to decide whether the buy action is shown; it stays false
     * until something sets it.
     */
    public boolean mobileCheckoutEnabled;
    public boolean initialized;
    /**
     * Must be true for the invitation panel to appear, whatever the entitlement state.
     */
    public boolean trialInvitationConfigured;
    /** The order whose payment QR the screen shows, or null. */
    public String qrTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a recorded acceptance the screen opens the consent screen and finishes before
        // any layout, repository or request exists.
        if (!new LegalConsentStore(getApplicationContext()).hasAcceptance()) {
            startActivity(new Intent(this, LegalConsentActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_purchase);
        this.repository = new CommerceRepository(getApplicationContext());
        findViewById(R.id.action_purchase_trial).setOnClickListener(v ->
                new ActionTask(0, this, PurchaseActivity.class, "startInvitedTrial", "startInvitedTrial()V", 0, 17).invoke());
        findViewById(R.id.action_purchase_restore).setOnClickListener(v ->
                new ActionTask(0, this, PurchaseActivity.class, "showRecoveryDialog", "showRecoveryDialog()V", 0, 18).invoke());
        findViewById(R.id.action_purchase_back).setOnClickListener(v -> finish());
        findViewById(R.id.action_purchase_buy).setOnClickListener(v -> startCheckout());
        // loadStatus disables every action until its answer or failure arrives.
        loadStatus();
        findViewById(R.id.action_purchase_restore).requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Dropping all pending posts stops a scheduled poll. A task that still finishes late and
        // posts its reply is caught by the isDestroyed check in showOrder.
        this.handler.removeCallbacksAndMessages(null);
        this.executor.shutdownNow();
        super.onDestroy();
    }

    /** Asks the server for the beta configuration, then shows it with the cached entitlement. */
    public void loadStatus() {
        setBusy(true);
        setStatusText(R.string.purchase_status_loading);
        CommerceRepository repository = this.repository;
        // Both reads happen off the main thread. The ActionRunnable posted with their results runs
        // on the handler.
        this.executor.execute(() -> {
            try {
                BetaConfig config = repository.getBetaConfig();
                // The cached entitlement is judged against the wall-clock time of this load, not
                // the time it is shown.
                VerifiedEntitlement entitlement = repository.getCachedEntitlement(System.currentTimeMillis());
                this.handler.post(new ActionRunnable(this, config, entitlement, 11));
            } catch (Throwable e) {
                // Catching Throwable reports any failure, runtime errors included, on the main
                // thread instead of ending the worker task silently.
                this.handler.post(new PurchaseErrorTask(this, e, 0));
            }
        });
    }

    public void setBusy(boolean busy) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // when busy toggles.
        findViewById(R.id.purchase_progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        setActionsEnabled(!busy);
    }

    public void setStatusText(int message) {
        ((TextView) findViewById(R.id.purchase_status)).setText(message);
    }

    public void setActionsEnabled(boolean enabled) {
        findViewById(R.id.trial_invitation_input).setEnabled(enabled);
        findViewById(R.id.action_purchase_trial).setEnabled(enabled);
        findViewById(R.id.action_purchase_restore).setEnabled(enabled);
        findViewById(R.id.action_purchase_buy).setEnabled(enabled);
    }

    /**
     * The invitation field is offered only while a trial is available and needs an invitation; the buy
     * action only while the store config turns mobile checkout on.
     */
    public void applyEntitlementState(EntitlementState state) {
        // Example: configured is true and state is null because nothing is known yet, so the panel
        // shows. Any state other than TRIAL_AVAILABLE hides it, and configured being false hides
        // it regardless.
        boolean trial = this.trialInvitationConfigured && (state == null || state == EntitlementState.TRIAL_AVAILABLE);
        findViewById(R.id.trial_invitation_panel).setVisibility(trial ? View.VISIBLE : View.GONE);
        findViewById(R.id.action_purchase_buy).setVisibility(this.mobileCheckoutEnabled ? View.VISIBLE : View.GONE);
    }

    /** The buy action: creates a store order, one idempotency key a press. */
    public void startCheckout() {
        setBusy(true);
        // A new random key per press. The request lambda captures it, so every call of that lambda
        // for this press sends the same key.
        String idempotencyKey = UUID.randomUUID().toString();
        // POST /v1/orders with the body {"product_id": first PRODUCT_IDS entry}.
        requestOrder(credentials -> this.repository.client.send("POST", "/v1/orders", credentials, idempotencyKey,
                CommerceApiClient.jsonObjectOf(new kotlin.Pair("product_id", new JsonString(PRODUCT_IDS.iterator().next())))));
    }

    /** Sends an order request on the executor and shows the parsed answer on the screen's handler. */
    public void requestOrder(Function1<InstallationCredentials, JsonValue> request) {
        CommerceRepository repository = this.repository;
        this.executor.execute(() -> {
            try {
                // withInstallation supplies the credentials to the request function, and the JSON
                // answer is parsed into an OrderStatusUpdate. An exception from building, sending
                // or parsing lands in the catch below.
                OrderStatusUpdate order = CommerceApiClient.parseOrder(repository.withInstallation(request));
                this.handler.post(() -> showOrder(order));
            } catch (Throwable e) {
                this.handler.post(new PurchaseErrorTask(this, e, 1));
            }
        });
    }

    /**
     * A pending order shows its payment QR (the store's image, else one encoded from the checkout
     * address) and is asked about again after poll_after_seconds; a paid one shows its recovery code.
     */
    public void showOrder(OrderStatusUpdate order) {
        // A reply posted after the screen is destroyed is dropped, so no views are touched and no
        // new poll is scheduled.
        if (isDestroyed()) {
            return;
        }
        // Actions are re-enabled here, and later polls never set busy again, so the screen stays
        // usable while an order is pending.
        setBusy(false);
        if (order.status == OrderStatus.PENDING) {
            // Adding to the set is idempotent, so each poll reply for the same order leaves a
            // single entry.
            pendingIds.add(order.orderId);
            setStatusText(R.string.purchase_status_scan);
            // The QR loads only when this pending order differs from the one on screen. Example:
            // the first reply for order A sets qrTag to A and starts a load, and the next poll
            // reply for A skips it.
            if (!Objects.equals(order.orderId, this.qrTag)) {
                this.qrTag = order.orderId;
                // The store's QR image address is preferred. Otherwise the checkout address goes
                // to the other loader variant.
                this.executor.execute(order.paymentQrImageUrl != null
                        ? new PurchaseImageLoader(this, order.paymentQrImageUrl, order.orderId, 1)
                        : new PurchaseImageLoader(this, order.checkoutUrl, order.orderId, 0));
            }
            // Each reply schedules at most one follow-up GET /v1/orders/{id}, so polling continues
            // until the status leaves PENDING or onDestroy clears the handler. The 1000L factor
            // makes the delay a long: 5 seconds gives 5000 ms.
            this.handler.postDelayed(() -> requestOrder(credentials ->
                    this.repository.client.send("GET", "/v1/orders/" + order.orderId, credentials)), order.pollAfterSeconds * 1000L);
        } else if (order.status == OrderStatus.PAID || order.status == OrderStatus.FULFILLED) {
            // The code dialog appears only when the server sent a code, while onPaymentCompleted
            // runs either way.
            if (order.recoveryCode != null) {
                showRecoveryCode(order.recoveryCode);
            }
            onPaymentCompleted();
        } else {
            // Any other status ends the order. It leaves the pending set, the QR is hidden, and no
            // further poll is scheduled. Clearing qrTag lets a later order load its QR again.
            pendingIds.remove(order.orderId);
            this.qrTag = null;
            findViewById(R.id.purchase_qr).setVisibility(View.GONE);
            setStatusText(R.string.purchase_status_order_ended);
        }
    }

    /** The recovery dialog in its display mode: the code, and a 60 s countdown that closes it. */
    public void showRecoveryCode(String recoveryCode) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recovery_code);
        ((TextView) dialog.findViewById(R.id.recovery_dialog_title)).setText(R.string.recovery_dialog_code_title);
        ((TextView) dialog.findViewById(R.id.recovery_dialog_message)).setText(R.string.recovery_dialog_code_message);
        ((TextView) dialog.findViewById(R.id.recovery_dialog_code)).setText(recoveryCode);
        // The shared dialog layout's input and second button are hidden in this display mode,
        // leaving only the code and Done.
        dialog.findViewById(R.id.recovery_dialog_input).setVisibility(View.GONE);
        dialog.findViewById(R.id.recovery_dialog_secondary).setVisibility(View.GONE);
        TextView done = dialog.findViewById(R.id.recovery_dialog_primary);
        done.setText(R.string.recovery_dialog_done);
        done.setOnClickListener(v -> dialog.dismiss());
        Utils.showDialog(this, dialog);
        // The timer starts only after the dialog is shown, and it receives the countdown view and
        // the dialog it closes.
        new PurchaseCountdownTimer(dialog.findViewById(R.id.recovery_dialog_countdown), this, dialog).start();
    }

    /** A purchase, trial or restore went through: the pending orders are done and the status reloads. */
    public void onPaymentCompleted() {
        // Clears the whole static set, not just one order. Resetting qrTag makes the next pending
        // order load its QR, and loadStatus re-reads the configuration and entitlement.
        pendingIds.clear();
        this.qrTag = null;
        findViewById(R.id.purchase_qr).setVisibility(View.GONE);
        loadStatus();
    }

    public void showError(Throwable error) {
        AppLogger.warnWithCause("PurchaseActivity", "Purchase request failed", error);
        // Logs the failure with its cause, hides progress and re-enables the actions.
        setBusy(false);
    }

    /** Shows the failure's message; a missing legal acceptance opens the consent screen. */
    public void handleError(Throwable error) {
        showError(error);
        // UnexpectedStateException is taken as a missing acceptance: the consent screen opens over
        // this one, which stays open, and the status text is left as it was.
        if (error instanceof UnexpectedStateException) {
            startActivity(new Intent(this, LegalConsentActivity.class));
            return;
        }
        setStatusText(messageForError(error));
    }

    /**
     * Checked in order: an IllegalArgumentException or an ApiException carrying a trial code gives
     * the invitation message, and a suspension code gives the suspended message. A code in both
     * sets gets the invitation message. A null or unknown code, or any other throwable, gives the
     * generic error.
     */
    public static int messageForError(Throwable error) {
        if (error instanceof IllegalArgumentException) {
            return R.string.purchase_trial_invitation_invalid;
        }
        if (error instanceof ApiException) {
            String code = ((ApiException) error).code;
            if (code != null && trialInvitationErrorCodes.contains(code)) {
                return R.string.purchase_trial_invitation_invalid;
            }
            if (code != null && ReceiverAccessChecker.suspensionCodes.contains(code)) {
                return R.string.receiver_runtime_access_suspended;
            }
        }
        return R.string.purchase_status_error;
    }

    public static int messageFor(RecoveryError error) {
        switch (error) {
            case INVALID_FORMAT:
                return R.string.recovery_error_invalid_format;
            case CODE_NOT_FOUND_OR_REVOKED:
                return R.string.recovery_error_not_found;
            case RATE_LIMITED:
                return R.string.recovery_error_rate_limited;
            case TRANSFER_LIMITED:
                return R.string.recovery_error_transfer_limited;
            case DEVICE_LIMIT:
                return R.string.recovery_error_device_limit;
            case CONNECTION_ERROR:
                return R.string.recovery_error_connection;
            // Any value not listed above falls through to the success message.
            default:
                return R.string.recovery_dialog_success;
        }
    }

    public static int messageForRecoveryError(RecoveryError error) {
        return messageFor(error);
    }

    /** The store's payment QR image; only https addresses on the trusted checkout hosts are read. */
    public Bitmap loadQrBitmap(String url) throws IOException {
        // The scheme must be exactly "https" and the host an exact member of trustedCheckoutHosts.
        // Example: http on a trusted host is rejected, and so is https on any other host.
        // URI.create also throws IllegalArgumentException for a malformed address.
        URI uri = URI.create(url);
        if (!"https".equals(uri.getScheme()) || !this.repository.config.trustedCheckoutHosts.contains(uri.getHost())) {
            throw new IllegalArgumentException("Untrusted payment QR address");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // With redirects not followed, the image comes only from the host checked above, and a
            // 3xx answer fails the 200 test.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CommerceHttpTransport.TIMEOUT_MS);
            connection.setReadTimeout(CommerceHttpTransport.TIMEOUT_MS);
            if (connection.getResponseCode() != 200) {
                throw new IOException("Payment QR image returned HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode, and that is turned into an
                // IOException.
                if (bitmap == null) {
                    throw new IOException("Payment QR image is not an image");
                }
                return bitmap;
            }
        } finally {
            // Runs on every exit, including the rejections and decode failures above.
            connection.disconnect();
        }
    }
}
