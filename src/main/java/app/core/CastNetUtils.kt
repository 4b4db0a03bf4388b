/*
 * Groups a receiver's networking, timing and licensing helpers around static state kept in the
 * companion object. The instance methods handle A/V clock sync: recordServerTime stores the latest
 * positive server timestamp, setClockOffset rounds a manual offset, and computeSyncedTime maps
 * stream microseconds onto local elapsed nanoseconds, returning null when the sync is stale or too
 * far off. The companion binds TCP/UDP socket pairs on one port number and builds the server TLS
 * context from a lazily created self-signed EC identity. It also builds a client trust stack
 * pinned to a bundled certificate and shows the TV choice dialog. Finally, it checks the in-memory
 * access lease against both clocks and the native bridge; shown writers change leaseState only
 * while holding legalLock.
 */
package app.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.ralsatro.receiver.R
import com.ralsatro.receiver.gpl.GplNativeBridge
import java.io.ByteArrayInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import kotlin.math.roundToInt
import app.core.LicenseState as AccessStatus

class CastNetUtils {

    /**
     * Stores a manual offset in syncOffsetB as nanoseconds, rounded to the nearest 20 ms and
     * capped at ±300 ms. For example, 37 ms gives 1.85 steps, which rounds to 2 and yields
     * 40_000_000 ns. An input of 410 ms gives 20.5 steps, rounds to 21 and yields 420 ms, which is
     * capped to 300 ms. An input of -31 ms gives -40 ms.
     */
    @Synchronized
    fun setClockOffset(offsetMs: Int) {
        val offsetEstimate = offsetMs.toFloat()
        val offsetSteps = offsetEstimate / 20
        val roundedOffsetMs = offsetSteps.roundToInt() * 20
        val cappedOffsetMs = roundedOffsetMs.coerceIn(-300, 300)
        val cappedOffsetNs = cappedOffsetMs.toLong() * 1_000_000
        syncOffsetB = cappedOffsetNs
    }

    /**
     * Returns a TCP server socket and a UDP socket bound to the same port number; the caller owns
     * both and must close them. Any BindException on the requested port, from either protocol,
     * falls through to the ephemeral loop, while other errors propagate.
     */
    fun reserveSharedPort(port: Int): PortPair {
        if (port != 0) {
            try {
                val serverSocket = bindTcpSocket(port)
                try {
                    // The UDP socket takes the port number the TCP bind actually got. If this bind
                    // fails, the TCP socket is closed before the error is rethrown, so a failed
                    // attempt leaks nothing.
                    val datagramSocket = bindUdpSocket(serverSocket.localPort)
                    return PortPair(serverSocket, datagramSocket)
                } catch (error: Throwable) {
                    try {
                        serverSocket.close()
                    } catch (_: Throwable) {
                    }
                    throw error
                }
            } catch (_: BindException) {
                // Fall back to an ephemeral shared pair when the requested port is in use.
            }
        }

        // Makes up to 16 attempts: each lets the system pick a free TCP port, then tries UDP on
        // that number. The UDP port can be taken even when TCP was free, so a UDP BindException
        // just starts another round; after 16 failures the last one is thrown.
        var lastBindException: BindException? = null
        repeat(16) {
            val serverSocket = bindTcpSocket(0)
            try {
                val datagramSocket = bindUdpSocket(serverSocket.localPort)
                return PortPair(serverSocket, datagramSocket)
            } catch (error: BindException) {
                try {
                    serverSocket.close()
                } catch (_: Throwable) {
                }
                lastBindException = error
            } catch (error: Throwable) {
                try {
                    serverSocket.close()
                } catch (_: Throwable) {
                }
                throw error
            }
        }

        throw lastBindException ?: BindException("Unable to reserve a shared TCP/UDP port")
    }

    fun getTrustedSocketFactory(context: Context): LegacyTlsTrust {
        trustedSocketFactory?.let { return it }
        synchronized(this) {
            trustedSocketFactory?.let { return it }
            val loaded = loadLetsEncryptTrust(context.applicationContext)
            trustedSocketFactory = loaded
            return loaded
        }
    }

