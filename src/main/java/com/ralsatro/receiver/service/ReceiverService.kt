/*
 * Runs the receiver as an Android foreground service that starts the casting protocols (DLNA,
 * AirPlay with RAOP, Cast, Miracast and a Windows receiver) only after legal consent, a live
 * integrity session, a lease grant and a cached entitlement all pass. The companion functions
 * start it, stop it and ask it to reload through intents. onCreate and onStartCommand run the same
 * gates in order, then call startProtocols, which builds a fresh ProtocolCoordinator and records
 * in it every server it manages to start. The stop paths close that coordinator and publish
 * STOPPED to ReceiverStatusStore before calling stopSelf. scheduleRecheck keeps a single
 * recheckTask posted on the main-thread handler for as long as the lease has time left.
 */
package com.ralsatro.receiver.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.MediaCodecList
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.ralsatro.receiver.MainActivity
import com.ralsatro.receiver.R
import com.ralsatro.receiver.gpl.GplNativeBridge
import app.core.AccessResult
import app.core.AccessState
import app.core.DispatchTask2
import app.core.ActionHandler
import app.core.ActivityHolder
import app.core.AdmissionFunction
import app.core.AdmissionPolicy
import app.core.CallbackFunction
import app.core.DeviceConfig
import app.core.RtspControlServer
import app.core.SessionCache
import app.core.AppLog
import app.core.ApprovalStore
import app.core.AudioTrackHelper
import app.core.CastController
import app.core.CastDiscovery
import app.core.CastNetUtils
import app.core.CastProtocol
import app.core.CastStatus
import app.core.CastTlsServer
import app.core.CommerceGate
import app.core.CommerceRepository
import app.core.CommonUtils
import app.core.ConnectionFactory
import app.core.DeviceDescription
import app.core.DeviceFilter
import app.core.DeviceProfile
import app.core.DeviceRegistry
import app.core.DlnaHttpServer
import app.core.RuntimeIntegrity as IntegrityState
import app.core.LeaseTracker
import app.core.LegalConsentStore
import app.core.MediaHelper
import app.core.MediaType
import app.core.MiracastSink
import app.core.MirrorApprovalManager
import app.core.MirrorPlayback
import app.core.MirrorStream
import app.core.NamedThreadFactory
import app.core.NsdRegistrar
import app.core.PeerSelector
import app.core.PlaybackController
import app.core.PlaybackReadiness
import app.core.TimingServer
import app.core.PreferencesStore
import app.core.ProtocolCoordinator
import app.core.RaopEventHandler
import app.core.RaopPlayback
import app.core.RaopServer
import app.core.RaopServerRef
import app.core.ReceiverFeatures
import app.core.ReceiverPolicy
import app.core.CastingSettings as ReceiverSettings
import app.core.CastState as ReceiverStatusStore
import app.core.RecheckAction
import app.core.RecordLambda
import app.core.RequestHandler
import app.core.RuntimeAccess
import app.core.TaskRunner3
import app.core.SessionInfo
import app.core.SessionRegistry
import app.core.SsdpDiscovery
import app.core.StartDecision
import app.core.StopReasons
import app.core.SubscriptionState
import app.core.TaskDispatcher
import app.core.UpnpDevice
import app.core.ControlServer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ReceiverService : Service() {
    companion object {
        /**
         * Shared by every instance of the class and runs one task at a time. start uses it to
         * resolve access off the main thread.
         */
        @JvmField val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(10))
        @JvmField val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Set to true by the first start call. Every later call returns at once while it stays
         * true, and nothing in this class sets it back to false.
         */
        @JvmField val initialized = AtomicBoolean(false)

        /**
         * Resolves access off the main thread, then on the main thread starts the service when
         * access is STARTED and hands the outcome to callback. A start already in progress is not
         * repeated.
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, callback: (AccessState) -> Any? = {}) {
            // compareAndSet lets exactly one of several concurrent callers through, so two quick
            // taps cannot queue two access resolutions.
            if (!initialized.compareAndSet(false, true)) return
            // Wraps the typed callback as an untyped function. Each value it receives is cast to
            // AccessState, so passing any other type throws ClassCastException inside the callback
            // path.
            val outcome = object : (Any?) -> Any? {
                override fun invoke(value: Any?): Any? = callback(value as AccessState)
            }
            // Passes the application context, so the background task holds no reference to the
            // caller's activity.
            backgroundExecutor.execute(DispatchTask2(context.applicationContext, outcome, 17))
        }

        /**
         * Starts the foreground service; false when the platform refuses the start.
         */
        @JvmStatic
        fun startService(context: Context): Boolean = runCatching {
            // On API 26 and later the service is launched with startForegroundService, and
            // onCreate meets that contract by calling startForeground. runCatching turns a
            // platform refusal, such as a background-start restriction exception, into a false
            // result.
            val intent = Intent(context, ReceiverService::class.java)
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }.isSuccess

        /**
         * stopService leads to onDestroy when the service is running, and onDestroy does the full
         * teardown.
         */
        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, ReceiverService::class.java))
        }

        /**
         * Asks a running service to reload its protocols from the saved settings.
         */
        @JvmStatic
        fun restart(context: Context) {
            // The reload action is handled by the RELOAD_RECEIVER branch of onStartCommand. A
            // refused start is only logged, by exception class name, so callers get no signal of
            // failure.
            runCatching {
                context.startService(
                    Intent(context, ReceiverService::class.java).setAction("com.ralsatro.receiver.action.RELOAD_RECEIVER")
                )
            }.onFailure { AppLog.warn("ReceiverService", "Receiver reload failed: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Acquired in onCreate once the gates pass, and released in onDestroy only if it is still
     * held.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Holds every server started by the last startProtocols call. recheckEntitlement reads null
     * here as "nothing running" and chooses START.
     */
    @JvmField var protocolCoordinator: ProtocolCoordinator? = null
    /**
     * Volatile so that scheduleRecheck, wherever it runs, sees the flag set by onDestroy and posts
     * no new recheck.
     */
    @JvmField @Volatile var destroyed = false
    /**
     * Carries only recheckTask. onDestroy clears all of its callbacks and messages.
     */
    private val delayHandler = Handler(Looper.getMainLooper())
    /**
     * Stopped with shutdownNow in onDestroy, so queued work is dropped and running work is
     * interrupted.
     */
    @JvmField val workExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(9))
    /**
     * Receives the lease grant resolved in onCreate, stamped with the wall-clock time.
     */
    @JvmField val leaseTracker = LeaseTracker()
    @JvmField val stopRequested = AtomicBoolean(false)
    /**
     * The Runnable that scheduleRecheck posts and re-posts on delayHandler.
     */
    private val recheckTask = TaskRunner3(5, this)

    /**
     * The checks run in a fixed order. A disabled setting only calls stopSelf. Playback not ready
     * goes to stopRuntime with a reason from determineStopReason. Only after both pass is the
     * cached entitlement evaluated. When CommerceGate is off, access is always
     * REQUIRE_VERIFICATION, so this method stops the receiver.
     */
    fun recheckEntitlement() {
        val settings = PreferencesStore(this, 2).loadSettings()
        if (!settings.enabled) {
            stopSelf()
            return
        }
        if (!PlaybackReadiness.isPlaybackReady()) {
            stopRuntime(determineStopReason(), false)
            return
        }
        val now = System.currentTimeMillis()
        val privileged = CommerceGate.isEnabled(this)
        // The cache lookup is skipped entirely when the commerce gate is off, leaving cached null.
        val cached = if (privileged) {
            CommerceRepository(applicationContext).getCachedEntitlement(now)
        } else null

        // A missing cache entry or a missing entitlement inside it also falls back to
        // REQUIRE_VERIFICATION, so only a resolved entitlement can produce ALLOW.
        val entitlementAccess = if (privileged) {
            cached?.entitlement?.let { eval -> MediaHelper.resolveAccessState(eval, now) } ?: AccessResult.REQUIRE_VERIFICATION
        } else AccessResult.REQUIRE_VERIFICATION

        val hasCoord = protocolCoordinator != null

        // ALLOW or ALLOW_GRACE_PERIOD with no coordinator gives START, the same access with a
        // coordinator gives KEEP, and every other access gives STOP. For example,
        // ALLOW_GRACE_PERIOD while servers are up leaves them untouched.
        val action = when {
            entitlementAccess == AccessResult.ALLOW || entitlementAccess == AccessResult.ALLOW_GRACE_PERIOD ->
                if (!hasCoord) RecheckAction.START else RecheckAction.KEEP
            else -> RecheckAction.STOP
        }

        when (action) {
            RecheckAction.START -> {
                // RUNNING is published even when startProtocols returns an empty set because every
                // protocol failed.
                val protocols = startProtocols(settings, entitlementAccess)
                ReceiverStatusStore.publish(CastStatus.RUNNING, protocols)
                AppLog.info("ReceiverService", "Entitlement recheck restored receiver protocols")
            }
            RecheckAction.STOP -> {
                val reason = StopReasons.forAccess(entitlementAccess)
                // With REQUIRE_VERIFICATION, stopForEntitlement leaves the saved enabled flag as
                // it is, so the receiver can come back after verification.
                stopForEntitlement(reason, entitlementAccess)
            }
            RecheckAction.KEEP -> {}
        }
    }

    /**
     * Gives the reason to report when runtime access is missing. Consent is checked first, then
     * integrity, and NETWORK_UNAVAILABLE is returned only when both pass.
     */
    fun determineStopReason(): SubscriptionState {
        if (!LegalConsentStore(applicationContext).hasAcceptance()) {
            return SubscriptionState.LEGAL_CONSENT_REQUIRED
        }
        // Integrity passes only with a live, non-revoked session and no reported violations.
        val integrityOk = IntegrityState.session?.let { !it.isRevoked() } == true &&
            DeviceFilter.violations(DeviceRegistry.snapshot()).isEmpty()
        if (!integrityOk) {
            return SubscriptionState.INTEGRITY_FAILED
        }
        // Reached only when consent and integrity both pass, so the missing lease or readiness is
        // attributed to the network.
        return SubscriptionState.NETWORK_UNAVAILABLE
    }

    /**
     * A no-op after onDestroy. Otherwise it either re-posts the recheck or, when no lease time
     * remains, stops the runtime.
     */
    fun scheduleRecheck() {
        if (destroyed) return
        // A null result means there is no usable lease, and the receiver is stopped instead of
        // being rescheduled.
        val audit = CastNetUtils.remainingLeaseMillis()
        if (audit != null) {
            // Removing the task first keeps at most one pending recheck, however often this method
            // is called.
            delayHandler.removeCallbacks(recheckTask)
            val interval = 15_000L
            // The delay is the smaller of 15 s and the remaining lease, with a floor of 1 ms. For
            // example, 40_000 ms left gives 15_000, 4_000 left gives 4_000, and 0 or a negative
            // value gives 1.
            val delay = minOf(interval, audit).coerceAtLeast(1L)
            delayHandler.postDelayed(recheckTask, delay)
        } else {
            val reason = determineStopReason()
            stopRuntime(reason, false)
        }
    }

    /**
     * Returns only the protocols that actually came up. Each protocol runs in its own runCatching,
     * so one failure is logged and cleaned up while the others still start. Settings and access
     * are checked again here, independently of the callers.
     */
    fun startProtocols(settings: ReceiverSettings, accessState: AccessResult): Set<CastProtocol> {
        // Miracast is switched off unless the build supports it.
        val effectiveSettings = if (ReceiverFeatures.miracastSupported) settings else settings.copy(
            protocols = settings.protocols.copy(miracast = false)
        )

        // The decision is made before any object is created. A disabled receiver, access other
        // than ALLOW or ALLOW_GRACE_PERIOD, or an empty protocol set each deny startup with a
        // logged reason.
        val decision = if (!effectiveSettings.enabled) {
            StartDecision(false, reason = "receiver_disabled")
        } else if (accessState != AccessResult.ALLOW && accessState != AccessResult.ALLOW_GRACE_PERIOD) {
            StartDecision(false, reason = "entitlement_required")
        } else {
            // The airplay setting always adds both AIRPLAY and RAOP, because one server stack
            // below serves both.
            val protocols = buildSet {
                if (effectiveSettings.protocols.airplay) {
                    add(CastProtocol.AIRPLAY)
                    add(CastProtocol.RAOP)
                }
                if (effectiveSettings.protocols.dlna) add(CastProtocol.DLNA)
                if (effectiveSettings.protocols.cast) add(CastProtocol.CAST)
                if (effectiveSettings.protocols.miracast) add(CastProtocol.MIRACAST)
                if (effectiveSettings.protocols.windows) add(CastProtocol.WINDOWS)
            }
            // Example: every protocol flag false gives an empty set and the reason
            // "no_protocol_enabled".
            if (protocols.isEmpty()) StartDecision(false, reason = "no_protocol_enabled")
            else StartDecision(true, protocols)
        }

        // When startup is denied no coordinator is created, so protocolCoordinator keeps its
        // previous value.
        if (!decision.allowed) {
            AppLog.info("ReceiverService", "Protocol startup denied: ${decision.reason}")
            return emptySet()
        }

        // The new coordinator replaces protocolCoordinator before the readiness check. When that
        // check fails the field stays non-null while no server runs, which recheckEntitlement then
        // reads as KEEP.
        val staging = ProtocolCoordinator(this).also { protocolCoordinator = it }

        if (!PlaybackReadiness.isPlaybackReady()) {
            AppLog.warn("ProtocolCoordinator", "Protocol startup denied because signed runtime access is unavailable")
            return emptySet()
        }

        // The Miracast and Windows receivers read this gate through isOpen, so it must be open
        // before they start.
        staging.allowsReceivingGate.open()
        // Set under ApprovalStore.lock so that other code taking the same lock sees a consistent
        // flag.
        synchronized(ApprovalStore.lock) {
            ApprovalStore.active = true
        }
        val started = mutableSetOf<CastProtocol>()

        // DLNA needs a current IPv4 address because the address is embedded in the device
        // description URL. Without one it is skipped with a warning.
        if (effectiveSettings.protocols.dlna) {
            val dlnaPort = effectiveSettings.ports.dlna
            val ip = CastController.currentIpv4Address()
            val running = if (ip == null) {
                AppLog.warn("ProtocolCoordinator", "DLNA not started because no usable IPv4 address is available")
                false
            } else {
                // This gate is opened only after the server and SSDP have both started, and it is
                // cancelled on failure, so nothing behind it proceeds for a half-built DLNA stack.
                val resourceGate = PeerSelector(null, 2)
                val eventSink = ActionHandler(staging, resourceGate, 2)
                var dlnaServer: DlnaHttpServer? = null
                var discovery: SsdpDiscovery? = null
                var playback: PlaybackController? = null
                // The vars capture each component as soon as it exists, so the failure branch
                // closes only what was actually created.
                runCatching {
                    val settingsStore = PreferencesStore(this, 0)
                    // The UUID is "dlna-" followed by the installation id. The same id is reused
                    // for the description and the UPnP device.
                    val deviceUuid = "dlna-" + settingsStore.getInstallationId()
                    val session = SessionInfo(deviceUuid, CastProtocol.DLNA, MediaType.VIDEO)
                    val controller = PlaybackController(this, session, null, eventSink)
                    playback = controller
                    val requestAdapter = RequestHandler(
                        DeviceDescription(settingsStore.getDeviceName(), settingsStore.getInstallationId()),
                        controller,
                    )
                    val server = DlnaHttpServer(dlnaPort, requestAdapter, AdmissionPolicy(staging, resourceGate, 1))
                    dlnaServer = server
                    val localPort = server.start()
                    val upnpDevice = UpnpDevice(
                        settingsStore.getInstallationId(),
                        "http://$ip:$localPort/device.xml",
                    )
                    val ssdp = SsdpDiscovery(upnpDevice)
                    discovery = ssdp
                    ssdp.start()
                    // These coordinator fields are set only after both the HTTP server and SSDP
                    // are up, so a DLNA failure leaves no DLNA reference on the coordinator.
                    staging.dlnaServer = server
                    staging.ssdpDiscovery = ssdp
                    resourceGate.open()
                    true
                }.getOrElse { failure ->
                    resourceGate.cancel()
                    AppLog.error("ProtocolCoordinator", "DLNA startup failed: ${failure.javaClass.simpleName}")
                    discovery?.close()
                    dlnaServer?.close()
                    playback?.release()
                    false
                }
            }
            if (running) started += CastProtocol.DLNA
        }

        // Builds the mirror stream, a timing server, the RAOP server, the RTSP control server and
        // two NSD registrations. Any exception drops the whole AirPlay stack and closes every
        // piece already stored on the coordinator.
        if (effectiveSettings.protocols.airplay) {
            val airplayPort = effectiveSettings.ports.airplay
            // lowLatency only feeds the frame-rate cap decision further down.
            val limitFrameRate = effectiveSettings.lowLatency
            val running = runCatching {
                val pool = PeerSelector(null, 2)
                val mediaSessionController = ActionHandler(staging, pool, 0)
                val context = staging.receiverService
                val settingsStore = PreferencesStore(context, 0)
                val policy = MirrorApprovalManager()
                // The policy is stored on the coordinator before anything else, so the failure
                // branch can close it. The mirror stream uses its admissionState and isApproved
                // methods.
                staging.approvalPolicy = policy
                val connectionUpdater = ConnectionFactory(staging, pool, 2)
                val mirror = MirrorStream(
                    connectionUpdater,
                    policy::admissionState,
                    policy::isApproved,
                    settingsStore.getInstallationId(),
                )
                // One encryption context is shared by the RAOP and the AirPlay session caches.
                val encryption = mirror.encryptionContext()
                staging.mirrorStream = mirror
                // This is a process-wide hook. The failure branch clears it together with
                // statsSource.
                MirrorPlayback.statsSink = mirror::requestKeyFrame

                val portServer = TimingServer()
                // The timing server's bound port is passed to both the RAOP server and the session
                // caches.
                val port = portServer.start()
                staging.portServer = portServer

                val raopPlayback = RaopPlayback()
                staging.raopPlayback = raopPlayback

                // The reference is created empty and handed to the session caches, which reach the
                // RAOP server through it. The server is assigned into it before either cache is
                // used by a started server.
                val serverRef = RaopServerRef()
                val refreshRate = DeviceProfile.refreshRate(staging.receiverService)
                val deviceName = settingsStore.getDeviceName()
                val macAddress = settingsStore.generateMacAddress()
                val deviceId = settingsStore.getInstallationId()
                val publicKeyHex = settingsStore.getPublicKeyString()
                val sdkInt = Build.VERSION.SDK_INT
                // Names of the H.264 decoders on this device.
                val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.asSequence()
                    .filterNot { it.isEncoder }
                    .filter { info -> info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) } }
                    .map { it.name }
                    .toList()
                // The frame rate is capped at 30 only when the policy asks for a cap and the
                // display is faster than 30. For example, a 60 Hz display with a cap gives 30, a
                // 24 Hz display gives 24, and no cap gives 60.
                val screenFps = if (ReceiverPolicy.shouldCapFrameRate(sdkInt, "video/avc", limitFrameRate, decoders) &&
                    refreshRate > 30f
                ) 30f else refreshRate
                // Both the real refresh rate and the possibly capped screenFps travel in this one
                // identity, which is shared by both servers and the config supplier.
                val deviceIdentity = DeviceConfig(deviceName, macAddress, deviceId, publicKeyHex, refreshRate, screenFps)
                val configSupplier = CallbackFunction(6, deviceIdentity)

                val raopEvents = RaopEventHandler(staging, mediaSessionController, raopPlayback, 5)
                val recorder = RecordLambda(5)
                val raopConnections = ConnectionFactory(staging, pool, 0)
                val raopAdmission = AdmissionFunction(policy, staging, pool, 0)
                // Two separate caches are built from identical inputs, one for the RAOP server and
                // one for the RTSP control server.
                val raopSessions = SessionCache(
                    settingsStore, staging, mediaSessionController, serverRef, deviceIdentity,
                    encryption, port, policy, mirror, raopPlayback,
                )
                serverRef.raopServer = RaopServer(
                    raopPlayback,
                    port,
                    raopEvents,
                    recorder,
                    raopConnections,
                    raopAdmission,
                    raopSessions,
                    configSupplier,
                )
                // The port actually bound by the RAOP server is the one advertised in the RAOP NSD
                // record below.
                val raopBinding = serverRef.raopServer.start()
                val raopServer = serverRef.raopServer
                staging.raopServer = raopServer

                val airplaySessions = SessionCache(
                    settingsStore, staging, mediaSessionController, serverRef, deviceIdentity,
                    encryption, port, policy, mirror, raopPlayback,
                )
                val airplayServer = RtspControlServer(
                    airplayPort,
                    airplaySessions,
                    ConnectionFactory(staging, pool, 1),
                    AdmissionFunction(policy, staging, pool, 1),
                    configSupplier,
                )
                // The returned bound port, not airplayPort, is advertised in the AirPlay NSD
                // record.
                val airplayServerPort = airplayServer.start()
                staging.airplayServer = airplayServer

                val discovery = NsdRegistrar(
                    staging.receiverService,
                    MediaHelper.createAirPlayDevice(
                        settingsStore.getDeviceName(),
                        settingsStore.generateMacAddress(),
                        settingsStore.getInstallationId(),
                        settingsStore.getPublicKeyString(),
                        airplayServerPort,
                    ),
                )
                staging.airplayDiscovery = discovery
                discovery.register()

                val raopDiscovery = NsdRegistrar(
                    staging.receiverService,
                    CommonUtils.createRaopService(
                        raopBinding.port,
                        settingsStore.getDeviceName(),
                        settingsStore.generateMacAddress(),
                        settingsStore.getPublicKeyString(),
                    ),
                )
                staging.raopDiscovery = raopDiscovery
                raopDiscovery.register()

                // Any earlier subscription is closed before a new one is made, so the coordinator
                // keeps at most one.
                val previousSink = staging.eventBroadcaster
                previousSink?.close()
                staging.eventBroadcaster = SessionRegistry.subscribe(TaskDispatcher(0, staging))
                // The pool is opened last, after every server and registration has succeeded.
                pool.open()
                true
            }.getOrElse { failure ->
                AppLog.error(
                    "ProtocolCoordinator",
                    "AirPlay media startup failed: ${failure.javaClass.simpleName}: ${failure.message.orEmpty().take(160)}"
                )
                // Each staged component is closed and its field cleared. Null-safe calls cover a
                // failure at any step, for example after the timing server started but before the
                // RAOP server existed.
                staging.eventBroadcaster?.close()
                staging.eventBroadcaster = null
                staging.airplayDiscovery?.close()
                staging.airplayDiscovery = null
                staging.raopDiscovery?.close()
                staging.raopDiscovery = null
                staging.airplayServer?.close()
                staging.airplayServer = null
                staging.approvalPolicy?.close()
                staging.approvalPolicy = null
                staging.raopServer?.close()
                staging.raopServer = null
                staging.raopPlayback?.close()
                staging.raopPlayback = null
                staging.portServer?.close()
                staging.portServer = null
                staging.mirrorStream?.close()
                staging.mirrorStream = null
                // The process-wide mirror hooks are cleared too, so no stale callback outlives a
                // failed start.
                MirrorPlayback.statsSource = null
                MirrorPlayback.statsSink = null
                false
            }
            if (running) {
                started += CastProtocol.AIRPLAY
                started += CastProtocol.RAOP
            }
        }

        // Cast uses a TLS server bound through the coordinator, plus a discovery announcer that
        // advertises its bound port.
        if (effectiveSettings.protocols.cast) {
            val castPort = effectiveSettings.ports.cast
            val context = staging.receiverService
            val pool = PeerSelector(null, 2)
            var castServer: CastTlsServer? = null
            var castDiscovery: CastDiscovery? = null
            val running = runCatching {
                val store = PreferencesStore(context, 0)
                // The result is a pair that is cast to CastTlsServer and Int. A type mismatch
                // throws ClassCastException, which the failure branch below handles.
                val boundServer = staging.createPortServer(CastNetUtils.createServerSslContext(), castPort, pool)
                val server = boundServer.first as CastTlsServer
                castServer = server
                val boundPort = boundServer.second as Int
                val castInfo = DeviceProfile.castServiceInfo(boundPort, store.getDeviceName(), store.getInstallationId())
                val socketListener = CastDiscovery(context, castInfo)
                castDiscovery = socketListener
                socketListener.start()
                // These fields are set only after discovery has started, so a failure leaves the
                // coordinator without Cast references.
                staging.castServer = server
                staging.socketListener = socketListener
                pool.open()
                true
            }.getOrElse { failure ->
                pool.cancel()
                AppLog.error("ProtocolCoordinator", "Cast startup failed: ${failure.javaClass.simpleName}")
                castDiscovery?.close()
                castServer?.close()
                false
            }
            if (running) started += CastProtocol.CAST
        }

        // The requestDispatcher field is set before startSink, so the failure branch can close it.
        // The boolean returned by startSink becomes the running flag, and a false return without
        // an exception leaves the field set.
        if (effectiveSettings.protocols.miracast) {
            val running = runCatching {
                MiracastSink(staging.receiverService, staging.allowsReceivingGate::isOpen)
                    .also { staging.requestDispatcher = it }
                    .startSink()
            }.getOrElse { failure ->
                AppLog.error("ProtocolCoordinator", "Miracast startup failed", failure)
                staging.requestDispatcher?.close()
                staging.requestDispatcher = null
                false
            }
            if (running) started += CastProtocol.MIRACAST
        }

        // ControlServer receives a live IPv4 supplier, a dispatcher bound to this coordinator, a
        // stop callback and the receiving gate. sessionHandler is set only after start returns.
        if (effectiveSettings.protocols.windows) {
            val running = runCatching {
                val receiver = ControlServer(
                    CastController::currentIpv4Address,
                    TaskDispatcher(1, staging),
                    ActivityHolder::stop,
                    staging.allowsReceivingGate::isOpen,
                )
                receiver.start()
                staging.sessionHandler = receiver
                true
            }.getOrElse { failure ->
                AppLog.error("ProtocolCoordinator", "Windows receiver startup failed", failure)
                staging.sessionHandler?.close()
                staging.sessionHandler = null
                false
            }
            if (running) started += CastProtocol.WINDOWS
        }

        // The result may be smaller than the requested set, and it is empty when every start
        // failed.
        return started
    }

    /**
     * y is the access result, and the saved enabled flag is cleared only when y is not ALLOW,
     * ALLOW_GRACE_PERIOD or REQUIRE_VERIFICATION. For example, an expired result turns the
     * receiver off, while REQUIRE_VERIFICATION leaves it on for a later start.
     */
    fun stopForEntitlement(st: SubscriptionState, y: AccessResult) {
        if (y != AccessResult.ALLOW &&
            y != AccessResult.ALLOW_GRACE_PERIOD &&
            y != AccessResult.REQUIRE_VERIFICATION
        ) {
            getSharedPreferences("ralsatro_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("receiver_enabled", false)
                .apply()
        }
        // The coordinator is closed before STOPPED is published, so listeners see the new status
        // only after the servers are torn down.
        protocolCoordinator?.close()
        protocolCoordinator = null
        ReceiverStatusStore.publish(CastStatus.STOPPED, emptySet(), st)
        AppLog.warn("ReceiverService", "Receiver service stopped because entitlement is unavailable")
        stopSelf()
    }

    /**
     * z chooses whether the saved enabled flag is cleared, and every call in this class passes
     * false. The lease state, the native bridge and the integrity session are all cleared, so a
     * later start must establish them again.
     */
    fun stopRuntime(st: SubscriptionState, z: Boolean) {
        if (z) {
            getSharedPreferences("ralsatro_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("receiver_enabled", false)
                .apply()
        }
        // The lease is cleared under the same lock that onCreate uses to resolve it.
        synchronized(CastNetUtils.legalLock) { CastNetUtils.leaseState = null }
        GplNativeBridge.release()
        IntegrityState.session = null
        protocolCoordinator?.close()
        protocolCoordinator = null
        ReceiverStatusStore.publish(CastStatus.STOPPED, emptySet(), st)
        AppLog.warn("ReceiverService", "Receiver service stopped because runtime access is unavailable: $st")
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        // STARTING is published at once, with ONLINE_VERIFICATION as the reason, while the gates
        // are still pending.
        ReceiverStatusStore.publish(CastStatus.STARTING, emptySet(), SubscriptionState.ONLINE_VERIFICATION)
        // Notification channels exist only on API 26 and later, so this block is skipped on older
        // devices.
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(NotificationManager::class.java)
            AudioTrackHelper.prepare()
            val channel = AudioTrackHelper.createChannel(getString(R.string.notification_channel_name))
            channel.description = getString(R.string.notification_channel_description)
            manager?.createNotificationChannel(channel)
        }
        // Request codes 0 and 1 keep this PendingIntent distinct from the stop action's. Both are
        // immutable.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = Intent(this, ReceiverService::class.java)
            .setAction("com.ralsatro.receiver.action.STOP_RECEIVER")
        // The stop action routes to the STOP_RECEIVER branch of onStartCommand.
        val stopReceiver = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = (if (Build.VERSION.SDK_INT >= 26) AudioTrackHelper.builder(this) else Notification.Builder(this))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_running))
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.mipmap.ic_launcher),
                    getString(R.string.notification_stop),
                    stopReceiver
                ).build()
            )
            .build()
        // This is called before any gate that may stopSelf, so a service launched with
        // startForegroundService meets the platform's foreground requirement even when it stops at
        // once.
        startForeground(1001, notification)
        // The gates run in order: consent, then integrity, then lease grant, then entitlement. The
        // first failure stops the runtime with its matching reason.
        if (!LegalConsentStore(applicationContext).hasAcceptance()) {
            stopRuntime(SubscriptionState.LEGAL_CONSENT_REQUIRED, false)
            return
        }
        // This is the same integrity test as in determineStopReason. It needs a live, non-revoked
        // session and no violations.
        val integrityOk = IntegrityState.session?.let { !it.isRevoked() } == true &&
            DeviceFilter.violations(DeviceRegistry.snapshot()).isEmpty()
        if (!integrityOk) {
            stopRuntime(SubscriptionState.INTEGRITY_FAILED, false)
            return
        }
        val now = System.currentTimeMillis()
        // The wall clock and the elapsed-realtime clock are taken together and resolved under
        // legalLock. Only the first element of the result is used.
        val verifiedAtElapsed = SystemClock.elapsedRealtime()
        val grant = synchronized(CastNetUtils.legalLock) {
            CastNetUtils.resolveLeaseTime(now, verifiedAtElapsed)?.first
        }
        if (grant == null) {
            stopRuntime(SubscriptionState.NETWORK_UNAVAILABLE, false)
            return
        }
        // The grant is recorded only after it is known to be non-null.
        leaseTracker.record(System.currentTimeMillis(), grant)
        val onCreateTime = System.currentTimeMillis()
        // This first entitlement evaluation only decides whether to continue. A second evaluation
        // after the lock is taken is what startProtocols receives.
        val onCreatePrivileged = CommerceGate.isEnabled(this)
        val entitlement = if (onCreatePrivileged) {
            CommerceRepository(applicationContext).getCachedEntitlement(onCreateTime)?.entitlement
        } else null
        val access = when {
            !onCreatePrivileged -> AccessResult.REQUIRE_VERIFICATION
            entitlement == null -> AccessResult.REQUIRE_VERIFICATION
            else -> MediaHelper.resolveAccessState(entitlement, onCreateTime)
        }
        if (access != AccessResult.ALLOW && access != AccessResult.ALLOW_GRACE_PERIOD) {
            stopForEntitlement(StopReasons.forAccess(access), access)
            return
        }
        // The lock is not reference-counted, so the single release in onDestroy frees it. Without
        // a WifiManager no lock is taken and multicastLock stays null.
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wifiManager?.createMulticastLock("RALSATRO:receiver-multicast")
        lock?.setReferenceCounted(false)
        lock?.acquire()
        multicastLock = lock
        val settings = PreferencesStore(this, 2).loadSettings()
        val onCreatePostTime = System.currentTimeMillis()
        val onCreatePostPrivileged = CommerceGate.isEnabled(this)
        val onCreateEntitlement = if (onCreatePostPrivileged) {
            CommerceRepository(applicationContext).getCachedEntitlement(onCreatePostTime)?.entitlement
        } else null
        val onCreateAccess = when {
            !onCreatePostPrivileged -> AccessResult.REQUIRE_VERIFICATION
            onCreateEntitlement == null -> AccessResult.REQUIRE_VERIFICATION
            else -> MediaHelper.resolveAccessState(onCreateEntitlement, onCreatePostTime)
        }

        // Access is evaluated again just before the start, so startProtocols sees the latest
        // cached entitlement.
        val onCreateProtocols = startProtocols(settings, onCreateAccess)
        ReceiverStatusStore.publish(CastStatus.RUNNING, onCreateProtocols)
        AppLog.info("ReceiverService", "Receiver infrastructure is running")
        RuntimeAccess.attach(this)
        // Posts the first recheck, or stops the runtime when no lease time remains.
        scheduleRecheck()
    }

    /**
     * destroyed is set first so that any scheduleRecheck running after this point posts nothing.
     * Then all pending rechecks are removed.
     */
    override fun onDestroy() {
        destroyed = true
        delayHandler.removeCallbacksAndMessages(null)
        workExecutor.shutdownNow()
        synchronized(CastNetUtils.legalLock) { CastNetUtils.leaseState = null }
        GplNativeBridge.release()
        IntegrityState.session = null
        protocolCoordinator?.close()
        protocolCoordinator = null
        // The lock is released only if it is still held, and the field is cleared so it is not
        // released twice.
        multicastLock?.let { if (it.isHeld) it.release() }
        multicastLock = null
        // STOPPED is published with no reason here, unlike the stop paths, which each pass one.
        ReceiverStatusStore.publish(CastStatus.STOPPED, emptySet())
        AppLog.info("ReceiverService", "Receiver infrastructure stopped")
        super.onDestroy()
    }

    /**
     * The STOP action is handled before any gate, so the user can always stop the receiver. The
     * coordinator and the multicast lock are left to onDestroy, which stopSelf leads to.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.ralsatro.receiver.action.STOP_RECEIVER") {
            getSharedPreferences("ralsatro_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("receiver_enabled", false)
                .apply()
            synchronized(CastNetUtils.legalLock) { CastNetUtils.leaseState = null }
            GplNativeBridge.release()
            IntegrityState.session = null
            ReceiverStatusStore.publish(CastStatus.STOPPED, emptySet(), SubscriptionState.USER_STOPPED)
            stopSelf()
            return START_NOT_STICKY
        }
        // Every other intent, including a null intent on a sticky restart, passes the consent,
        // readiness and entitlement gates before anything else is done.
        if (!LegalConsentStore(applicationContext).hasAcceptance()) {
            stopRuntime(SubscriptionState.LEGAL_CONSENT_REQUIRED, false)
            return START_NOT_STICKY
        }
        if (!PlaybackReadiness.isPlaybackReady()) {
            stopRuntime(determineStopReason(), false)
            return START_NOT_STICKY
        }
        val onStartTime = System.currentTimeMillis()
        val onStartPrivileged = CommerceGate.isEnabled(this)
        val onStartEntitlementVal = if (onStartPrivileged) {
            CommerceRepository(applicationContext).getCachedEntitlement(onStartTime)?.entitlement
        } else null
        val access = when {
            !onStartPrivileged -> AccessResult.REQUIRE_VERIFICATION
            onStartEntitlementVal == null -> AccessResult.REQUIRE_VERIFICATION
            else -> MediaHelper.resolveAccessState(onStartEntitlementVal, onStartTime)
        }
        if (access != AccessResult.ALLOW && access != AccessResult.ALLOW_GRACE_PERIOD) {
            stopForEntitlement(StopReasons.forAccess(access), access)
            return START_NOT_STICKY
        }
        // A reload runs the checks again and then rebuilds the coordinator from the saved
        // settings. Its stop paths return START_STICKY, unlike the gates above.
        if (intent?.action == "com.ralsatro.receiver.action.RELOAD_RECEIVER") {
            val settings = PreferencesStore(this, 2).loadSettings()
            if (!settings.enabled) {
                stopSelf()
                return START_NOT_STICKY
            }
            if (!PlaybackReadiness.isPlaybackReady()) {
                stopRuntime(determineStopReason(), false)
                return START_STICKY
            }
            val onStart2Time = System.currentTimeMillis()
            val onStart2Privileged = CommerceGate.isEnabled(this)
            val onStart2EntitlementVal = if (onStart2Privileged) {
                CommerceRepository(applicationContext).getCachedEntitlement(onStart2Time)?.entitlement
            } else null
            val access2 = when {
                !onStart2Privileged -> AccessResult.REQUIRE_VERIFICATION
                onStart2EntitlementVal == null -> AccessResult.REQUIRE_VERIFICATION
                else -> MediaHelper.resolveAccessState(onStart2EntitlementVal, onStart2Time)
            }
            if (access2 != AccessResult.ALLOW && access2 != AccessResult.ALLOW_GRACE_PERIOD) {
                stopForEntitlement(StopReasons.forAccess(access2), access2)
                return START_STICKY
            }
            // STARTING is published before the old coordinator is closed, so listeners see the
            // reload begin.
            ReceiverStatusStore.publish(CastStatus.STARTING)
            protocolCoordinator?.close()
            protocolCoordinator = null
            // The settings and entitlement are read once more, so the rebuild uses the latest
            // values and not those checked just above.
            val reloadSettings = PreferencesStore(this, 2).loadSettings()
            val reloadTime = System.currentTimeMillis()
            val reloadPrivileged = CommerceGate.isEnabled(this)
            val reloadEntitlement = if (reloadPrivileged) {
                CommerceRepository(applicationContext).getCachedEntitlement(reloadTime)?.entitlement
            } else null
            val reloadAccess = when {
                !reloadPrivileged -> AccessResult.REQUIRE_VERIFICATION
                reloadEntitlement == null -> AccessResult.REQUIRE_VERIFICATION
                else -> MediaHelper.resolveAccessState(reloadEntitlement, reloadTime)
            }

            val reloadedProtocols = startProtocols(reloadSettings, reloadAccess)
            ReceiverStatusStore.publish(CastStatus.RUNNING, reloadedProtocols)
            AppLog.info("ReceiverService", "Receiver protocols reloaded from settings")
            return START_STICKY
        }

        // For any other intent the service stays sticky only while the receiver is enabled. The
        // protocols already running are left unchanged.
        val enabled = PreferencesStore(this, 2).loadSettings().enabled
        if (!enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Binding is not supported, so clients control the service only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
