/*
 * Runs one of several unrelated jobs picked by an integer code, with up to three untyped arguments
 * whose meaning depends on that code. The jobs are: opening a casting approval screen, showing a
 * session status, refreshing purchase and license-recovery screens, decoding or resetting streamed
 * audio, finishing a receiver start attempt and running an update step. Each case casts first,
 * second and third to the types it expects, so a caller must pair the code with matching arguments
 * or run throws ClassCastException. Code 12 posts a new instance with code 13 to the purchase
 * activity's handler, and a code with no case does nothing.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;
import android.view.AttachedSurfaceControl;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.approval.CastingApprovalActivity;
import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.gpl.GplNativeBridge;
import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.BrowserCastActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


public final class ActionRunnable implements Runnable {
    /**
     * Untyped arguments that each case reads and casts in its own way; for example, code 14 takes
     * a playback, a packet and announce parameters.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Selects the case in run; only codes 1, 9 and 11 to 17 do anything.
     */
    public final int action;

    public ActionRunnable(Object first, Object second, Object third, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 1:
                Context context = (Context) this.first;
                Intent intent = new Intent(context, (Class<?>) CastingApprovalActivity.class);
                // NEW_TASK lets the screen start from a non-activity context, and SINGLE_TOP
                // reuses an approval screen already on top instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                String requestKey = (String) this.third;
                intent.putExtra("casting_approval_request_key", requestKey);
                Handler mainHandler = PlaybackLauncher.mainHandler;
                // If the launcher reports it could not start for this source's protocol name, the
                // request under this key is rejected at once.
                if (!PlaybackLauncher.launchPlayback(context, intent, ((CastingSource) this.second).protocol.name())) {
                    ApprovalStore.instance.reject(requestKey);
                    break;
                }
                break;
            case 9:
                ReceiverSession receiverSession = (ReceiverSession) this.first;
                String state = (String) this.second;
                String detail = (String) this.third;
                // Once the session is closed, only the "expired" state still gets through, so a
                // later status such as "playing" on a closed session is dropped.
                if (receiverSession.closed.get() && !MediaUtil.objectsEqual(state, "expired")) {
                    return;
                }
                // Detail is cut to 80 characters and state to 32 before display.
                String truncatedDetail = StringExt.truncate(80, detail);
                ReceiverStatusListener mediaItemBuilder = receiverSession.listener;
                // The listener must be present and its target must be a BrowserCastActivity, which
                // is cast directly to receive the texts.
                Objects.requireNonNull(mediaItemBuilder);
                MediaUtil.checkParameterNotNull(state, "state");
                String stateText = StringExt.truncate(32, state);
                String detailText = StringExt.truncate(80, truncatedDetail);
                int initialState = BrowserCastActivity.INITIAL_STATE;
                ((BrowserCastActivity) mediaItemBuilder.target).showStatus(stateText, detailText);
                break;
            case 11:
                Set<String> set = PurchaseActivity.trialInvitationErrorCodes;
                PurchaseActivity purchaseActivity = (PurchaseActivity) this.first;
                // Clears the busy state, then copies the config's mobile-checkout, initialized and
                // trial flags onto the activity before the checks below read them.
                purchaseActivity.setBusy(false);
                BetaConfig purchaseConfig = (BetaConfig) this.second;
                purchaseActivity.mobileCheckoutEnabled = purchaseConfig.mobileEnabled;
                purchaseActivity.initialized = purchaseConfig.initialized;
                purchaseActivity.trialInvitationConfigured = purchaseConfig.trialConfigured;
                long currentTimeMillis = System.currentTimeMillis();
                // Access comes from the locally cached entitlement, checked against the current
                // time, and only when the commerce gate is on. With the gate off or no cache the
                // result is REQUIRE_VERIFICATION, which is neither allow case below.
                boolean gateEnabled = CommerceGate.isEnabled(purchaseActivity);
                EntitlementInfo entitlementInfo = null;
                if (gateEnabled) {
                    Context applicationContext = purchaseActivity.getApplicationContext();
                    MediaUtil.checkNotNullNamed(applicationContext, "getApplicationContext(...)");
                    VerifiedEntitlement cachedEntitlement = new CommerceRepository(applicationContext).getCachedEntitlement(currentTimeMillis);
                    if (cachedEntitlement != null) {
                        entitlementInfo = cachedEntitlement.info;
                    }
                }
                AccessResult resolveAccessState = !gateEnabled ? AccessResult.REQUIRE_VERIFICATION : entitlementInfo != null ? MediaHelper.resolveAccessState(entitlementInfo, currentTimeMillis) : AccessResult.REQUIRE_VERIFICATION;
                VerifiedEntitlement success = (VerifiedEntitlement) this.third;
                // The entitlement passed in third may be null; it drives the shown state and the
                // non-allowed status texts, while the access decision above uses the cached one.
                purchaseActivity.applyEntitlementState(success != null ? success.info.state : null);
                // An uninitialized config wins over any access result and disables the actions;
                // otherwise ALLOW or ALLOW_GRACE_PERIOD shows the active status and starts the
                // receiver service.
                if (!purchaseActivity.initialized) {
                    purchaseActivity.setStatusText(R.string.receiver_runtime_access_suspended);
                    purchaseActivity.setActionsEnabled(false);
                    break;
                } else if (resolveAccessState == AccessResult.ALLOW || resolveAccessState == AccessResult.ALLOW_GRACE_PERIOD) {
                    purchaseActivity.setStatusText(R.string.purchase_status_active);
                    ExecutorService executorService = ReceiverService.backgroundExecutor;
                    ReceiverService.start(purchaseActivity, new CallbackFunction(5, purchaseActivity));
                    break;
                } else {
                    VerifiedEntitlement success2 = (VerifiedEntitlement) this.third;
                    // EXPIRED shows trial expired; TRIAL_AVAILABLE shows trial ready only when no
                    // trial invitation is configured; anything else, a null entitlement included,
                    // shows ready.
                    if ((success2 != null ? success2.info.state : null) == EntitlementState.EXPIRED) {
                        purchaseActivity.setStatusText(R.string.purchase_status_trial_expired);
                    } else {
                        VerifiedEntitlement success3 = (VerifiedEntitlement) this.third;
                        if ((success3 != null ? success3.info.state : null) == EntitlementState.TRIAL_AVAILABLE && !purchaseActivity.trialInvitationConfigured) {
                            purchaseActivity.setStatusText(R.string.purchase_status_trial_ready);
                            break;
                        } else {
                            purchaseActivity.setStatusText(R.string.purchase_status_ready);
                            break;
                        }
                    }
                }
                break;
            case 12:
                PurchaseActivity purchaseActivity2 = (PurchaseActivity) this.first;
                String recoveryCode = (String) this.second;
                Set<String> set2 = PurchaseActivity.trialInvitationErrorCodes;
                Object restoreResult;
                try {
                    CommerceRepository commerceRepository = purchaseActivity2.repository;
                    // A missing repository throws through the helper and is caught below like any
                    // other failure.
                    if (commerceRepository == null) {
                        MediaUtil.throwUninitialized("repository");
                        throw null;
                    }
                    // Each attempt sends a new random UUID along with the recovery code.
                    String uuid = UUID.randomUUID().toString();
                    MediaUtil.checkNotNullNamed(uuid, "toString(...)");
                    restoreResult = (VerifiedEntitlement) commerceRepository.withInstallation(new LicenseRestoreRequest(commerceRepository, recoveryCode, uuid));
                } catch (Throwable th) {
                    // Any throwable becomes a Failure, so the result always reaches the follow-up
                    // step.
                    restoreResult = new Failure(th);
                }
                // Hands the result, the activity and the callback to code 13 on the activity's
                // handler, so the screen updates run on that handler's thread.
                purchaseActivity2.handler.post(new ActionRunnable(restoreResult, purchaseActivity2, (Function1) this.third, 13));
                break;
            case 13:
                Set<String> set3 = PurchaseActivity.trialInvitationErrorCodes;
                Throwable asThrowable = ResultUtil.asThrowable(this.first);
                PurchaseActivity purchaseActivity3 = (PurchaseActivity) this.second;
                Function1 transform = (Function1) this.third;
                // A null throwable means the first slot holds the restored entitlement.
                if (asThrowable == null) {
                    VerifiedEntitlement success4 = (VerifiedEntitlement) this.first;
                    // On success, the completion path runs before the callback receives
                    // RecoverySuccess.
                    purchaseActivity3.onPaymentCompleted();
                    transform.invoke(RecoverySuccess.INSTANCE);
                    break;
                } else {
                    purchaseActivity3.showError(asThrowable);
                    // Only an ApiException carries a code; any other failure keeps
                    // CONNECTION_ERROR.
                    ApiException apiException = (ApiException) (!(asThrowable instanceof ApiException) ? null : asThrowable);
                    String errorCode = apiException != null ? apiException.code : null;
                    RecoveryError recoveryError = RecoveryError.CONNECTION_ERROR;
                    if (errorCode != null) {
                        // Both transfer limit and transfer cooldown map to TRANSFER_LIMITED, and
                        // any unlisted code falls back to CONNECTION_ERROR.
                        recoveryError = errorCode.equals("RECOVERY_CODE_NOT_FOUND") ? RecoveryError.CODE_NOT_FOUND_OR_REVOKED : errorCode.equals("RECOVERY_RATE_LIMITED") ? RecoveryError.RATE_LIMITED : errorCode.equals("RECOVERY_TRANSFER_LIMIT") ? RecoveryError.TRANSFER_LIMITED : errorCode.equals("RECOVERY_TRANSFER_COOLDOWN") ? RecoveryError.TRANSFER_LIMITED : errorCode.equals("INVALID_RECOVERY_CODE") ? RecoveryError.INVALID_FORMAT : errorCode.equals("LICENSE_DEVICE_LIMIT") ? RecoveryError.DEVICE_LIMIT : RecoveryError.CONNECTION_ERROR;
                    }
                    // The callback receives the activity's message for that error, after the error
                    // has already been shown.
                    transform.invoke(new RecoveryFailure(PurchaseActivity.messageForRecoveryError(recoveryError)));
                    break;
                }
            case 14:
                RaopPlayback playback = (RaopPlayback) this.first;
                AudioPacket audioPacket = (AudioPacket) this.second;
                AnnounceParams announceParams = (AnnounceParams) this.third;
                // pendingCount holds the last accepted sequence number; when it is null, the next
                // packet is accepted whatever its number.
                Integer lastSequence = playback.pendingCount;
                int sequence = audioPacket.sequence;
                if (lastSequence != null) {
                    // Only accept packets ahead of the last one, allowing for 16-bit wraparound
                    int delta = (sequence - lastSequence.intValue()) & 65535;
                    // delta must lie between 1 and 32767. For example, last 65535 and sequence 0
                    // give delta 1 and pass, while an equal number gives 0 and a number one behind
                    // gives 65535, so both are dropped.
                    if (!(1 <= delta && delta < 32768)) {
                        return;
                    }
                }
                // The sequence advances before decryption, so a packet that later fails still
                // counts as seen and a repeat of it is dropped.
                playback.pendingCount = Integer.valueOf(sequence);
                Object payload;
                try {
                    // Decrypts with the AES key and IV from the announce parameters; a throw
                    // becomes a Failure, which is logged rather than propagated.
                    payload = AnnounceParams.decryptPayload(audioPacket.payload, announceParams.aesKey, announceParams.aesIv);
                } catch (Throwable decryptFailure) {
                    payload = new Failure(decryptFailure);
                }
                Throwable decryptError = ResultUtil.asThrowable(payload);
                if (decryptError == null) {
                    byte[] decrypted = (byte[]) payload;
                    // Codec id 8 goes through the playback's own frame decoder, whose failures are
                    // only logged; every other id goes to the native ALAC decoder.
                    if (announceParams.codecId == 8) {
                        Object decodeResult;
                        try {
                            playback.decodeFrame(audioPacket, decrypted, announceParams);
                            decodeResult = UnitValue.INSTANCE;
                        } catch (Throwable decodeFailure) {
                            decodeResult = new Failure(decodeFailure);
                        }
                        Throwable decodeError = ResultUtil.asThrowable(decodeResult);
                        if (decodeError != null) {
                            AppLogger.warnWithCause("RaopPlayback", "RAOP AAC-ELD decode failed", decodeError);
                            break;
                        }
                    } else {
                        Object decodedResult;
                        try {
                            decodedResult = GplNativeBridge.nativeDecodeAlacFrame(decrypted, announceParams.alacConfig, announceParams.frameLength, announceParams.sampleSize);
                        } catch (Throwable alacFailure) {
                            decodedResult = new Failure(alacFailure);
                        }
                        // A failed or empty native result writes nothing to the track and is
                        // counted instead.
                        byte[] pcm = (byte[]) (decodedResult instanceof Failure ? null : decodedResult);
                        if (pcm != null && pcm.length != 0) {
                            playback.writePcm(pcm, announceParams, null, sequence);
                            break;
                        } else {
                            long rejected = playback.rejectedCount + 1;
                            playback.rejectedCount = rejected;
                            // Logs the first five rejections and then every 256th, for example
                            // counts 1 to 5, then 256 and 512, so a steady run of bad frames adds
                            // few lines.
                            if (rejected <= 5 || rejected % 256 == 0) {
                                AppLogger.warn("RaopPlayback", Strings.buildIntPairs("RAOP ALAC decode rejected seq=", sequence, " bytes=", decrypted.length, " count=").append(rejected).toString());
                                break;
                            }
                        }
                    }
                } else {
                    AppLogger.warnWithCause("RaopPlayback", "RAOP payload decrypt failed", decryptError);
                    break;
                }
                break;
            case 15:
                RaopPlayback raopPlayback = (RaopPlayback) this.first;
                // Clears sequence tracking, timing and the shared sync state, so the next packet
                // is accepted whatever its number.
                raopPlayback.pendingCount = null;
                raopPlayback.timing.element = null;
                CastNetUtils.INSTANCE.resetSyncState();
                AnnounceParams previousParams = (AnnounceParams) this.second;
                // If earlier parameters exist and their codec id, channel count, sample size and
                // frame length all match the new ones, the decoder and audio track are kept; a
                // null previous set or any difference releases both.
                if (previousParams != null) {
                    AnnounceParams currentParams = (AnnounceParams) this.third;
                    int codecId = currentParams.codecId;
                    if (previousParams.codecId == codecId && previousParams.channelCount == currentParams.channelCount && previousParams.sampleSize == currentParams.sampleSize && previousParams.frameLength == currentParams.frameLength) {
                        return;
                    }
                }
                raopPlayback.releaseDecoder();
                raopPlayback.releaseAudioTrack();
                break;
            case 16:
                AccessState consentState = (AccessState) this.first;
                Context context2 = (Context) this.second;
                Function1 transform2 = (Function1) this.third;
                try {
                    AccessState startedState = AccessState.STARTED;
                    // A STARTED state counts only if the service actually starts; in that case the
                    // callback gets STARTED and the stop path below is skipped.
                    if (consentState == startedState) {
                        ExecutorService executorService2 = ReceiverService.backgroundExecutor;
                        MediaUtil.checkNotNullValue(context2);
                        if (ReceiverService.startService(context2)) {
                            transform2.invoke(consentState);
                            break;
                        }
                    }
                    ExecutorService executorService3 = ReceiverService.backgroundExecutor;
                    boolean disableReceiver;
                    // Ordinals 1 to 3 also switch the stored receiver setting off, and the other
                    // listed ordinals leave it alone. An ordinal above 9 throws, though the
                    // finally block still runs.
                    switch (consentState.ordinal()) {
                        case 0:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            disableReceiver = false;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            disableReceiver = true;
                            break;
                        default:
                            throw new UnhandledStateException();
                    }
                    if (disableReceiver) {
                        MediaUtil.checkNotNullValue(context2);
                        context2.getSharedPreferences("ralsatro_settings", 0).edit().putBoolean("receiver_enabled", false).apply();
                    }
                    CopyOnWriteArraySet copyOnWriteArraySet = CastState.listeners;
                    // Reports the cast state as stopped, with an empty set and a reason derived
                    // from the consent state.
                    CastState.update(CastStatus.STOPPED, EmptySets.INSTANCE, FontCacheUtil.resolveReason(consentState));
                    // A STARTED state that reaches this point means the service did not start, so
                    // the callback sees SERVER_ERROR instead.
                    transform2.invoke(consentState == startedState ? AccessState.SERVER_ERROR : consentState);
                } finally {
                    // Clears the initialized flag on every path, the successful start included.
                    ReceiverService.initialized.set(false);
                }
                break;
            case 17:
                Function0 task2 = (Function0) this.first;
                UpdateActivity updateActivity = (UpdateActivity) this.second;
                Function0 nextTask = (Function0) this.third;
                int defaultValue = UpdateActivity.DEFAULT_VALUE;
                try {
                    try {
                        // An Exception from the task is logged and posted to the activity as a
                        // failure result; a Throwable that is not an Exception passes through.
                        task2.invoke();
                    } catch (Exception e) {
                        AppLogger.warnWithCause("UpdateActivity", "Update operation failed", e);
                        updateActivity.postResult(new MultiTask(updateActivity, e, 10));
                    }
                } finally {
                    // Even after a failure, the running flag is cleared and the next task is
                    // posted, after any failure result.
                    updateActivity.checkRunning.set(false);
                    updateActivity.postResult(new MultiTask(updateActivity, nextTask, 9));
                }
                break;
        }
    }
}