    /**
     * Returns local elapsed nanoseconds for a stream timestamp in microseconds. It also records
     * that timestamp through recordServerTime, even when it returns null. The result is (timestamp
     * − syncLocalBase) × 1000 + syncRemoteBase + both offsets. Example: a local base of 1_000_000
     * µs and a timestamp of 1_500_000 µs give 500_000_000 ns. With a remote base of 10_000_000_000
     * ns and zero offsets, that makes 10_500_000_000. It returns null if no bases are set, if more
     * than 2 s have passed since syncElapsedBase, or if the result differs from localRealtimeNs by
     * more than 1 s.
     */
    @Synchronized
    fun computeSyncedTime(timestampUs: Long, localRealtimeNs: Long): Long? {
        recordServerTime(timestampUs)
        val localBase = syncLocalBase
        val remoteBase = syncRemoteBase
        if (localBase == null || remoteBase == null) {
            return null
        }
        if (localRealtimeNs - syncElapsedBase > 2_000_000_000L) {
            return null
        }
        val syncedElapsed = (timestampUs - localBase) * 1000L + remoteBase + syncOffsetA + syncOffsetB
        val diff = syncedElapsed - localRealtimeNs
        if (abs(diff) > 1_000_000_000L) {
            return null
        }
        return syncedElapsed
    }

    /**
     * Drops the sync bases and syncOffsetA but keeps syncOffsetB, syncSkew and serverTimeMillis. A
     * manual offset set by setClockOffset therefore survives a resync; clearAllState resets
     * everything.
     */
    @Synchronized
    fun resetSyncState() {
        syncLocalBase = null
        syncRemoteBase = null
        syncElapsedBase = 0L
        syncOffsetA = 0L
    }

