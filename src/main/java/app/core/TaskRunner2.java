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

import org.webrtc.EglBase;
import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;
import org.webrtc.EglRenderer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoFrame;

/**
 * Single Runnable that runs one of many small jobs, picked by `action`. `target` must have the
 * type that action casts it to, or run() throws ClassCastException.
 */
public final class TaskRunner2 implements Runnable {
    public final int action;
    public final Object target;

    public TaskRunner2(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    /**
     * Does nothing once the meter reference has been cleared. All meter state is read and written
     * under the meter's own lock.
     */
    private final void onNetworkTypeChanged() {
        NetworkTypeCallback callback = (NetworkTypeCallback) this.target;
        BandwidthMeterRef meterRef = (BandwidthMeterRef) callback.listenerRef.get();
        if (meterRef != null) {
            int networkType = callback.observer.getNetworkType();
            BandwidthEstimator meter = meterRef.meter;
            synchronized (meter) {
                int previousType = meter.networkType;
                // Acts only on the first reported type, or on every change when
                // resetOnNetworkTypeChange is set.
                if (previousType == 0 || meter.resetOnNetworkTypeChange) {
                    // An unchanged type still gets through while the country is unknown.
                    if (previousType != networkType || meter.countryCode == null) {
                        // The new type is stored first, so types 0, 1 and 8 are recorded but leave
                        // the estimate and the sample window untouched.
                        meter.networkType = networkType;
                        if (networkType == 1 || networkType == 0 || networkType == 8) {
                            return;
                        }
                        if (meter.countryCode == null) {
                            // Prefer the network's country, fall back to the device locale
                            Context context = meter.context;
                            String country;
                            TelephonyManager telephonyManager;
                            String networkCountryIso;
                            if (context != null
                                    && (telephonyManager = (TelephonyManager) context.getSystemService("phone")) != null
                                    && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                country = CommonUtils.toUpperInvariant(networkCountryIso);
                            } else {
                                country = CommonUtils.toUpperInvariant(Locale.getDefault().getCountry());
                            }
                            meter.countryCode = country;
                        }
                        // The estimate is set before notifying, so the listener receives the new
                        // type's initial estimate with the bytes of the interrupted sample.
                        meter.bitrateEstimate = meter.initialBitrateEstimate(networkType);
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Reports 0 ms when no stream is active. With one stream whose sample
                        // began 1500 ms ago, it reports 1500.
                        int sampleElapsedMs = meter.streamCount > 0 ? (int) (elapsedRealtime - meter.sampleStartTimeMs) : 0;
                        long sampleBytes = meter.sampleBytesTransferred;
                        meter.notifyBandwidthSample(sampleBytes, sampleElapsedMs, meter.bitrateEstimate);
                        // Restart sampling from now. Pre-change samples are dropped so they never
                        // mix with ones measured on the new network.
                        meter.sampleStartTimeMs = elapsedRealtime;
                        meter.sampleBytesTransferred = 0L;
                        meter.totalBytesTransferred = 0L;
                        meter.totalElapsedTimeMs = 0L;
                        BitrateSampleWindow sampleWindow = meter.sampleWindow;
                        sampleWindow.samples.clear();
                        sampleWindow.sortOrder = -1;
                        sampleWindow.nextSampleIndex = 0;
                        sampleWindow.totalWeight = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs the access check off the main handler, then posts its outcome back there. Only STARTED
     * with a matching grant counts as a renewal. Network and server errors are deferred. Any other
     * state records nothing.
     */
    private final void renewRuntimeAccess() {
        ReceiverService receiverService = (ReceiverService) this.target;
        AccessState accessState = ReceiverAccessChecker.checkAccess(receiverService.getApplicationContext());
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LicenseInfo licenseInfo;
        // The grant is looked up under grantLock using both the wall clock and the
        // elapsed-realtime clock.
        synchronized (CastNetUtils.grantLock) {
            GrantEntry grantEntry = CastNetUtils.findGrant(currentTimeMillis, elapsedRealtime);
            if (grantEntry != null) {
                licenseInfo = (LicenseInfo) grantEntry.license;
            } else {
                licenseInfo = null;
            }
        }
        if (accessState == AccessState.STARTED && licenseInfo != null) {
            receiverService.accessTracker.recordRenewal(currentTimeMillis, licenseInfo);
            AppLogger.info("ReceiverService", "Signed runtime access renewed");
        } else if (accessState == AccessState.NETWORK_UNAVAILABLE || accessState == AccessState.SERVER_ERROR) {
            receiverService.accessTracker.recordDeferral(currentTimeMillis);
            AppLogger.warn("ReceiverService", "Runtime access renewal deferred: " + accessState);
        }
        // Cleared before posting, so the posted handler can start another renewal. Nothing is
        // posted once the service is destroyed.
        receiverService.renewalInProgress.set(false);
        if (!receiverService.destroyed) {
            receiverService.mainHandler.post(new HandlerTask(accessState, receiverService, 16));
        }
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                CountdownTask countdownTask = (CountdownTask) this.target;
                Object lock = countdownTask.lock;
                synchronized (lock) {
                    // Ticks after the task is done are ignored. Reaching exactly zero completes
                    // it. Going below zero means one tick too many and fails it.
                    if (!countdownTask.done) {
                        long remaining = countdownTask.remaining - 1;
                        countdownTask.remaining = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                countdownTask.fail(new IllegalStateException());
                            } else {
                                countdownTask.complete();
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                NoisyAudioCallback noisyAudioCallback = (NoisyAudioCallback) this.target;
                // Only acts while the manager is still registered.
                if (((NoisyAudioManager) noisyAudioCallback.manager).registered) {
                    ((ComponentHolder) noisyAudioCallback.listener).player.updatePlayWhenReady(3, false);
                    return;
                }
                return;
            }
            case 2:
                ((AccessCheck) this.target).perform();
                return;
            case 3: {
                Queue queue = (Queue) this.target;
                AccessCheck accessCheck = (AccessCheck) queue.task;
                Object result;
                try {
                    // Any throwable from the check is reported as SERVER_ERROR rather than
                    // escaping.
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
                ApprovalStore.shared.store((String) this.target);
                return;
            case 5: {
                Dispatcher2 dispatcher2 = (Dispatcher2) this.target;
                EventTime eventTime = dispatcher2.currentEventTime();
                // The event is sent before the listeners are released, so they still receive it.
                dispatcher2.sendEvent(eventTime, 1028, new MediaItemSerializerPlugin(eventTime, 1));
                dispatcher2.listeners.release();
                return;
            }
            case 6: {
                PlaybackMonitor playbackMonitor = (PlaybackMonitor) this.target;
                // Threshold is 300000 (3000 * 100). The counter restarts from zero after each
                // request.
                if (playbackMonitor.elapsedSinceRefresh >= 3000 * 100) {
                    ((PlaybackSession) playbackMonitor.stateHolder.session).refreshPending = true;
                    playbackMonitor.elapsedSinceRefresh = 0L;
                }
                return;
            }
            case 7: {
                SessionHandle sessionHandle = (SessionHandle) this.target;
                // Closing runs once. The observer hears about it before the handle leaves the
                // registry.
                if (!sessionHandle.closed) {
                    CloseObserver closeObserver = sessionHandle.observer;
                    if (closeObserver != null) {
                        closeObserver.onClosed(sessionHandle.key);
                    }
                    sessionHandle.registry.openHandles.remove(sessionHandle);
                    sessionHandle.closed = true;
                    return;
                }
                return;
            }
            case 8:
                ((ResultSink) this.target).deliver(null);
                return;
            case 9:
                ((ActivationSwitch) this.target).setEnabled(false);
                return;
            case 10:
                ((ScheduledJob) this.target).timer.cancel();
                return;
            case 11:
                EglBase10Impl.EglConnection.b((EglBase10Impl.EglConnection) this.target);
                return;
            case 12:
                EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection) this.target);
                return;
            case 13:
                EglRenderer.h((EglRenderer) this.target);
                return;
            case 14:
                ((EglBase.EglConnection) this.target).release();
                return;
            case 15: {
                Player player = (Player) this.target;
                Integer audioSessionId = Preconditions.getAudioManager(player.context).generateAudioSessionId();
                AudioSessionNotifier notifier = player.audioSessionNotifier;
                notifier.audioSessionId = audioSessionId;
                AudioSessionTask audioSessionTask = new AudioSessionTask(notifier, audioSessionId, 0);
                ThreadHandler threadHandler = (ThreadHandler) notifier.handler;
                // The id is stored on the notifier either way, but it is only posted while the
                // handler's thread is alive.
                if (true == threadHandler.handler.getLooper().getThread().isAlive()) {
                    threadHandler.post(audioSessionTask);
                    return;
                }
                return;
            }
            case 16:
                ((MediaItemBuilder) this.target).rebuild();
                return;
            case 17:
                ((VideoFrame.I420Buffer) this.target).release();
                return;
            case 18: {
                LanIceHelper lanIceHelper = (LanIceHelper) this.target;
                DatagramSocket socket = lanIceHelper.socket;
                // One 1024-byte buffer is reused for every request. A response is built before the
                // next receive overwrites it.
                byte[] buffer = new byte[1024];
                long windowStart = System.nanoTime();
                int responsesInWindow = 0;
                // Runs until `running` is cleared or the socket throws SocketException, for
                // example when it is closed. Timeouts only serve to recheck the flag.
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
                        // Fixed one-second window: the 33rd answerable request within a second is
                        // read and dropped. Requests that produce no response do not use up the
                        // budget.
                        if (responsesInWindow < 32) {
                            byte[] data = packet.getData();
                            int length = packet.getLength();
                            InetAddress address = packet.getAddress();
                            byte[] response = CommonUtils.createIceResponse(data, length, address, packet.getPort());
                            if (response != null) {
                                socket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
                                InetAddress peerAddress = packet.getAddress();
                                lanIceHelper.rememberPeer(peerAddress, packet.getPort(), now);
                                responsesInWindow++;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // No request yet, poll again
                    } catch (SocketException e) {
                        return;
                    } catch (Throwable e) {
                        // Errors are logged only while running, so failures during shutdown stay
                        // silent.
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
                    // Consent and receiver start run off the UI thread. Success or failure is
                    // handed back on the UI thread.
                    CastNetUtils.applyConsent(legalConsentActivity.getApplicationContext());
                    ReceiverLauncher.start(legalConsentActivity.getApplicationContext());
                    result = UnitValue.INSTANCE;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                legalConsentActivity.runOnUiThread(new UiResultTask(legalConsentActivity, result, 22));
                return;
            }
            case 20: {
                CodecConfig codecConfig = (CodecConfig) this.target;
                ScreenMirrorActivity screenMirrorActivity = (ScreenMirrorActivity) MirrorPlayer.surfaceRef.get();
                if (screenMirrorActivity != null) {
                    Integer num = codecConfig.width;
                    Integer num2 = codecConfig.height;
                    // Null or non-positive dimensions are stored as null.
                    screenMirrorActivity.videoWidth = (num == null || num.intValue() <= 0) ? null : num;
                    screenMirrorActivity.videoHeight = (num2 != null && num2.intValue() > 0) ? num2 : null;
                    screenMirrorActivity.updateSurfaceSize();
                    return;
                }
                return;
            }
            case 21:
                onNetworkTypeChanged();
                return;
            case 22:
                ((UsageCounter) this.target).pendingCount--;
                return;
            case 23:
                ((RenderLoop) this.target).step();
                return;
            case 24:
                ((PlayerView) this.target).invalidate();
                return;
            case 25:
                renewRuntimeAccess();
                return;
            case 26:
                ((AccessStateListener) this.target).onAccessState(AccessState.STARTED);
                return;
            case 27:
                ScreenCapturerAndroid.a((ScreenCapturerAndroid) this.target);
                return;
            case 28: {
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                // Skips activities that are finishing or destroyed, so settings are never shown on
                // a dead screen.
                if (!settingsActivity.isFinishing() && !settingsActivity.isDestroyed()) {
                    PreferencesStore repository = settingsActivity.repository;
                    settingsActivity.settings = repository.loadSettings();
                    settingsActivity.showSettings();
                }
                return;
            }
            default: {
                VideoSurfaceHolder surfaceHolder = (VideoSurfaceHolder) this.target;
                Surface surface = surfaceHolder.surface;
                if (surface != null) {
                    // Players are detached before the surface is released, so none keeps rendering
                    // into a released surface.
                    for (ComponentHolder componentHolder : (CopyOnWriteArrayList<ComponentHolder>) surfaceHolder.listeners) {
                        componentHolder.player.setVideoSurface(null);
                    }
                }
                SurfaceTexture surfaceTexture = surfaceHolder.surfaceTexture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                // Nulling both fields makes a second run a no-op.
                surfaceHolder.surfaceTexture = null;
                surfaceHolder.surface = null;
                return;
            }
        }
    }
}
