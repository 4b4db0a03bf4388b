/*
 * A single Runnable that performs one of several unrelated jobs, picked by the action code, and
 * casts target to the type that job expects. The jobs cover access checks and renewal, rejecting
 * an approval, a rate-limited LAN ICE responder loop, and resetting legal acceptance before
 * restarting the receiver service. Others resize the mirror surface, invalidate a player view,
 * notify an access listener or reload settings. Action codes without a case do nothing, and a
 * target of the wrong type fails with ClassCastException.
 */
package app.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;

import androidx.media3.ui.PlayerView;

import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.ScreenMirrorActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;


public final class TaskRunner2 implements Runnable {
    public final int action;
    public final Object target;

    /**
     * action selects the branch in run, and target must be of the type that branch casts to.
     */
    public TaskRunner2(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    private final void renewRuntimeAccess() {
        ReceiverService receiverService = (ReceiverService) this.target;
        AccessState accessState = ReceiverAccessChecker.checkAccess(receiverService.getApplicationContext());
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LicenseInfo licenseInfo;
        // The lease is resolved while holding legalLock, and only the first element of the
        // returned pair is used.
        synchronized (CastNetUtils.legalLock) {
            kotlin.Pair grantEntry = CastNetUtils.resolveLeaseTime(currentTimeMillis, elapsedRealtime);
            if (grantEntry != null) {
                licenseInfo = (LicenseInfo) grantEntry.getFirst();
            } else {
                licenseInfo = null;
            }
        }
        // A renewal is recorded only for STARTED with a license. Network or server errors record a
        // deferral. Any other state records nothing but is still posted below.
        if (accessState == AccessState.STARTED && licenseInfo != null) {
            receiverService.leaseTracker.record(currentTimeMillis, licenseInfo);
            AppLogger.info("ReceiverService", "Signed runtime access renewed");
        } else if (accessState == AccessState.NETWORK_UNAVAILABLE || accessState == AccessState.SERVER_ERROR) {
            receiverService.leaseTracker.recordDeferral(currentTimeMillis);
            AppLogger.warn("ReceiverService", "Runtime access renewal deferred: " + accessState);
        }
        // stopRequested is cleared whatever the outcome.
        receiverService.stopRequested.set(false);
        // After the service is destroyed, the result is not posted to the main thread.
        if (!receiverService.destroyed) {
            receiverService.mainHandler.post(new DispatchTask2(accessState, receiverService, 16));
        }
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 2:
                ((AccessCheck) this.target).perform();
                return;
            case 3: {
                Queue queue = (Queue) this.target;
                AccessCheck accessCheck = (AccessCheck) queue.task;
                Object result;
                try {
                    // Any exception from the check is turned into a Failure and reported as
                    // SERVER_ERROR, not propagated.
                    result = accessCheck.perform();
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                AccessState accessState = AccessState.SERVER_ERROR;
                Object state = result instanceof Failure ? accessState : result;
                ((AtomicBoolean) queue.inFlight).set(false);
                ((ActivityActions) queue.callback).invoke((AccessState) state);
                return;
            }
            case 4:
                ApprovalStore.INSTANCE.reject((String) this.target);
                return;
            case 18: {
                LanIceHelper lanIceHelper = (LanIceHelper) this.target;
                DatagramSocket socket = lanIceHelper.socket;
                // Datagrams longer than 1024 bytes are truncated to this buffer.
                byte[] buffer = new byte[1024];
                long windowStart = System.nanoTime();
                int responsesInWindow = 0;
                // Loops until running turns false or the socket throws a SocketException.
                while (true) {
                    AtomicBoolean running = lanIceHelper.running;
                    if (!running.get()) {
                        return;
                    }
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, 1024);
                        socket.receive(packet);
                        long now = System.nanoTime();
                        // Answer at most 32 requests per second
                        if (now - windowStart >= 1000000000L) {
                            windowStart = now;
                            responsesInWindow = 0;
                        }
                        // Example: of 40 requests arriving within one second, the first 32 that
                        // get a response are answered, and the rest are dropped until the window
                        // resets.
                        if (responsesInWindow < 32) {
                            byte[] data = packet.getData();
                            int length = packet.getLength();
                            InetAddress address = packet.getAddress();
                            // A null response means nothing is sent and nothing is counted toward
                            // the limit.
                            byte[] response = ProtocolUtils.createIceResponse(data, length, address, packet.getPort());
                            if (response != null) {
                                socket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
                                InetAddress peerAddress = packet.getAddress();
                                // The peer is recorded as a candidate only after a response has
                                // been sent to it.
                                lanIceHelper.addCandidate(peerAddress, packet.getPort(), now);
                                responsesInWindow++;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // No request yet, poll again
                    } catch (SocketException e) {
                        return;
                    } catch (Throwable e) {
                        // Other errors are logged only while the loop is still meant to run, and
                        // then receiving continues.
                        if (running.get()) {
                            AppLogger.error("BrowserCast", "LAN ICE response failed", e);
                        }
                    }
                }
            }
            case 19: {
                LegalConsentActivity legalConsentActivity = (LegalConsentActivity) this.target;
                Object result;
                try {
                    // Acceptance is cleared before the service starts, and the outcome, UnitValue
                    // or Failure, is handed to the UI thread.
                    CastNetUtils.clearLegalAcceptance(legalConsentActivity.getApplicationContext());
                    ReceiverService.start(legalConsentActivity.getApplicationContext());
                    result = UnitValue.INSTANCE;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                legalConsentActivity.runOnUiThread(new AcceptLoop(legalConsentActivity, result, 22));
                return;
            }
            case 20: {
                CodecConfig codecConfig = (CodecConfig) this.target;
                ScreenMirrorActivity screenMirrorActivity = (ScreenMirrorActivity) MirrorPlayback.surfaceRef.get();
                // If no mirror activity is registered, the size update is ignored.
                if (screenMirrorActivity != null) {
                    Integer num = codecConfig.width;
                    Integer num2 = codecConfig.height;
                    // Missing or non-positive dimensions are stored as null.
                    screenMirrorActivity.videoWidth = (num == null || num.intValue() <= 0) ? null : num;
                    screenMirrorActivity.videoHeight = (num2 != null && num2.intValue() > 0) ? num2 : null;
                    screenMirrorActivity.updateSurfaceSize();
                    return;
                }
                return;
            }
            case 24:
                ((PlayerView) this.target).invalidate();
                return;
            case 25:
                renewRuntimeAccess();
                return;
            case 26:
                ((AccessStateListener) this.target).onAccessState(AccessState.STARTED);
                return;
            case 28: {
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                // A finishing or destroyed activity is left untouched, so its views are never
                // refreshed after teardown.
                if (!settingsActivity.isFinishing() && !settingsActivity.isDestroyed()) {
                    PreferencesStore repository = settingsActivity.repository;
                    settingsActivity.settings = repository.loadSettings();
                    settingsActivity.refreshViews();
                }
                return;
            }
        }
    }
}
