/*
 * One Function1 that dispatches on kind to a different callback, each working on the captured
 * target object. The branches copy a playback status with a new volume or player state, react to
 * access outcomes by finishing a boot broadcast or opening purchase, update and consent screens,
 * compare display modes, and answer one RTSP request. Others map a cast protocol to its label,
 * fetch the update manifest, or format a key/value pair as JSON. Each kind must be paired with the
 * target and argument types its branch casts to, or a ClassCastException follows. Any throwable,
 * checked ones included, escapes unwrapped through sneakyThrow.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.service.BootReceiver;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;
import com.ralsatro.receiver.ui.TroubleshootActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallbackFunction implements Function1 {
    /**
     * Picks the branch in invoke; target is the captured object that branch casts to its own type.
     */
    public final int kind;
    public final Object target;

    public CallbackFunction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            // STARTED is the success outcome that kinds 2 and 8 compare against.
            AccessState accessState = AccessState.STARTED;
            Unit unit = Unit.INSTANCE;
            Object captured = this.target;
            switch (this.kind) {
                case 0: {
                    // The status argument is only null-checked; the branch just runs the captured
                    // task.
                    MediaUtil.checkParameterNotNull((PlaybackStatus) obj, "<unused var>");
                    ((ActionTask) captured).invoke();
                    return unit;
                }
                case 1: {
                    PlaybackStatus playbackStatus = (PlaybackStatus) obj;
                    MediaUtil.checkParameterNotNull(playbackStatus, "it");
                    // The new status matches the old one except for volume, which is read from the
                    // controller at call time.
                    return playbackStatus.copy(playbackStatus.state, playbackStatus.trackUri, playbackStatus.metadata, playbackStatus.title, playbackStatus.artist, playbackStatus.position, playbackStatus.duration, ((PlaybackController) captured).getVolume(), playbackStatus.muted);
                }
                case 2: {
                    AccessState accessState2 = (AccessState) obj;
                    MediaUtil.checkParameterNotNull(accessState2, "outcome");
                    // Only STARTED counts as success; any other outcome is logged with its value.
                    // Either way the pending broadcast result is finished, which ends the
                    // receiver's async work.
                    if (accessState2 == accessState) {
                        AppLogger.info("BootReceiver", "Restarted entitled receiver after boot");
                    } else {
                        AppLogger.warn("BootReceiver", "Receiver start denied after online authorization: " + accessState2);
                    }
                    ((BroadcastReceiver.PendingResult) captured).finish();
                    return unit;
                }
                case 3: {
                    PlaybackStatus playbackStatus2 = (PlaybackStatus) obj;
                    Set hdrColorTransfers = MediaPlaybackActivity.HDR_COLOR_TRANSFERS;
                    MediaUtil.checkParameterNotNull(playbackStatus2, "it");
                    // The copy keeps every field except state, which is replaced by the captured
                    // PlayerState.
                    return playbackStatus2.copy((PlayerState) captured, playbackStatus2.trackUri, playbackStatus2.metadata, playbackStatus2.title, playbackStatus2.artist, playbackStatus2.position, playbackStatus2.duration, playbackStatus2.volume, playbackStatus2.muted);
                }
                case 4: {
                    DisplayModeInfo candidate = (DisplayModeInfo) obj;
                    MediaUtil.checkParameterNotNull(candidate, "candidate");
                    DisplayModeInfo current = (DisplayModeInfo) captured;
                    int currentId = current.modeId;
                    boolean better = false;
                    // Another mode with the same resolution only counts when its refresh rate is clearly higher.
                    if (candidate.modeId != currentId && candidate.width == current.width && candidate.height == current.height) {
                        // Example: current mode 1920x1080 at 60 Hz gives a threshold of 60.75. A
                        // 1920x1080 candidate at 60.5 is rejected and one at 120 accepted. The
                        // same modeId or a different size always gives false.
                        float threshold = current.refreshRate + 0.75F;
                        float refreshRate = candidate.refreshRate;
                        if (refreshRate > threshold && !Float.isInfinite(refreshRate) && !Float.isNaN(refreshRate)) {
                            better = true;
                        }
                    }
                    return better;
                }
                case 5: {
                    AccessState accessState3 = (AccessState) obj;
                    Set trialInvitationErrorCodes = PurchaseActivity.trialInvitationErrorCodes;
                    MediaUtil.checkParameterNotNull(accessState3, "outcome");
                    PurchaseActivity purchaseActivity = (PurchaseActivity) captured;
                    // Branches on ordinal, so reordering AccessState's constants changes which
                    // status or screen each outcome yields. Ordinal 0 does nothing, and anything
                    // past 9 throws.
                    switch (accessState3.ordinal()) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3:
                            purchaseActivity.setStatusText(R.string.purchase_status_ready);
                            break;
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                            purchaseActivity.setStatusText(R.string.purchase_status_error);
                            break;
                        case 6:
                            purchaseActivity.startActivity(new Intent(purchaseActivity, UpdateActivity.class));
                            break;
                        case 9:
                            purchaseActivity.startActivity(new Intent(purchaseActivity, LegalConsentActivity.class));
                            break;
                        default:
                            throw new UnhandledStateException();
                    }
                    return unit;
                }
                case 6: {
                    RtspRequest rtspRequest = (RtspRequest) obj;
                    MediaUtil.checkParameterNotNull(rtspRequest, "request");
                    Object infoPaths = RequestRouter.infoPaths;
                    // Builds a throwaway router with a no-op event sink just for this request; it
                    // is closed on both the success and failure paths.
                    RequestRouter requestRouter = new RequestRouter((DeviceConfig) captured, event -> { }, null, null, null, new ValueSupplier(0), new ValueSupplier(11), new SenderIdentity(null));
                    RtspResponse rtspResponse;
                    try {
                        rtspResponse = requestRouter.handleRequest(rtspRequest);
                    } catch (Throwable e) {
                        // Rethrows the original error after closing the router in finally. A
                        // failure during close is attached as suppressed rather than replacing it.
                        try {
                            throw e;
                        } finally {
                            try {
                                requestRouter.close();
                            } catch (Throwable closeError) {
                                SharedUtils.addSuppressed(e, closeError);
                            }
                        }
                    }
                    // Normal path: close the router only after the response has been obtained.
                    requestRouter.close();
                    return rtspResponse;
                }
                case 7: {
                    ((RaopPlayback) captured).flush();
                    return unit;
                }
                case 8: {
                    AccessState accessState4 = (AccessState) obj;
                    int i2 = SettingsActivity.DEFAULT_FLAGS;
                    MediaUtil.checkParameterNotNull(accessState4, "outcome");
                    SettingsActivity settingsActivity = (SettingsActivity) captured;
                    // Outcomes that need a purchase open the purchase screen. Update and consent
                    // outcomes open their own screens, the consent screen with settings_mode set.
                    // Settings are then reloaded and views refreshed whatever the outcome.
                    if (accessState4 != accessState && ActivityHelpers.asList(new AccessState[]{AccessState.ENTITLEMENT_REQUIRED, AccessState.PURCHASE_PENDING, AccessState.TRIAL_AVAILABLE}).contains(accessState4)) {
                        settingsActivity.startActivity(new Intent(settingsActivity, PurchaseActivity.class));
                    } else if (accessState4 == AccessState.UPDATE_REQUIRED) {
                        settingsActivity.startActivity(new Intent(settingsActivity, UpdateActivity.class));
                    } else if (accessState4 == AccessState.LEGAL_CONSENT_REQUIRED) {
                        settingsActivity.startActivity(new Intent(settingsActivity, LegalConsentActivity.class).putExtra("settings_mode", true));
                    }
                    PreferencesStore preferencesStore = settingsActivity.repository;
                    // repository must be initialized before this callback runs. A null is reported
                    // through throwUninitialized, and throw null keeps control from continuing.
                    if (preferencesStore == null) {
                        MediaUtil.throwUninitialized("repository");
                        throw null;
                    }
                    settingsActivity.settings = preferencesStore.loadSettings();
                    settingsActivity.refreshViews();
                    return unit;
                }
                case 9: {
                    CastProtocol castProtocol = (CastProtocol) obj;
                    MediaUtil.checkParameterNotNull(castProtocol, "it");
                    Context context = (TroubleshootActivity) captured;
                    int labelRes;
                    // The label depends on CastProtocol's ordinal order; an ordinal beyond 6
                    // throws.
                    switch (castProtocol.ordinal()) {
                        case 0:
                            labelRes = R.string.protocol_airplay;
                            break;
                        case 1:
                            labelRes = R.string.protocol_raop;
                            break;
                        case 2:
                            labelRes = R.string.protocol_dlna;
                            break;
                        case 3:
                            labelRes = R.string.protocol_cast;
                            break;
                        case 4:
                            labelRes = R.string.protocol_miracast;
                            break;
                        case 5:
                            labelRes = R.string.protocol_windows;
                            break;
                        case 6:
                            labelRes = R.string.protocol_browser;
                            break;
                        default:
                            throw new UnhandledStateException();
                    }
                    String string = context.getString(labelRes);
                    MediaUtil.checkNotNullExpressionValue(string, "getString(...)");
                    return string;
                }
                case 10: {
                    InstallationCredentials authSession = (InstallationCredentials) obj;
                    // Fetches the update manifest with GET, signed with auth headers built from
                    // the session and the manifest URI, and returns the raw body.
                    SignedUpdateChecker signedUpdateChecker = (SignedUpdateChecker) captured;
                    CommerceHttpTransport client = signedUpdateChecker.credentials;
                    UpdateConfig updateConfig = signedUpdateChecker.config;
                    CommerceHttpResponse response = client.execute(new CommerceHttpRequest("GET", updateConfig.manifestUri(), signedUpdateChecker.authHeaders(authSession, updateConfig.manifestUri()), null));
                    int statusCode = response.statusCode;
                    // Only 2xx passes; for example, 304 or 404 throws UpdateHttpException carrying
                    // that code.
                    if (200 > statusCode || statusCode >= 300) {
                        throw new UpdateHttpException(statusCode);
                    }
                    return response.body;
                }
                default: {
                    // Formats a string pair as one JSON member, "key":"value", with both parts
                    // passed through ControlServer.escape.
                    ValuePair pair = (ValuePair) obj;
                    MediaUtil.checkParameterNotNull(pair, "<destruct>");
                    String str = (String) pair.first;
                    String str2 = (String) pair.second;
                    ControlServer controlServer = (ControlServer) captured;
                    return "\"" + ControlServer.escape(str) + "\":\"" + ControlServer.escape(str2) + "\"";
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
