/*
 * Runs a full-screen receiver screen for browser casting and gates it behind legal consent, access
 * checks and entitlement before it shows a room code that a sender joins. onCreate redirects to
 * the consent screen when no acceptance is stored; otherwise it shows the verifying panel and
 * starts an authorization run on a single-thread executor. handleState turns an AccessState into a
 * redirect, a blocked panel or an open room, and scheduleRefresh re-posts refreshRunnable while a
 * lease remains. showStatus maps receiver status strings to panel text and playback admission.
 * roomActive, session, receiver and iceServer are shared state, and stopReceiver tears all of them
 * down together.
 */
package com.ralsatro.receiver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.view.WindowManager;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.AccessResult;
import app.core.AccessState;
import app.core.ActionTask;
import app.core.ActivityActions;
import app.core.ActivityHelpers;
import app.core.BrowserCastAction;
import app.core.AppLogger;
import app.core.CastController;
import app.core.CastNetUtils;
import app.core.CastProtocol;
import app.core.ClickListener;
import app.core.CommerceRepository;
import app.core.DeferredTask;
import app.core.DeviceFilter;
import app.core.DeviceRegistry;
import app.core.DialogButton;
import app.core.DispatchTask3;
import app.core.EntitlementInfo;
import app.core.Failure;
import app.core.Header;
import app.core.IntegerParser;
import app.core.IntegrityReport;
import app.core.Joiner;
import app.core.LanIceHelper;
import app.core.LeaseTracker;
import app.core.AtomicUpdaterBase;
import app.core.DialogFocus;
import app.core.LegalConsentStore;
import app.core.LicenseInfo;
import app.core.MediaHelper;
import app.core.ReceiverStatusListener;
import app.core.MediaType;
import app.core.MediaUtil;
import app.core.NamedThreadFactory;
import app.core.ParsedUrl;
import app.core.PlaybackAdmission;
import app.core.PlaybackReadiness;
import app.core.Preconditions;
import app.core.PreferencesStore;
import app.core.Queue;
import app.core.Ranges;
import app.core.ReceiverSession;
import app.core.Results;
import app.core.SecureRandoms;
import app.core.SessionInfo;
import app.core.SessionRegistry;
import app.core.StringExt;
import app.core.StringMatcher;
import app.core.VerifiedEntitlement;
import app.core.CommerceGate;
import app.core.RuntimeIntegrity;
import app.core.TaskRunner2;
import app.core.TaskRunner3;
import app.core.UnhandledStateException;
import app.core.ValueSupplier;

import org.webrtc.SurfaceViewRenderer;

public final class BrowserCastActivity extends Activity {

    /**
     * Upper bound on the delay between lease refreshes; a shorter remaining lease wins, as traced
     * in scheduleRefresh.
     */
    private static final int INITIAL_REFRESH_INTERVAL_MS = 15000;
    public static final int INITIAL_STATE = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker, so authorization runs never overlap; onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService entitlementRefreshExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * Records each granted license and each deferral time reported to handleState.
     */
    public final LeaseTracker accessTracker = new LeaseTracker();
    public final AtomicBoolean refreshing = new AtomicBoolean(false);
    public final TaskRunner3 refreshRunnable = new TaskRunner3(0, this);
    /**
     * Fixed for the life of this activity, so the id registered on connect is the same id that
     * releaseSession later frees.
     */
    public final String sessionId = "browser-" + UUID.randomUUID();
    public String roomCode = "";
    public View connectionPanel;
    public TextView roomCodeView;
    public TextView senderUrlView;
    public TextView statusView;
    public TextView settingsButton;
    public View backButton;
    public SurfaceViewRenderer renderer;
    public ReceiverSession receiver;
    public volatile LanIceHelper iceServer;
    public ParsedUrl session;
    public Dialog exitDialog;
    /**
     * Written from the lifecycle callbacks and marked volatile so reads off the main thread see
     * the latest value.
     */
    public volatile boolean resumed;
    /**
     * Once set by onDestroy, refreshAuthorization and scheduleRefresh return without doing
     * anything.
     */
    public volatile boolean destroyed;
    /**
     * True only between a granted access state and the next pause, block, verify or refused
     * admission; checkEntitlement refuses while it is false.
     */
    public boolean roomActive;
    /**
     * Set before any redirect to the update, consent or purchase screen, so a repeated state
     * cannot launch a second copy.
     */
    public boolean redirecting;
    public Queue authorizationRunner;