    @Throws(IOException::class)
    fun sendNotify(
        callback: NotifyCallback,
        sid: String,
        seq: Int,
        body: ByteArray,
    ) {
        // Both the connect timeout and the read timeout are 1500 ms. `use` closes the socket on
        // every path, including the early return when the address has no host string.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(callback.address, callback.port), 1500)
            socket.soTimeout = 1500
            val host = callback.address.hostAddress ?: return
            // IPv6 literals must be bracketed in the HOST header, so fe80::1 on port 8080 becomes
            // [fe80::1]:8080.
            val hostName = if (host.contains(':')) "[$host]" else host
            val request = buildString {
                append("NOTIFY ").append(callback.path).append(" HTTP/1.1\r\n")
                append("HOST: ").append(hostName).append(':').append(callback.port).append("\r\n")
                append("CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n")
                append("NT: upnp:event\r\n")
                append("NTS: upnp:propchange\r\n")
                append("SID: ").append(sid).append("\r\n")
                append("SEQ: ").append(seq).append("\r\n")
                append("CONTENT-LENGTH: ").append(body.size).append("\r\n")
                append("CONNECTION: close\r\n")
                append("\r\n")
            }.toByteArray(StandardCharsets.ISO_8859_1)
            val output = socket.getOutputStream()
            output.write(request)
            output.write(body)
            output.flush()
        }
    }

    /**
     * Non-positive timestamps are ignored, so a zero or missing value never overwrites a known
     * server time. The value is stored exactly as passed; the callers shown pass microseconds.
     */
    @Synchronized
    fun recordServerTime(timeUs: Long) {
        if (timeUs > 0L) {
            serverTimeMillis = timeUs
        }
    }

    @Synchronized
    fun clearAllState() {
        serverTimeMillis = null
        syncOffsetB = 0L
        syncSkew = 0L
        syncLocalBase = null
        syncRemoteBase = null
        syncElapsedBase = 0L
        syncOffsetA = 0L
    }

    /**
     * An entitlement with no expiry yields UNVERIFIED with no end time. Otherwise a server time at
     * or past the expiry gives EXPIRED, and any earlier time keeps currentState. For example,
     * expiry 1000 with server time 1000 gives EXPIRED.
     */
    fun resolveExpiry(
        entitlement: EntitlementInfo,
        serverTimeMillis: Long,
        currentState: ExpiryState,
    ): ExpiryResult {
        val validUntilMillis = entitlement.expiresAt ?: return ExpiryResult(ExpiryState.UNVERIFIED, null)
        return ExpiryResult(
            state = if (serverTimeMillis >= validUntilMillis) ExpiryState.EXPIRED else currentState,
            validUntilMillis = validUntilMillis,
        )
    }

    companion object {

        /** The one instance: the A/V sync state and the helpers callers reach through it. */
        @JvmField
        val INSTANCE = CastNetUtils()

        /**
         * Cache for getTrustedSocketFactory; null until first use.
         */
        @JvmField
        @Volatile
        var trustedSocketFactory: LegacyTlsTrust? = null

        /**
         * The verified lease anchored to the elapsed-realtime clock. In the shown code it is set
         * to null under legalLock or by resolveLeaseTime when the lease is no longer accepted.
         */
        @JvmField
        var leaseState: AnchoredLease? = null

        /**
         * The latest positive timestamp from recordServerTime, in the caller's microseconds
         * despite the name; nearestEpochTime measures candidates against it.
         */
        @JvmField
        var serverTimeMillis: Long? = null

        /**
         * Stream-side base in microseconds that computeSyncedTime subtracts from each timestamp;
         * null means no sync yet.
         */
        @JvmField
        var syncLocalBase: Long? = null

        /**
         * Local base in nanoseconds that the scaled stream delta is added to.
         */
        @JvmField
        var syncRemoteBase: Long? = null

        /**
         * Elapsed-realtime nanoseconds of the last sync; computeSyncedTime refuses results more
         * than 2 s after it.
         */
        @JvmField
        var syncElapsedBase: Long = 0L

        /**
         * Offset in nanoseconds cleared by both resetSyncState and clearAllState.
         */
        @JvmField
        var syncOffsetA: Long = 0L

        /**
         * The manual offset from setClockOffset: nanoseconds, a multiple of 20 ms, within ±300 ms.
         */
        @JvmField
        var syncOffsetB: Long = 0L

        /**
         * Only ever reset to zero in this class.
         */
        @JvmField
        var syncSkew: Long = 0L

        /**
         * The server's key and certificate, created once per process by createServerSslContext
         * under the TLS_IDENTITY lock.
         */
        @JvmField
        @Volatile
        var tlsIdentity: TlsIdentity? = null

        @JvmField
        @Volatile
        var cachedBytes: ByteArray? = null

        /** Guards [cachedBytes], the image handed to ImageDisplayActivity. */
        @JvmField
        val syncLock = Any()

        /**
         * TLS_IDENTITY serves as the monitor in createServerSslContext. Each of these objects is a
         * separate instance with its own lock, but all of them share the companion state.
         */
        @JvmField
        val DIALOGS = CastNetUtils()

        @JvmField
        val SOCKETS = CastNetUtils()

        @JvmField
        val TLS_IDENTITY = CastNetUtils()

        @JvmField
        val LEGAL = CastNetUtils()

        @JvmField
        val HEADERS = CastNetUtils()

        @JvmField
        val CIPHER_SUITES = CastNetUtils()

        @JvmField
        val BYTE_STRINGS = CastNetUtils()

        @JvmField
        val TRUST_STORE = CastNetUtils()

        @JvmField
        val LEASES = CastNetUtils()

        @JvmField
        val TIMESTAMPS = CastNetUtils()

        @JvmField
        val PORT_PAIRS = CastNetUtils()

        @JvmField
        val SOCKET_ADAPTERS = CastNetUtils()

        @JvmField
        val METADATA_DECODERS = CastNetUtils()

        @JvmField
        val AUDIO_TRACKS = CastNetUtils()

        @JvmField
        val CLOCK_SYNC = CastNetUtils()

        @JvmField
        val UPNP_EVENTS = CastNetUtils()

        /**
         * Monitor for leaseState, taken by clearLegalAcceptance and remainingLeaseMillis.
         */
        @JvmField
        val legalLock = Any()

        /** The last access decision, dropped whenever the lease or the legal acceptance is. */
        @JvmField
        @Volatile
        var cachedLegalState: AccessState? = null

        @JvmField
        val ENTITLEMENTS = CastNetUtils()

        @JvmField
        val UPDATES = CastNetUtils()

        @JvmField
        val DIRECT_SALES = CastNetUtils()

        /**
         * Builds, shows and returns a modal choice card. A tap outside does not dismiss it, and
         * the tertiary button is hidden when no tertiary action is given. Window styling and
         * sizing happen after show(), when the dialog window exists.
         */
        @JvmStatic
        @JvmOverloads
        fun showChoiceDialog(
            activity: Activity,
            titleRes: Int,
            messageRes: Int,
            primary: DialogButton,
            secondary: DialogButton,
            tertiary: DialogButton? = null,
            defaultFocus: DialogFocus = DialogFocus.SECONDARY,
            onDismiss: () -> Any? = {},
        ): Dialog {
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_tv_choice)
            dialog.setCanceledOnTouchOutside(false)

            val title = dialog.findViewById<TextView>(R.id.dialog_title)
            val message = dialog.findViewById<TextView>(R.id.dialog_message)

            title.setText(titleRes)
            message.setText(messageRes)

            val primaryButton = dialog.findViewById<TextView>(R.id.dialog_primary)
            primaryButton.setText(primary.label)
            primaryButton.setOnClickListener(DialogButtonListener(dialog, primary, 0))

            val secondaryButton = dialog.findViewById<TextView>(R.id.dialog_secondary)
            secondaryButton.setText(secondary.label)
            secondaryButton.setOnClickListener(DialogButtonListener(dialog, secondary, 0))

            val tertiaryButton = dialog.findViewById<TextView>(R.id.dialog_tertiary)
            if (tertiary == null) {
                tertiaryButton.visibility = View.GONE
            } else {
                tertiaryButton.visibility = View.VISIBLE
                tertiaryButton.setText(tertiary.label)
                tertiaryButton.setOnClickListener(DialogButtonListener(dialog, tertiary, 1))
            }

            dialog.setOnDismissListener { onDismiss() }
            dialog.show()

            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                val lp = window.attributes
                lp.dimAmount = 0.74f
                window.attributes = lp

                val screenWidth = activity.resources.displayMetrics.widthPixels
                val density = activity.resources.displayMetrics.density.coerceAtLeast(0.5f)
                // The card width is the smallest of 500 dp, 64 % of the screen, and the screen
                // less 32 dp margins on each side, and is never below 1 px. Example: a width of
                // 1920 px at density 2 gives 1000, 1229 and 1792, so 1000 px.
                val desiredWidth = if (screenWidth > 0) {
                    val minCardWidth = (500f * density).roundToInt()
                    val maxCardWidth = (screenWidth * 0.64f).roundToInt()
                    val margin = (32f * density).roundToInt()
                    minOf(minCardWidth, maxCardWidth, (screenWidth - margin * 2).coerceAtLeast(1)).coerceAtLeast(1)
                } else {
                    1
                }
                window.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            }

            // Focus goes only to a visible button, so TERTIARY focus does nothing when the
            // tertiary button is gone.
            when (defaultFocus) {
                DialogFocus.PRIMARY -> if (primaryButton.visibility == View.VISIBLE) primaryButton.requestFocus()
                DialogFocus.SECONDARY -> if (secondaryButton.visibility == View.VISIBLE) secondaryButton.requestFocus()
                DialogFocus.TERTIARY -> if (tertiaryButton.visibility == View.VISIBLE) tertiaryButton.requestFocus()
            }

            return dialog
        }

        /**
         * Falls back to an ephemeral port when the requested one is in use. A failure on port 0 is
         * rethrown, since there is nothing left to fall back to.
         */
        @JvmStatic
        fun bindServerSocketOrEphemeral(port: Int): ServerSocket {
            return try {
                bindTcpSocket(port)
            } catch (e: BindException) {
                if (port == 0) {
                    throw e
                }
                bindTcpSocket(0)
            }
        }

        /**
         * SO_REUSEADDR must be set before bind to take effect. On failure the socket is closed
         * before the error is rethrown, so callers never receive a half-open socket.
         */
        @JvmStatic
        fun bindTcpSocket(port: Int): ServerSocket {
            val serverSocket = ServerSocket()
            try {
                serverSocket.reuseAddress = true
                serverSocket.bind(InetSocketAddress(port))
                return serverSocket
            } catch (e: Throwable) {
                try {
                    serverSocket.close()
                } catch (_: Throwable) {
                }
                throw e
            }
        }

        /**
         * An unbound DatagramSocket(null) lets options be set before bind. With address reuse off,
         * a UDP port already in use fails with BindException, which reserveSharedPort relies on to
         * retry.
         */
        @JvmStatic
        fun bindUdpSocket(port: Int): DatagramSocket {
            val datagramSocket = DatagramSocket(null)
            try {
                datagramSocket.reuseAddress = false
                datagramSocket.bind(InetSocketAddress(port))
                return datagramSocket
            } catch (e: Throwable) {
                try {
                    datagramSocket.close()
                } catch (_: Throwable) {
                }
                throw e
            }
        }

        /**
         * Withdraws legal acceptance and wipes local access state, in this order. First the server
         * withdrawal is sent with the stored credentials, which are still present. Then the
         * credentials, signer, in-memory lease, native lease and cached access state are dropped.
         * Last, the consent preferences are cleared with a synchronous commit; if the commit
         * fails, check throws IllegalStateException.
         */
        @JvmStatic
        fun clearLegalAcceptance(context: Context) {
            val appContext = context.applicationContext
            // Comma-separated host list: entries are trimmed, blank ones dropped and duplicates
            // merged by the set.
            val hostnames = "api.example"
                .split(',')
                .map(String::trim)
                .filterNot(String::isBlank)
                .toSet()
            val sales = DirectSalesConfig(hostnames)
            val installations = CredentialStore(appContext)
            val signer = DeviceSigner(appContext)
            val consentStore = LegalConsentStore(appContext)
            val client = CommerceApiClient(sales, CommerceHttpTransport(appContext.applicationContext))
            val installationId = installations.currentCredentials()
            if (installationId != null) {
                client.send("POST", "/v1/legal/withdraw", installationId)
            }
            installations.clear()
            signer.release()
            synchronized(legalLock) {
                leaseState = null
            }
            GplNativeBridge.releaseRuntimeLease()
            cachedLegalState = null
            check(consentStore.preferences.edit().clear().commit()) {
                "Unable to clear legal acceptance"
            }
        }

        /**
         * A null key store makes the factory use the platform's default trust anchors. first()
         * throws NoSuchElementException if no X509TrustManager is returned.
         */
        @JvmStatic
        @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
        fun getX509TrustManager(keyStore: KeyStore?): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(keyStore)
            val trustManagers = factory.trustManagers
            return trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        /**
         * True when any header has the name Connection and the value close, both compared without
         * regard to case.
         */
        @JvmStatic
        fun isConnectionCloseHeader(response: RtspResponse): Boolean {
            return response.headers.any { (key, value) ->
                key.equals("Connection", ignoreCase = true) && value.equals("close", ignoreCase = true)
            }
        }

        /**
         * Checks the preconditions before any network request. An invalid config throws
         * IllegalStateException, and a bad APK digest format or an untrusted runtime report throws
         * IllegalArgumentException. The lease status then maps one-to-one onto the AccessState of
         * the same name; the exhaustive when makes a new status a compile error here.
         */
        @JvmStatic
        fun getDirectSalesAccessState(context: Context, integrity: IntegrityReport): AccessState {
            val appContext = context.applicationContext
            val repository = CommerceRepository(appContext)
            check(repository.config.validate() == null) { "Direct sales is not configured" }
            require(IntegritySignals.apkDigestFormat.matches(integrity.apkDigest)) {
                "Invalid installed APK digest"
            }
            require(IntegritySignals.isTrusted(IntegritySignals.parse(integrity.runtimeReport()))) {
                "Invalid runtime integrity report"
            }
            val lease = repository.runRequest { repository.requestAccess(integrity) }
            return when (lease.status) {
                AccessStatus.STARTED -> AccessState.STARTED
                AccessStatus.ENTITLEMENT_REQUIRED -> AccessState.ENTITLEMENT_REQUIRED
                AccessStatus.PURCHASE_PENDING -> AccessState.PURCHASE_PENDING
                AccessStatus.TRIAL_AVAILABLE -> AccessState.TRIAL_AVAILABLE
                AccessStatus.UPDATE_REQUIRED -> AccessState.UPDATE_REQUIRED
                AccessStatus.ACCESS_SUSPENDED -> AccessState.ACCESS_SUSPENDED
            }
        }

        /** The update checker with the update server's download hosts, the commerce session and transport. */
        @JvmStatic
        fun createUpdateChecker(context: Context): SignedUpdateChecker {
            val appContext = context.applicationContext
            val hosts = "service.example".split(',').map(String::trim).filterNot(String::isBlank).toSet()
            return SignedUpdateChecker(UpdateConfig(hosts), CommerceRepository(appContext), CommerceHttpTransport(appContext))
        }

        /**
         * Starts at most one background update check, and only after legal acceptance and when the
         * checker holds no earlier result. The compareAndSet lets only one caller past the gate
         * while the flag stays true. The attempt time is saved before the task runs, so a crash
         * inside the task does not cause an immediate retry.
         */
        @JvmStatic
        fun scheduleAttemptIfDue(wrapper: ContextWrapper) {
            val appContext = wrapper.applicationContext
            val now = System.currentTimeMillis()
            if (!LegalConsentStore(appContext.applicationContext).hasAcceptance()) {
                return
            }
            val checkerContext = appContext.applicationContext
            val checker = createUpdateChecker(checkerContext)
            if (checker.lastResult() != null) {
                return
            }
            val store = PreferencesStore(checkerContext, 3)
            val preferences = store.preferences
            val lastAttemptAt = preferences.getLong("last_attempt", 0L)
            // At most one attempt per day, unless the stored time lies in the future.
            if ((lastAttemptAt <= 0L || now < lastAttemptAt || now - lastAttemptAt >= 86_400_000L) &&
                UpdateNotifier.notifiedFlag.compareAndSet(false, true)
            ) {
                preferences.edit().putLong("last_attempt", now).apply()
                UpdateNotifier.notifyExecutor.execute(UpdateCheckTask(checker, now, store, checkerContext))
            }
        }

        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            SignatureException::class,
            CertificateException::class,
        )
        /**
         * Builds a self-signed X.509 v3 certificate by hand in DER. It uses a new P-256 key, a
         * random positive serial and the same name as both issuer and subject. Validity starts one
         * day before now, so a peer whose clock is up to a day behind still accepts it, and ends
         * 20 years later in UTC.
         */
        fun createSelfSignedCertificate(): TlsIdentity {
            val now = Date()
            val keyPairGenerator = KeyPairGenerator.getInstance("EC")
            keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
            val keyPair = keyPairGenerator.generateKeyPair()
            val notBefore = Date(now.getTime() - 86400 * 1000L)
            val expiryCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = now }
            expiryCalendar.add(Calendar.YEAR, 20)
            val notAfter = expiryCalendar.getTime()

            // The algorithm identifier appears inside the signed part and again after it; X.509
            // requires the two to match the SHA256withECDSA signer used below.
            val classId1 = AtomicUpdaterBase.derTlv(0x30, AtomicUpdaterBase.derConcat(AtomicUpdaterBase.derOid("1.2.840.10045.4.3.2")))
            val issuer = AtomicUpdaterBase.derTlv(
                0x30,
                AtomicUpdaterBase.derConcat(
                    AtomicUpdaterBase.derTlv(
                        0x31,
                        AtomicUpdaterBase.derConcat(
                            AtomicUpdaterBase.derTlv(
                                0x30,
                                AtomicUpdaterBase.derConcat(
                                    AtomicUpdaterBase.derOid("2.5.4.3"),
                                    AtomicUpdaterBase.derTlv(0x0C, "Example Local Receiver".toByteArray(StandardCharsets.UTF_8)),
                                ),
                            ),
                        ),
                    ),
                ),
            )
            // BigInteger(160, random) is already non-negative; max(ONE) rules out a zero serial.
            // toByteArray adds a leading zero byte when the top bit is set, so the DER INTEGER
            // stays positive.
            val serialNumber = BigInteger(160, SecureRandom()).abs().max(BigInteger.ONE)
            val validityStructure = AtomicUpdaterBase.derTlv(
                0x30,
                AtomicUpdaterBase.derConcat(
                    AtomicUpdaterBase.derTime(notBefore),
                    AtomicUpdaterBase.derTime(notAfter),
                ),
            )
            val tbsCertificate = AtomicUpdaterBase.derTlv(
                0x30,
                AtomicUpdaterBase.derConcat(
                    AtomicUpdaterBase.derTlv(0xA0, AtomicUpdaterBase.derTlv(0x02, BigInteger.valueOf(2).toByteArray())),
                    AtomicUpdaterBase.derTlv(0x02, serialNumber.toByteArray()),
                    classId1,
                    issuer,
                    validityStructure,
                    issuer,
                    keyPair.public.encoded,
                ),
            )
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(keyPair.private)
            signature.update(tbsCertificate)
            val sigBits = signature.sign()
            val certStructureBytes = AtomicUpdaterBase.derTlv(
                0x30,
                AtomicUpdaterBase.derConcat(
                    tbsCertificate,
                    classId1,
                    AtomicUpdaterBase.derTlv(0x03, byteArrayOf(0) + sigBits),
                ),
            )
            val x509CertFactory = CertificateFactory.getInstance("X.509")
            val x509Cert = x509CertFactory.generateCertificate(ByteArrayInputStream(certStructureBytes)) as X509Certificate
            // Parsing and then verifying against the new key throws if the hand-built encoding or
            // signature is inconsistent, so a bad certificate never reaches TLS.
            x509Cert.verify(keyPair.public)
            return TlsIdentity(keyPair.private, x509Cert)
        }

        @JvmStatic
        fun createServerSslContext(): SSLContext {
            val identity = tlsIdentity ?: synchronized(TLS_IDENTITY) {
                tlsIdentity ?: createSelfSignedCertificate().also { tlsIdentity = it }
            }
            val keyManagers = arrayOf<KeyManager>(
                TlsIdentityKeyManager("example_cast_tls_ephemeral", identity.privateKey, arrayOf(identity.certificate)),
            )
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(keyManagers, null, SecureRandom())
            return sslContext
        }

        /**
         * Builds a client-side trust stack from a certificate bundled as a raw resource. The
         * certificate's SHA-256 fingerprint, as lowercase hex, must equal the constant, or check
         * throws IllegalStateException. The pinned store holds only that certificate;
         * CertTrustManager gets both it and the platform default. No key managers are set, so the
         * context only verifies servers.
         */
        @JvmStatic
        fun loadLetsEncryptTrust(context: Context): LegacyTlsTrust {
            val certificate = context.resources.openRawResource(R.raw.lets_encrypt_ye2).use { input ->
                CertificateFactory.getInstance("X.509").generateCertificate(input) as X509Certificate
            }
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                .joinToString(separator = "") { "%02x".format(it) }
            check(fingerprint == "97658de8c68dfa98ace1e5028a63d54a1aae911b3e21471076c6850cd08cbab4") {
                "Bundled Let's Encrypt YE2 certificate fingerprint mismatch"
            }
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setCertificateEntry("lets-encrypt-ye2", certificate)
            }
            val defaultTrustManager = getX509TrustManager(null)
            val pinnedTrustManager = getX509TrustManager(keyStore)
            val trustManager = CertTrustManager(
                defaultTrustManager = defaultTrustManager,
                pinnedTrustManager = pinnedTrustManager,
            )
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), null)
            }
            return LegacyTlsTrust(sslContext.socketFactory, trustManager)
        }

        /**
         * Returns the lease and its effective time, or null after dropping the lease and releasing
         * the native lease. Effective time is the lease's issued time plus the elapsed time since
         * verification, capped at Long.MAX_VALUE, or the wall clock if that is later. Example:
         * issued 1_000_000 with 5_000 ms elapsed gives 1_005_000; a wall clock of 1_003_000 still
         * yields 1_005_000, so turning the wall clock back does not extend the lease.
         */
        @JvmStatic
        fun resolveLeaseTime(wallclockTimeMs: Long, elapsedTimeMs: Long): Pair<LicenseInfo, Long>? {
            val leaseState = leaseState ?: return null
            val leaseBaseTime = (elapsedTimeMs - leaseState.elapsedRealtimeAtVerification)
                .takeIf { it >= 0L }
                ?: run {
                    this.leaseState = null
                    GplNativeBridge.releaseRuntimeLease()
                    return null
                }

            val lease = leaseState.lease
            var issuedElapsedMs = lease.issuedElapsedMs
            if (leaseBaseTime > 0L) {
                val diff = Long.MAX_VALUE - issuedElapsedMs
                if (leaseBaseTime <= diff) {
                    issuedElapsedMs += leaseBaseTime
                } else {
                    issuedElapsedMs = Long.MAX_VALUE
                }
            } else {
                issuedElapsedMs += leaseBaseTime
            }
            val activeElapsedMs = maxOf(wallclockTimeMs, issuedElapsedMs)
            // The native check must also pass. It is false when the bridge is unavailable or the
            // call throws.
            val nativeLeaseAccepted = GplNativeBridge.isAvailable &&
                runCatching {
                    GplNativeBridge.nativeRuntimeLeaseAllows(
                        activeElapsedMs,
                        lease.deviceNonce,
                        lease.sessionToken,
                    )
                }.getOrDefault(false)

            return if (activeElapsedMs < lease.validUntilMs && nativeLeaseAccepted) {
                Pair(lease, activeElapsedMs)
            } else {
                this.leaseState = null
                GplNativeBridge.releaseRuntimeLease()
                null
            }
        }

        /**
         * True for any name outside the fixed list; comparison ignores case.
         */
        @JvmStatic
        fun isNonHopByHopHeader(name: String): Boolean {
            return !name.equals("Connection", ignoreCase = true) &&
                !name.equals("Keep-Alive", ignoreCase = true) &&
                !name.equals("Proxy-Authenticate", ignoreCase = true) &&
                !name.equals("Proxy-Authorization", ignoreCase = true) &&
                !name.equals("TE", ignoreCase = true) &&
                !name.equals("Trailers", ignoreCase = true) &&
                !name.equals("Transfer-Encoding", ignoreCase = true) &&
                !name.equals("Upgrade", ignoreCase = true)
        }

        /**
         * Both clocks are read before the lock is taken, and resolveLeaseTime runs under
         * legalLock. The result is positive when non-null, because resolveLeaseTime only returns
         * times earlier than validUntilMs.
         */
        @JvmStatic
        fun remainingLeaseMillis(): Long? {
            val wallclockMs = System.currentTimeMillis()
            val elapsedMs = SystemClock.elapsedRealtime()
            synchronized(legalLock) {
                val resolved = resolveLeaseTime(wallclockMs, elapsedMs) ?: return null
                return resolved.first.validUntilMs - resolved.second
            }
        }

        /**
         * With no recorded server time the timestamp is returned unchanged. Otherwise the
         * candidate nearest the reference is returned. Example: a timestamp exactly
         * 2_208_988_800_000_000 above the reference yields the reference itself.
         */
        @JvmStatic
        fun nearestEpochTime(timestampUs: Long): Long {
            val reference = serverTimeMillis ?: return timestampUs
            // Candidates shifted by the 1900-to-1970 epoch offset in microseconds; the closest one wins.
            return listOf(timestampUs, timestampUs - 2_208_988_800_000_000L, timestampUs + 2_208_988_800_000_000L)
                .minBy { abs(it - reference) }
        }
    }
}