    public static void focusBackButton(BrowserCastActivity browserCastActivity) {
        browserCastActivity.focusPanel(browserCastActivity.backButton);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context applicationContext = getApplicationContext();
        // The consent check comes before any view is set, so on this early return renderer stays
        // null; onResume and stopAndFinish test renderer for exactly this case.
        if (!new LegalConsentStore(applicationContext).hasAcceptance()) {
            startActivity(new Intent(this, LegalConsentActivity.class));
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_browser_cast);
        renderer = findViewById(R.id.browser_cast_renderer);
        // The video surface is drawn above the window but stays invisible until showStatus
        // receives "connected".
        renderer.setZOrderOnTop(true);
        renderer.setVisibility(View.INVISIBLE);
        connectionPanel = findViewById(R.id.browser_cast_connection_panel);
        roomCodeView = findViewById(R.id.browser_cast_room_code);
        senderUrlView = findViewById(R.id.browser_cast_sender_url);
        senderUrlView.setTextIsSelectable(false);
        senderUrlView.setFocusable(false);
        senderUrlView.setFocusableInTouchMode(false);
        statusView = findViewById(R.id.browser_cast_status);
        settingsButton = findViewById(R.id.action_browser_cast_settings);
        backButton = findViewById(R.id.action_browser_cast_back);
        backButton.setOnClickListener(new ClickListener(this, 1));
        // The Queue owns both the in-flight flag and the executor that refreshAuthorization reads.
        authorizationRunner = new Queue(entitlementRefreshExecutor, new BrowserCastAction(this, 1), new ActivityActions(this, 1));
        // The panel says verifying before the first run is submitted, so no room code appears
        // until access is granted.
        showVerifying();
        refreshAuthorization(false);
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * The flag z is true on a user-triggered run; for ordinals 4 and 5 it makes the block panel
     * show even when playback is ready.
     */
    public final void handleState(AccessState accessState, boolean z) {
        switch (accessState.ordinal()) {
            case 0: {
                long currentTimeMillis = System.currentTimeMillis();
                long elapsedRealtime = SystemClock.elapsedRealtime();
                LicenseInfo licenseInfo = null;
                // The lease is resolved under CastNetUtils.legalLock from both wall-clock time and
                // elapsed realtime; a null pair means no license.
                synchronized (CastNetUtils.legalLock) {
                    kotlin.Pair resolveLeaseTime = CastNetUtils.resolveLeaseTime(currentTimeMillis, elapsedRealtime);
                    if (resolveLeaseTime != null) {
                        licenseInfo = (LicenseInfo) resolveLeaseTime.getFirst();
                    }
                }
                // A room needs both a license and playback readiness; if either is missing the
                // panel shows the reason from blockedReason.
                if (licenseInfo != null && PlaybackReadiness.isPlaybackReady()) {
                    if (licenseInfo != null) {
                        this.accessTracker.record(System.currentTimeMillis(), licenseInfo);
                    }
                    roomActive = true;
                    scheduleRefresh();
                    // A room opens only when none exists yet, so a periodic refresh that grants
                    // access again keeps the current code and receiver.
                    if (session == null && roomActive && checkEntitlement()) {
                        openRoom();
                    }
                    break;
                }
                showBlocked(blockedReason());
                return;
            }
            case 1:
            case 2:
            case 3:
                openPurchase();
                break;
            case 4:
            case 5:
                // The deferral is always recorded, but the current room is kept unless the run was
                // user-triggered or playback is no longer ready.
                accessTracker.recordDeferral(System.currentTimeMillis());
                if (z || !PlaybackReadiness.isPlaybackReady()) {
                    showBlocked(accessState);
                    break;
                }
                break;
            case 6:
                // The redirecting and isFinishing guards let a repeated update state launch
                // UpdateActivity only once; the receiver is stopped first.
                if (!redirecting && !isFinishing()) {
                    redirecting = true;
                    stopReceiver();
                    startActivity(new Intent(this, UpdateActivity.class));
                    finish();
                    break;
                }
                break;
            case 7:
            case 8:
                showBlocked(accessState);
                break;
            case 9:
                if (!redirecting && !isFinishing()) {
                    redirecting = true;
                    stopReceiver();
                    startActivity(new Intent(this, LegalConsentActivity.class));
                    finish();
                    break;
                }
                break;
            default:
                // Every AccessState ordinal is handled above, so any other value is treated as a
                // programming error.
                throw new UnhandledStateException();
        }
    }

    /**
     * Passing true also shows the verifying panel, but only when this call actually started a new
     * run.
     */
    public final void refreshAuthorization(boolean z) {
        if (destroyed || redirecting || isFinishing()) {
            return;
        }
        AtomicBoolean running = (AtomicBoolean) authorizationRunner.inFlight;
        // compareAndSet lets only one run be in flight; a second call while a run is pending does
        // nothing.
        if (running.compareAndSet(false, true)) {
            try {
                ((Executor) authorizationRunner.executor).execute(new TaskRunner2(3, authorizationRunner));
            } catch (RuntimeException e) {
                // If the executor rejects the task, for example after shutdownNow, the flag is
                // reset so a later call can try again.
                running.set(false);
                return;
            }
            if (z) {
                showVerifying();
            }
        }
    }

    /**
     * Returns true only with an active room, playback ready and an ALLOW or ALLOW_GRACE_PERIOD
     * result; a false return has already updated the UI.
     */
    public final boolean checkEntitlement() {
        if (!roomActive) {
            return false;
        }
        if (!PlaybackReadiness.isPlaybackReady()) {
            showBlocked(blockedReason());
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        boolean y = CommerceGate.isActive(this);
        EntitlementInfo entitlementInfo = null;
        if (y) {
            Context applicationContext = getApplicationContext();
            VerifiedEntitlement snapshot = new CommerceRepository(applicationContext).currentSnapshot(currentTimeMillis);
            if (snapshot != null) {
                entitlementInfo = snapshot.entitlement;
            }
        }
        // The default stays REQUIRE_VERIFICATION when CommerceGate is inactive or no snapshot
        // exists, and that default leads to openPurchase.
        AccessResult accessResult = AccessResult.REQUIRE_VERIFICATION;
        if (y && entitlementInfo != null) {
            accessResult = MediaHelper.resolveAccessState(entitlementInfo, currentTimeMillis);
        }
        if (accessResult != AccessResult.ALLOW && accessResult != AccessResult.ALLOW_GRACE_PERIOD) {
            openPurchase();
            return false;
        }
        return true;
    }

    public final void closeIceServer() {
        // The field is cleared before closing, so a second call, from onPause and then onDestroy,
        // finds null and closes nothing.
        LanIceHelper lanIceHelper = iceServer;
        iceServer = null;
        if (lanIceHelper != null) {
            try {
                lanIceHelper.close();
            } catch (Throwable th) {
                // Closing is best effort.
            }
        }
    }

    /**
     * The first argument is the status kind and the second is a detail string; status kinds not
     * listed here are ignored.
     */
    public final void showStatus(String str, String str2) {
        switch (str) {
            case "network-error":
                releaseSession();
                // The message depends on the detail prefix: "webrtc..." gives the media error,
                // "wss..." the secure socket error, and anything else the plain socket error.
                statusView.setText(StringMatcher.startsWith(str2, "webrtc", true) ? R.string.browser_cast_media_network_error
                        : StringMatcher.startsWith(str2, "wss", true) ? R.string.browser_cast_wss_network_error
                        : R.string.browser_cast_ws_network_error);
                focusBackButton(this);
                AppLogger.warn("BrowserCast", "Browser cast network error kind=".concat(StringExt.truncate(48, str2)));
                break;
            case "disconnected":
                releaseSession();
                statusView.setText(R.string.browser_cast_disconnected);
                focusBackButton(this);
                break;
            case "expired": {
                releaseSession();
                // Only this case clears session before posting the delayed task, so a later
                // granted state may open a new room.
                session = null;
                statusView.setText(R.string.browser_cast_expired);
                focusBackButton(this);
                Looper mainLooper = Looper.getMainLooper();
                new Handler(mainLooper).postDelayed(new DeferredTask(this, 1), 2500L);
                break;
            }
            case "connecting":
                statusView.setText(R.string.browser_cast_connecting);
                focusBackButton(this);
                break;
            case "connected": {
                boolean admitted;
                // Admission needs the entitlement check to pass and then PlaybackAdmission to
                // accept the session registered under sessionId.
                if (!checkEntitlement()) {
                    admitted = false;
                } else {
                    SessionInfo sessionInfo = new SessionInfo(this.sessionId, CastProtocol.BROWSER, MediaType.SCREEN_MIRROR);
                    admitted = PlaybackAdmission.INSTANCE.tryAdmit(this, sessionInfo,
                            SessionRegistry.store.register(sessionInfo, new ActivityActions(this, 0)), false);
                }
                if (!admitted) {
                    // If admission is refused, the room is marked inactive and the receiver is
                    // stopped, so a sender that connects without rights never reaches the
                    // renderer.
                    roomActive = false;
                    stopReceiver();
                    focusBackButton(this);
                    return;
                }
                statusView.setText(R.string.browser_cast_connected);
                connectionPanel.setVisibility(View.GONE);
                renderer.setVisibility(View.VISIBLE);
                break;
            }
            case "sender-ready":
                statusView.setText(R.string.browser_cast_sender_ready);
                focusBackButton(this);
                break;
            case "unsupported":
                releaseSession();
                statusView.setText(R.string.browser_cast_webview_unsupported);
                focusBackButton(this);
                break;
            case "error":
                releaseSession();
                statusView.setText(R.string.browser_cast_error);
                focusBackButton(this);
                AppLogger.warn("BrowserCast", "Browser cast error kind=".concat(StringExt.truncate(48, str2)));
                break;
            case "waiting": {
                releaseSession();
                // The detail is read as a number of seconds: "30" shows the countdown text with
                // 30, and a non-numeric detail falls back to the plain waiting text.
                Long seconds = IntegerParser.toLongOrNull(str2);
                if (seconds != null) {
                    statusView.setText(getString(R.string.browser_cast_waiting_countdown, seconds));
                } else {
                    statusView.setText(R.string.browser_cast_waiting);
                }
                focusBackButton(this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens a room: the six-digit code and the sender URL are shown, the LAN ICE helper opened and
     * the receiver session started. A missing or non-wss endpoint shows the settings button instead.
     */
    public final void openRoom() {
        // Any helper left from an earlier room is closed before a new one is opened.
        closeIceServer();
        PreferencesStore settingsStore = new PreferencesStore(this, 2);
        String str = settingsStore.loadSettings().endpointUrl;
        ParsedUrl parsed = ParsedUrl.parse(str);
        if (parsed == null) {
            session = null;
            connectionPanel.setVisibility(View.VISIBLE);
            roomCodeView.setText(R.string.browser_cast_not_configured_code);
            String string = StringExt.isBlank(str) ? getString(R.string.browser_cast_not_configured_url) : str;
            senderUrlView.setText(string);
            boolean z3 = StringMatcher.startsWith(StringExt.trim(str).toString(), "ws://", true);
            statusView.setText(z3 ? R.string.browser_cast_wss_required : R.string.browser_cast_not_configured);
            settingsButton.setText(R.string.action_browser_cast_settings);
            settingsButton.setOnClickListener(new ClickListener(this, 0));
            settingsButton.setVisibility(View.VISIBLE);
            focusPanel(settingsButton);
            return;
        }
        session = parsed;
        // nextInt(900000) + 100000 covers 100000 to 999999, so the code always has six digits.
        String code = String.valueOf(SecureRandoms.RANDOM.nextInt(900000) + 100000);
        this.roomCode = code;
        // Show the six-digit code in groups of three.
        AtomicUpdaterBase.checkWindowSizeStep(3, 3);
        int length = code.length();
        // The capacity is the number of three-character groups, rounded up: 6 characters give 2
        // groups.
        ArrayList<String> groups = new ArrayList<>(length / 3 + (length % 3 == 0 ? 0 : 1));
        for (int start = 0; start >= 0 && start < length; start += 3) {
            int end = start + 3;
            // The end is clamped to the length, so "482913" becomes "482" and "913" and is shown
            // as "482 913".
            groups.add(code.subSequence(start, end >= 0 && end <= length ? end : length).toString());
        }
        roomCodeView.setText(Joiner.joinToString(groups, " ", null, null, null, 62));
        senderUrlView.setText(parsed.senderUrl);
        statusView.setText(R.string.browser_cast_waiting);
        settingsButton.setVisibility(View.GONE);
        focusBackButton(this);
        String lanAddress = CastController.lanAddress();
        if (lanAddress != null) {
            Object helperResult;
            try {
                // Helper failures are wrapped in a Failure and only logged; the receiver below
                // still starts, with iceServer left null.
                helperResult = LanIceHelper.open(lanAddress);
            } catch (Throwable th) {
                helperResult = new Failure(th);
            }
            Throwable helperError = Results.exceptionOrNull(helperResult);
            if (helperError != null) {
                AppLogger.warnWithCause("BrowserCast", "LAN ICE helper unavailable", helperError);
            }
            LanIceHelper lanIceHelper = (LanIceHelper) (helperResult instanceof Failure ? null : helperResult);
            if (lanIceHelper != null) {
                iceServer = lanIceHelper;
                lanIceHelper.socket.getLocalPort();
            }
        }
        AppLogger.info("BrowserCast", "Browser cast room opened endpointHost=" + Uri.parse(parsed.endpoint).getHost());
        Object receiverResult;
        try {
            ReceiverStatusListener mediaItemBuilder = new ReceiverStatusListener(this);
            // The receiver gets the endpoint, the room code, the LAN address and the ICE helper;
            // any exception from the constructor becomes a Failure.
            receiverResult = new ReceiverSession(this, renderer, parsed.endpoint, roomCode, lanAddress, iceServer, mediaItemBuilder);
        } catch (Throwable th2) {
            receiverResult = new Failure(th2);
        }
        Throwable startError = Results.exceptionOrNull(receiverResult);
        if (startError != null) {
            AppLogger.warnWithCause("BrowserCast", "Native browser-cast receiver failed to start", startError);
            closeIceServer();
            // A start failure closes the helper and shows the unsupported status, which also
            // releases the registered session; receiver then stays null.
            showStatus("unsupported", "native-init");
        }
        receiver = (ReceiverSession) (!(receiverResult instanceof Failure) ? receiverResult : null);
    }

    public final void scheduleRefresh() {
        if (destroyed) {
            return;
        }
        // With no room active nothing is rescheduled, and a null remaining lease blocks the room
        // instead.
        if (roomActive) {
            Long c = CastNetUtils.remainingLeaseMillis();
            if (c != null) {
                long longValue = c.longValue();
                mainHandler.removeCallbacks(refreshRunnable);
                // The delay is the remaining lease capped at the interval and floored at 1 ms: a
                // 4000 ms lease gives 4000, 60000 gives 15000, and 0 gives 1.
                mainHandler.postDelayed(refreshRunnable, Ranges.coerceAtLeast(Math.min((long) INITIAL_REFRESH_INTERVAL_MS, longValue), 1L));
                return;
            }
            showBlocked(blockedReason());
        }
    }

    public final void showBlocked(AccessState accessState) {
        int i;
        // Every blocked state ends the room and stops the receiver before the reason text is
        // chosen.
        roomActive = false;
        stopReceiver();
        roomCodeView.setText(R.string.browser_cast_access_blocked_code);
        senderUrlView.setText("");
        TextView textView = statusView;
        // Ordinals 4, 7, 8 and 9 have their own text; any other ordinal shows the server-error
        // text.
        switch (accessState.ordinal()) {
            case 4:
                i = R.string.receiver_runtime_network_required;
                break;
            case 7:
                i = R.string.receiver_runtime_access_suspended;
                break;
            case 8:
                i = R.string.receiver_runtime_integrity_failed;
                break;
            case 9:
                i = R.string.receiver_runtime_legal_required;
                break;
            default:
                i = R.string.receiver_runtime_server_error;
                break;
        }
        textView.setText(i);
        // Only NETWORK_UNAVAILABLE and SERVER_ERROR get a retry button; other states leave only
        // the back button focused.
        if (ActivityHelpers.listOf(new AccessState[]{AccessState.NETWORK_UNAVAILABLE, AccessState.SERVER_ERROR}).contains(accessState)) {
            settingsButton.setText(R.string.media_action_retry);
            settingsButton.setOnClickListener(new ClickListener(this, 2));
            settingsButton.setVisibility(View.VISIBLE);
            focusPanel(settingsButton);
            return;
        }
        settingsButton.setVisibility(View.GONE);
        focusPanel(backButton);
    }

    public final void showVerifying() {
        // Shown while a run is in flight; it ends the room so no code stays on screen during
        // re-verification.
        roomActive = false;
        stopReceiver();
        roomCodeView.setText(R.string.browser_cast_authorizing_code);
        senderUrlView.setText("");
        statusView.setText(R.string.receiver_runtime_verifying);
        settingsButton.setVisibility(View.GONE);
        focusPanel(backButton);
    }

    public final void stopAndFinish() {
        // The isFinishing guard stops a second confirm from running the shutdown twice.
        if (isFinishing()) {
            return;
        }
        closeIceServer();
        BrowserCastAction activityTask = new BrowserCastAction(this, 2);
        // A null renderer means onCreate left early, so there is no receiver to wait for and the
        // task runs at once.
        if (renderer == null) {
            activityTask.perform();
            return;
        }
        if (receiver != null) {
            receiver.stop();
        }
        receiver = null;
        // Give the receiver a moment to shut down before finishing.
        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunner2(2, activityTask), 350);
    }

    public final void focusPanel(View view) {
        // Every panel change hides the video surface and shows the panel again, so a later
        // "connected" status must make the renderer visible.
        renderer.clearFocus();
        renderer.setVisibility(View.INVISIBLE);
        connectionPanel.setVisibility(View.VISIBLE);
        // Focus is requested through the view's own queue, so it runs after the visibility changes
        // have been laid out.
        view.post(new DispatchTask3(this, view, 5));
    }

    public final void openPurchase() {
        if (redirecting || isFinishing()) {
            return;
        }
        // The purchase screen opens only when MediaUtil.supportsMpeg1 is true; otherwise this
        // method does nothing.
        if (MediaUtil.supportsMpeg1) {
            redirecting = true;
            stopReceiver();
            startActivity(new Intent(this, PurchaseActivity.class));
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A null renderer means the consent redirect already finished this activity.
        if (renderer == null) {
            return;
        }
        // A room that is still active keeps its lease schedule; otherwise a user-triggered run
        // starts and shows the verifying panel.
        if (!roomActive) {
            refreshAuthorization(true);
        }
    }

    @Override
    public final void onPause() {
        resumed = false;
        // The pending refresh is cancelled and the room ended, so a resume always re-authorizes
        // before a new code is shown.
        mainHandler.removeCallbacks(refreshRunnable);
        roomActive = false;
        closeIceServer();
        if (renderer != null) {
            // When the activity is finishing, the receiver is left to onDestroy, which stops it.
            if (!isFinishing()) {
                stopReceiver();
            }
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        // Removes refreshRunnable and any other callback still queued on the main handler.
        mainHandler.removeCallbacksAndMessages(null);
        entitlementRefreshExecutor.shutdownNow();
        closeIceServer();
        releaseSession();
        if (receiver != null) {
            receiver.stop();
        }
        receiver = null;
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (z) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is Android's back key; every other key goes to the default handling.
        if (i != 4) {
            return super.onKeyDown(i, keyEvent);
        }
        // While the exit dialog is showing, further back presses are consumed and no second dialog
        // is opened.
        if (exitDialog != null && exitDialog.isShowing()) {
            return true;
        }
        // The confirm button runs stopAndFinish and the continue button has its own action;
        // DialogFocus.SECONDARY makes continue the focused default.
        exitDialog = CastNetUtils.showChoiceDialog(this, R.string.browser_cast_exit_title, R.string.browser_cast_exit_message, new DialogButton(R.string.browser_cast_exit_confirm, new ActionTask(0, this, BrowserCastActivity.class, "stopAndFinish", "stopAndFinish()V", 0, 3)), new DialogButton(R.string.media_exit_continue, new ValueSupplier(2)), null, DialogFocus.SECONDARY, new BrowserCastAction(this, 0));
        return true;
    }

    public final void stopReceiver() {
        closeIceServer();
        if (receiver != null) {
            receiver.stop();
        }
        receiver = null;
        // The session is released from the registry and the parsed endpoint cleared, so
        // handleState can open a fresh room later.
        releaseSession();
        session = null;
    }

    public final void releaseSession() {
        // Only the registry entry for sessionId is freed; the receiver and the ICE helper are left
        // as they are.
        SessionRegistry.store.release(sessionId);
    }

    public static AccessState blockedReason() {
        // The result is INTEGRITY_FAILED unless an integrity report exists, is incomplete and the
        // filtered device list is empty, in which case it is NETWORK_UNAVAILABLE; a null report
        // also gives INTEGRITY_FAILED.
        IntegrityReport integrityReport = RuntimeIntegrity.session;
        boolean noDevices = false;
        if (integrityReport != null && !integrityReport.isComplete()) {
            noDevices = DeviceFilter.filter(DeviceRegistry.current()).isEmpty();
        }
        return !noDevices ? AccessState.INTEGRITY_FAILED : AccessState.NETWORK_UNAVAILABLE;
    }
}
