/*
 * Runs the receiving end of a WebRTC cast: the constructor sets up the renderer, the audio output,
 * the peer-connection factory and an OkHttp client, then calls connect() to open a WebSocket to
 * the signaling URL with room, role and a decoder-based profile in its query. Socket failures
 * schedule reconnects with capped backoff on the main-looper handler. restartOnFailure tears down
 * the peer side through resetSession but keeps the socket. Remote ICE candidates whose address is
 * a host name are rewritten, first from the LanIceHelper cache by port, then by a multicast DNS
 * query for .local names. onStatsReport turns inbound video stats into per-report deltas that are
 * logged and sent over an open data channel, and stop() sets the closed flag that makes connect,
 * restartOnFailure, runOnExecutor and the socket and connection callbacks return early.
 */
package app.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralsatro.receiver.ui.BrowserCastActivity;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Native WebRTC receiver: WebSocket signaling, remote ICE candidate resolution and inbound video stats.
 */
public final class ReceiverSession {
    public long lastConnectTime;
    public int pendingCount;
    /**
     * Cancelled by stop(); resetSession leaves it scheduled.
     */
    public final PollingTask keepAliveTask;
    public final ReceiverStatusListener listener;
    public VideoTrack videoTrack;
    /**
     * Posted by onSocketFailure with the backoff delay and removed before each post, so a new
     * failure replaces the pending reconnect instead of adding a second; stop() cancels it.
     */
    public final IceTimeoutTask reconnectTask;
    /**
     * Dotted IPv4 text used by addRemoteCandidate to choose the interface for the mDNS query; when
     * null, host-name candidates are only mapped through mdnsCache.
     */
    public final String remoteIp;
    /**
     * May be null; addRemoteCandidate reads it by port while holding its monitor, after
     * evictExpired has dropped stale entries.
     */
    public final LanIceHelper mdnsCache;
    public final String roomCode;
    /**
     * A single worker thread, so tasks handed over by runOnExecutor and the shutdown task queued
     * in stop() run one at a time, in submission order.
     */
    public final ExecutorService executor;
    /**
     * Cancelled by onPeerConnected, resetSession and stop().
     */
    public final IceTimeoutTask timeoutTask;
    public AudioTrack audioTrack;
    public final String url;
    /**
     * Cleared by resetSession along with the rest of the per-connection state.
     */
    public boolean ready;
    /**
     * Reposted by onPeerConnected after any pending copy is removed; cancelled in resetSession.
     */
    public final PollingTask pollTask;
    /**
     * Attempt counter for the reconnect backoff; onSocketFailure caps it at 6.
     */
    public int retryCount;
    /**
     * Set by restartOnFailure and cleared by onPeerConnected, so repeated failure reports for one
     * connection trigger a single restart.
     */
    public boolean retryScheduled;
    /**
     * Volatile because it is read while the stats JSON is built; resetSession sets it back to
     * false.
     */
    public volatile boolean senderIsStatic;
    /**
     * Counters of the previous stats report; the deltas in onStatsReport are taken against them,
     * and null means the next report becomes its own baseline.
     */
    public StatsBaseline lastStats;
    public final EglBase eglBase;
    /**
     * Wall-clock time of the last stats log line; 0 means nothing has been logged since the last
     * reset, so the next report is logged.
     */
    public long lastStatsTime;
    public final SurfaceViewRenderer renderer;
    /**
     * Written under this object's monitor in connect() and compared by identity in
     * onSocketFailure, so callbacks from a replaced socket are ignored.
     */
    public WebSocket webSocket;
    /**
     * Built once in the constructor and reused for every reconnect.
     */
    public final OkHttpClient clientConfig;
    public final ArrayList candidates;
    public final PeerConnectionFactory peerConnectionFactory;
    /**
     * Bound to the main looper; status posts and all timer tasks go through it.
     */
    public final Handler handler;
    /**
     * Sent in the retry control message so the other side can tell which negotiation the retry
     * refers to.
     */
    public int generation;
    /**
     * Cleared by resetSession.
     */
    public final AtomicBoolean connecting;
    /**
     * Created with limit 2; resetSession zeroes its count.
     */
    public final StatsState config;
    /**
     * Nulled by resetSession before it is closed; restartOnFailure and onPeerConnected do nothing
     * while it is null.
     */
    public PeerConnection peerConnection;
    /**
     * Flips to true only in stop(), through compareAndSet, and never back.
     */
    public final AtomicBoolean closed;

    /**
     * Torn down by resetSession; onStatsReport sends on it only while it is OPEN.
     */
    public DataChannel dataChannel;

    /**
     * Candidates waiting for the answer; resetSession empties it.
     */
    public ArrayList pendingIce;
    /** The newest sender epoch seen in a sender-ready event. */
    public long senderEpoch;
    /** True once the answer for the current offer was sent. */
    public boolean answered;

    /**
     * Builds every native resource in order and ends by calling connect(), so a newly constructed
     * session is already dialing the signaling server; any exception, checked ones included (the
     * URI parse, for example), leaves unchecked through sneakyThrow.
     */
    public ReceiverSession(BrowserCastActivity activity, SurfaceViewRenderer renderer, String url, String roomCode, String remoteIp, LanIceHelper mdnsCache, ReceiverStatusListener listener) {
        try {
            this.renderer = renderer;
            this.url = url;
            this.roomCode = roomCode;
            this.remoteIp = remoteIp;
            this.mdnsCache = mdnsCache;
            this.listener = listener;
            Context applicationContext = activity.getApplicationContext();
            Looper mainLooper = Looper.getMainLooper();
            this.handler = new Handler(mainLooper);
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
            this.closed = new AtomicBoolean(false);
            this.connecting = new AtomicBoolean(false);
            StatsState statsState = new StatsState();
            statsState.limit = 2;
            this.config = statsState;
            this.candidates = new ArrayList();
            this.pendingIce = new ArrayList();
            // The four tasks are created once and reused, so removeCallbacks can match the exact
            // instances posted earlier.
            this.keepAliveTask = new PollingTask(this, 0);
            this.timeoutTask = new IceTimeoutTask(this, 1);
            this.reconnectTask = new IceTimeoutTask(this, 2);
            this.pollTask = new PollingTask(this, 1);
            AtomicBoolean initGuard = InitGuard.initialized;
            // PeerConnectionFactory is initialized only once per process
            if (InitGuard.initialized.compareAndSet(false, true)) {
                WebRtcLogSink logSink = new WebRtcLogSink(2);
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(applicationContext).setEnableInternalTracer(false).setInjectableLogger(logSink, Logging.Severity.LS_WARNING).createInitializationOptions());
                AppLogger.info("BrowserCastNative", "native playout-delay=default");
            }
            // One EGL context is shared by the renderer and by the encoder and decoder factories
            // built below.
            this.eglBase = EglBase.create();
            renderer.init(this.eglBase.getEglBaseContext(), new RendererCallbacks(this));
            renderer.setEnableHardwareScaler(false);
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            renderer.setMirror(false);
            // Stereo playout with media/movie attributes and the hardware echo canceller and noise
            // suppressor turned off.
            JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext).setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false).setUseStereoOutput(true).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).createAudioDeviceModule();
            // Muted so the module captures no local sound.
            audioDeviceModule.setMicrophoneMute(true);
            listCodecNames("");
            int sdk = Build.VERSION.SDK_INT;
            logNative("info", "native decoder=default playout=default sdk=" + sdk);
            PeerConnectionFactory.Builder videoEncoderFactory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).setVideoEncoderFactory(new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, true));
            EglBase.Context eglBaseContext = this.eglBase.getEglBaseContext();
            this.peerConnectionFactory = videoEncoderFactory.setVideoDecoderFactory(new DecoderFactory(eglBaseContext)).createPeerConnectionFactory();
            audioDeviceModule.release();
            URI endpoint = new URI(url);
            OkHttpClient.Builder cfgBuilder = new OkHttpClient.Builder();
            // The 15 s ping keeps an idle signaling socket alive, and a read timeout of 0 disables
            // read timeouts in OkHttp, so long quiet periods do not close it.
            cfgBuilder.pingInterval(15L, TimeUnit.SECONDS);
            cfgBuilder.connectTimeout(12L, TimeUnit.SECONDS);
            cfgBuilder.readTimeout(0L, TimeUnit.MILLISECONDS);
            cfgBuilder.retryOnConnectionFailure(true);
            String host = endpoint.getHost();
            Set trustedHosts = Collections.singleton("signal.example");

            // Android 6 and older use a custom TLS setup for the listed hosts
            legacyTls: {
                // On SDK 23 or lower, the do-while walks the host set until one entry equals the
                // URL host ignoring case; with no match it breaks out of the block and the default
                // TLS setup stays.
                if (sdk <= 23 && !trustedHosts.isEmpty()) {
                    Iterator it = trustedHosts.iterator();
                    do {
                        if (!it.hasNext()) {
                            break legacyTls;
                        }
                    } while (!StringsKt.equals((String) it.next(), host, true));
                    LegacyTlsTrust legacyTrust = CastNetUtils.TRUST_STORE.getTrustedSocketFactory(applicationContext);
                    SSLSocketFactory socketFactory = legacyTrust.socketFactory;
                    CertTrustManager trustManager = legacyTrust.trustManager;
                    cfgBuilder.sslSocketFactory(socketFactory, trustManager);
                }
            }
            this.clientConfig = cfgBuilder.build();
            // Must come last: connect() reads clientConfig, url and roomCode.
            connect();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reconnect path for a failed signaling socket: it ignores stale sockets and closed sessions,
     * hands FailureTask to the executor, posts a network-error status and schedules reconnectTask
     * with backoff.
     */
    public static final void onSocketFailure(ReceiverSession session, WebSocket socket, String reason) {
        // Held while connect() assigns the socket, so a failure that comes before the assignment
        // is not taken for a stale socket's.
        synchronized (session) {
            if (session.webSocket != socket) return;
            // Clearing the field here makes a second failure report for the same socket return at
            // the identity check.
            session.webSocket = null;
        }
        if (session.closed.get()) return;
        session.runOnExecutor(new FailureTask(session, 1));
        session.postStatus("network-error", reason);
        // The counter stops at 6, so the shift below never goes past 32 s before the cap applies.
        int newAttempt = session.retryCount + 1;
        if (newAttempt > 6) newAttempt = 6;
        session.retryCount = newAttempt;
        // Exponential backoff: 1s, 2s, 4s ... capped at 15s
        long currentDelay = Math.min(1_000L << (newAttempt - 1), 15_000L);
        Handler mainHandler = session.handler;
        IceTimeoutTask reconnect = session.reconnectTask;
        mainHandler.removeCallbacks(reconnect);
        mainHandler.postDelayed(reconnect, currentDelay);
    }

    /**
     * Called once the peer connection is up: it cancels the pending timeout, re-arms
     * restartOnFailure by clearing retryScheduled, reports "connected" and restarts stats polling.
     */
    public static final void onPeerConnected(ReceiverSession session, String state) {
        if (session.closed.get()) return;
        Handler mainHandler = session.handler;
        mainHandler.removeCallbacks(session.timeoutTask);
        session.retryScheduled = false;
        session.logNative("info", "native connection=" + state);
        session.postStatus("connected", "");
        PollingTask poll = session.pollTask;
        // Removing before posting keeps a single pending copy of the poll task; closed and the
        // connection are checked again because this may race with stop() or resetSession.
        mainHandler.removeCallbacks(poll);
        if (session.closed.get() || session.peerConnection == null) return;
        mainHandler.post(poll);
    }

    /**
     * Returns the names of the codecs the two filters select, or an empty list when none match or
     * when querying the codec list throws.
     */
    public static List listCodecNames(String mimeType) {
        Object empty = Collections.emptyList();
        Object result;
        try {
            // 1 is MediaCodecList.ALL_CODECS, so the query is not limited to the regular codec
            // set.
            MediaCodecInfo[] codecInfos = new MediaCodecList(1).getCodecInfos();
            CodecInfoFilter infoFilter = new CodecInfoFilter(0);
            CodecTypeFilter typeFilter = new CodecTypeFilter(mimeType, 3);
            ArrayList names = new ArrayList<>();
            // Codecs the info filter matches are left out; of the rest, those of the type are kept.
            for (MediaCodecInfo info : codecInfos) {
                if (!(Boolean) infoFilter.invoke(info) && (Boolean) typeFilter.invoke(info)) {
                    names.add(info.getName());
                }
            }
            // An empty match list is replaced by the shared empty list, so callers never get a
            // fresh empty ArrayList.
            result = names.isEmpty() ? empty : names;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // Any exception is wrapped in Failure above and turned into the empty list here.
        return (List) (!(result instanceof Failure) ? result : empty);
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device language, then caps
     * the result at 48 chars: a 60-char input keeps only its first 48 chars.
     */
    public static String toSlug(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        Pattern pattern = Pattern.compile("");
        String replaced = pattern.matcher(lower).replaceAll("-");
        return StringsKt.take(replaced, 48);
    }

    /**
     * Adds a remote ICE candidate after rewriting a host-name address, trying the STUN-mapped
     * cache first and then an mDNS query. It can block for a while: up to 8 cache lookups with 75
     * ms sleeps, then up to three 250 ms query waits.
     */
    public final void addRemoteCandidate(Candidate2 candidate) {
        try {
            Candidate2 iceCandidate = candidate;
            // In an ICE candidate line, field 4 is the connection address and field 5 the port;
            // only a well-formed line whose address is a host name goes through resolution, and
            // any other line is added unchanged.
            String line = StringsKt.trim((CharSequence) candidate.sdp).toString();
            RegexPattern splitter = NetworkUtils.whitespacePattern;
            List fields = splitter.split(line);
            boolean valid = NetworkUtils.isValidCandidate(fields);
            String resolvedHost = null;
            Object resolved = null;
            String hostName;
            if (valid && NetworkUtils.isHostName((String) fields.get(4))) {
                hostName = (String) fields.get(4);
            } else {
                hostName = null;
            }
            resolve: {
                if (hostName != null) {
                    List portFields = splitter.split(StringsKt.trim((CharSequence) candidate.sdp).toString());
                    Integer port;
                    if (NetworkUtils.isValidCandidate(portFields) && NetworkUtils.isHostName((String) portFields.get(4))) {
                        port = StringsKt.toIntOrNull((String) portFields.get(5));
                        if (port != null) {
                            int portValue = port.intValue();
                            // Ports outside 1..65535 count as missing: "54321" is kept, while "0"
                            // or "70000" becomes null and the cache step is skipped.
                            if (1 > portValue || portValue >= 65536) {
                                port = null;
                            }
                        } else {
                            port = null;
                        }
                    } else {
                        port = null;
                    }

                    // Prefer the address the sender was seen from via STUN for this port
                    if (port != null && this.mdnsCache != null) {
                        // Up to eight lookups with 75 ms sleeps between them, so at most 7 × 75 =
                        // 525 ms is spent waiting for the cache to fill.
                        for (int attempt = 0; attempt < 8; attempt++) {
                            LanIceHelper mdnsCache = this.mdnsCache;
                            int portValue = port;
                            String mapped;
                            // The cache is read under its own monitor so the eviction and the
                            // snapshot see one consistent state.
                            synchronized (mdnsCache) {
                                if (1 <= portValue && portValue < 65536) {
                                    mdnsCache.evictExpired(System.nanoTime());
                                    ConcurrentHashMap entries = mdnsCache.candidates;
                                    LinkedHashMap hosts = new LinkedHashMap<>(MapsKt.mapCapacity(entries.size()));
                                    Iterator it = entries.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry entry = (Map.Entry) it.next();
                                        hosts.put(entry.getKey(), ((LanCandidate) entry.getValue()).address);
                                    }
                                    // Exact port match first.
                                    mapped = (String) hosts.get(port);
                                    // With no port match, the address is used only if every cached
                                    // entry has the same one: entries {5000→A, 5002→A} give A for
                                    // port 6000, while {5000→A, 5002→B} or an empty cache give
                                    // null.
                                    if (mapped == null) {
                                        Iterable distinctHosts = CollectionsKt.distinct(hosts.values());
                                        Object single;
                                        if (distinctHosts instanceof List) {
                                            List hostList = (List) distinctHosts;
                                            if (hostList.size() == 1) {
                                                single = hostList.get(0);
                                            } else {
                                                single = null;
                                            }
                                        } else {
                                            Iterator hostIterator = distinctHosts.iterator();
                                            if (hostIterator.hasNext()) {
                                                single = hostIterator.next();
                                                if (hostIterator.hasNext()) {
                                                    single = null;
                                                }
                                            } else {
                                                single = null;
                                            }
                                        }
                                        mapped = (String) single;
                                    }
                                } else {
                                    mapped = null;
                                }
                            }

                            if (mapped != null) {
                                logNative("info", "native remote-host=stun-mapped");
                                // Stopping at the first mapped address skips both the remaining
                                // sleeps and the mDNS step.
                                iceCandidate = NetworkUtils.substituteAddress(candidate, mapped);
                                break resolve;
                            }
                            if (attempt < 8 - 1) {
                                Thread.sleep(75L);
                            }
                        }
                    }
                    // The mDNS step needs remoteIp; without it the candidate keeps its original
                    // host name.
                    String remoteIp = this.remoteIp;
                    if (remoteIp != null) {
                        // A trailing dot and surrounding spaces are removed and the name is
                        // lower-cased with Locale.US before checking, so "Host-1.LOCAL." is
                        // checked as "host-1.local".
                        String trimmedHost = StringsKt.removeSuffix(StringsKt.trim((CharSequence) hostName).toString(), ".");
                        Locale locale = Locale.US;
                        String localName = trimmedHost.toLowerCase(locale);
                        int length = localName.length();
                        // Accept only well-formed ".local" names
                        validName: {
                            invalidName: {
                                // Names longer than 253 chars or not ending in ".local" are
                                // rejected outright.
                                if (1 <= length && length < 254 && StringsKt.endsWith(localName, ".local", false)) {
                                    List labels = StringsKt.split(localName, new char[]{}, false, 0);
                                    if (labels.size() >= 2 && Intrinsics.areEqual(CollectionsKt.last(labels), "local")) {
                                        if (labels.isEmpty()) {
                                            break validName;
                                        }
                                        nextLabel: for (String label : (List<String>) labels) {
                                            int labelLength = label.length();
                                            // Each label must be 1 to 63 chars, start and end with
                                            // a letter or digit, and contain only letters, digits
                                            // and hyphens: "abc-1" passes, while "-abc" or "a_b"
                                            // makes the whole name invalid.
                                            if (1 <= labelLength && labelLength < 64) {
                                                if (label.length() == 0) {
                                                    throw new NoSuchElementException("Char sequence is empty.");
                                                }
                                                if (Character.isLetterOrDigit(label.charAt(0))) {
                                                    if (label.length() == 0) {
                                                        throw new NoSuchElementException("Char sequence is empty.");
                                                    }
                                                    if (Character.isLetterOrDigit(label.charAt(StringsKt.getLastIndex(label)))) {
                                                        int i = 0;
                                                        while (true) {
                                                            if (i >= label.length()) {
                                                                continue nextLabel;
                                                            }
                                                            char charAt = label.charAt(i);
                                                            if (!Character.isLetterOrDigit(charAt) && charAt != '-') {
                                                                break;
                                                            }
                                                            i++;
                                                        }
                                                    }
                                                }
                                            }
                                            break invalidName;
                                        }
                                        break validName;
                                    }
                                }
                            }
                            // Reached by every failed check, so a null localName skips the query.
                            localName = null;
                        }
                        if (localName != null) {
                            // remoteIp must be exactly four numeric parts of 1 to 3 digits, each
                            // 0..255.
                            List octets = StringsKt.split(StringsKt.trim((CharSequence) remoteIp).toString(), new char[]{}, false, 0);
                            String lanAddress;
                            // The query goes out on the interface that owns the remote IPv4 address
                            parsed: {
                                invalidAddress: {
                                    if (octets.size() == 4) {
                                        ArrayList values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(octets, 10));
                                        for (String octet : (List<String>) octets) {
                                            if (octet.length() == 0 || octet.length() > 3) {
                                                break invalidAddress;
                                            }
                                            for (int i = 0; i < octet.length(); i++) {
                                                if (!Character.isDigit(octet.charAt(i))) {
                                                    break invalidAddress;
                                                }
                                            }
                                            Number number = StringsKt.toIntOrNull(octet);
                                            if (number != null) {
                                                int value = number.intValue();
                                                if (value < 0 || value >= 256) {
                                                    number = null;
                                                }
                                                if (number != null) {
                                                    values.add(number);
                                                    continue;
                                                }
                                            }
                                            break invalidAddress;
                                        }
                                        ArrayList bytes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
                                        for (Number number : (ArrayList<Number>) values) {
                                            bytes.add(Byte.valueOf((byte) number.intValue()));
                                        }
                                        // The query runs only when MediaHelper.isPrivateAddress
                                        // accepts the four bytes; the narrowing cast keeps values
                                        // 128..255 as their two's-complement bytes.
                                        if (MediaHelper.isPrivateAddress(CollectionsKt.toByteArray(bytes))) {
                                            lanAddress = CollectionsKt.joinToString(values, ".", "", "", -1, "...", null);
                                            break parsed;
                                        }
                                    }
                                }
                                lanAddress = null;
                            }
                            if (lanAddress != null) {
                                // A dotted literal is parsed without a DNS lookup.
                                InetAddress byName = InetAddress.getByName(lanAddress);
                                Inet4Address address;
                                if (byName instanceof Inet4Address) {
                                    address = (Inet4Address) byName;
                                } else {
                                    address = null;
                                }
                                if (address != null) {
                                    // getByInetAddress returns null when no local interface has
                                    // this address, and then no query is sent.
                                    NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
                                    if (networkInterface != null) {
                                        // mDNS query: header, question name labels, type 1, class 1
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // DNS header as six 16-bit fields: ID 0, flags 0, one
                                        // question, and zero answer, authority and additional
                                        // records.
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 1);
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 0);
                                        // The name is written as length-prefixed ASCII labels and
                                        // ended by a zero-length root label.
                                        for (String label : (List<String>) StringsKt.split(localName, new char[]{}, false, 0)) {
                                            Charset charset = StandardCharsets.US_ASCII;
                                            byte[] labelBytes = label.getBytes(charset);
                                            stream.write(labelBytes.length);
                                            stream.write(labelBytes);
                                        }
                                        stream.write(0);
                                        ProtocolUtils.writeShort(stream, 1);
                                        ProtocolUtils.writeShort(stream, 1);
                                        byte[] query = stream.toByteArray();
                                        Object answer;
                                        done: {
                                            Throwable failure;
                                            failed: {
                                                InetAddress group;
                                                InetSocketAddress groupAddress;
                                                MulticastSocket socket;
                                                try {
                                                    group = InetAddress.getByName("");
                                                    groupAddress = new InetSocketAddress(group, 5353);
                                                    socket = new MulticastSocket(null);
                                                } catch (Throwable th) {
                                                    failure = th;
                                                    break failed;
                                                }
                                                queried: {
                                                    try {
                                                        // Reuse lets the socket share port 5353 with other
                                                        // mDNS listeners on the device; TTL 255 and joining
                                                        // the group on the chosen interface keep send and
                                                        // receive on that interface.
                                                        socket.setReuseAddress(true);
                                                        socket.bind(new InetSocketAddress(5353));
                                                        socket.setNetworkInterface(networkInterface);
                                                        socket.setTimeToLive(255);
                                                        socket.joinGroup(groupAddress, networkInterface);
                                                        // Up to three queries, 250 ms to answer each
                                                        nextQuery: for (int i = 0; i < 3; i++) {
                                                            try {
                                                                socket.send(new DatagramPacket(query, query.length, group, 5353));
                                                                // 250 ms expressed in nanoseconds, measured from
                                                                // each send.
                                                                long deadline = System.nanoTime() + 250000000L;
                                                                do {
                                                                    long remaining = deadline - System.nanoTime();
                                                                    if (remaining <= 0L) {
                                                                        continue nextQuery;
                                                                    }
                                                                    // The remaining time is rounded up to whole
                                                                    // milliseconds with a floor of 1, because a timeout
                                                                    // of 0 would block forever: 120.3 ms left gives 121,
                                                                    // and 0.4 ms left gives 1.
                                                                    int timeoutMs = (int) Math.ceil(remaining / 1E06);
                                                                    if (timeoutMs < 1) {
                                                                        timeoutMs = 1;
                                                                    }
                                                                    socket.setSoTimeout(timeoutMs);
                                                                    byte[] buffer = new byte[4096];
                                                                    DatagramPacket packet = new DatagramPacket(buffer, 4096);
                                                                    try {
                                                                        socket.receive(packet);
                                                                    } catch (SocketTimeoutException th) {
                                                                        // A timeout ends the wait for this query and moves
                                                                        // on to the next send.
                                                                        continue nextQuery;
                                                                    }
                                                                    byte[] data = packet.getData();
                                                                    // Packets that do not answer the name leave answer
                                                                    // null, and the loop waits again until the deadline.
                                                                    answer = MediaHelper.parseMdnsResponse(localName, packet.getLength(), data);
                                                                } while (answer == null);
                                                            } catch (Throwable th) {
                                                                try {
                                                                    // On any failure the group is left before the
                                                                    // exception moves on to the close handling below.
                                                                    socket.leaveGroup(groupAddress, networkInterface);
                                                                } catch (Throwable ignored) {}
                                                                throw th;
                                                            }
                                                            // Reached only once an answer was found.
                                                            socket.leaveGroup(groupAddress, networkInterface);
                                                            break queried;
                                                        }
                                                    } catch (Throwable th) {
                                                        try {
                                                            throw th;
                                                        } catch (Throwable rethrown) {
                                                            try {
                                                                // Closes the socket with the original error kept,
                                                                // and the resulting exception becomes the Failure,
                                                                // so the candidate is handled as unresolved.
                                                                CloseableKt.closeFinally(socket, th);
                                                                throw rethrown;
                                                            } catch (Throwable closeFailure) {
                                                                failure = closeFailure;
                                                                break failed;
                                                            }
                                                        }
                                                    }
                                                    // All three queries timed out: the group is left and
                                                    // the result is null.
                                                    try {
                                                        socket.leaveGroup(groupAddress, networkInterface);
                                                    } catch (Throwable ignored) {}
                                                    answer = null;
                                                }
                                                try {
                                                    CloseableKt.closeFinally(socket, null);
                                                    break done;
                                                } catch (Throwable th) {
                                                    failure = th;
                                                }
                                            }
                                            // Socket creation, bind or close failures end up here
                                            // and are treated like no answer.
                                            answer = new Failure(failure);
                                        }
                                        if (!(answer instanceof Failure)) {
                                            resolved = answer;
                                        }
                                        resolvedHost = (String) resolved;
                                        resolved = resolvedHost;
                                    }
                                }
                            }
                        }
                        // An unresolved name still reaches substituteAddress, with an empty string
                        // as its address.
                        if (resolved == null) {
                            resolvedHost = "";
                            resolved = resolvedHost;
                        }
                        // The success log is written only for a non-blank address.
                        if (!StringsKt.isBlank(resolvedHost)) {
                            logNative("info", "native remote-host=mdns-resolved");
                        }
                        iceCandidate = NetworkUtils.substituteAddress(candidate, resolvedHost);
                    }
                }
            }
            PeerConnection n = this.peerConnection;
            // With no peer connection the candidate counts as rejected and is only logged.
            boolean rejected = n != null ? !n.addIceCandidate(new IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp)) : true;
            if (rejected) logNative("warning", "native remote-candidate=rejected");
        } catch (Throwable thrown) {
            // Checked exceptions such as InterruptedException from the sleep or
            // UnknownHostException leave unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The local answer is applied: it is sent and the candidates that waited for it are added.
     */
    public final void onLocalAnswerSet(PeerConnection connection, SessionDescription answer) {
        // SessionTask runs synchronously on the caller's thread through invoke().
        new SessionTask(this, connection, answer, 3).invoke();
    }

    /**
     * Points the renderer at a new track; calling it again with the current track does nothing.
     */
    public final void attachVideoTrack(VideoTrack track) {
        VideoTrack videoTrack = this.videoTrack;
        if (videoTrack == track) return;
        SurfaceViewRenderer renderer = this.renderer;
        if (videoTrack != null) {
            // The old track's sink is removed first, so the renderer does not receive frames from
            // two tracks.
            videoTrack.removeSink(renderer);
        }

        this.videoTrack = track;
        track.setEnabled(true);
        track.addSink(renderer);
        logNative("info", "native video-track=attached");
    }

    /**
     * Tears down everything tied to one peer connection but keeps the WebSocket and the closed
     * flag, so signaling can negotiate again. Only the timeout and poll callbacks are cancelled.
     */
    public final void resetSession() {
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.removeCallbacks(this.pollTask);
        this.connecting.set(false);
        this.lastStats = null;
        this.senderIsStatic = false;
        this.config.count = 0;
        this.lastStatsTime = 0L;
        DataChannel channel = this.dataChannel;
        if (channel != null) {
            // Each teardown step has its own try, so a failing call does not skip the steps after
            // it.
            try { channel.unregisterObserver(); } catch (Throwable th) {}
            try { channel.close(); } catch (Throwable th) {}
            try { channel.dispose(); } catch (Throwable th) {}
        }

        this.dataChannel = null;
        this.ready = false;
        this.pendingIce.clear();
        VideoTrack videoTrack = this.videoTrack;
        if (videoTrack != null) { videoTrack.removeSink(this.renderer); }

        this.videoTrack = null;
        this.audioTrack = null;
        PeerConnection connection = this.peerConnection;
        // The field is cleared before close(), so code that checks it during teardown already sees
        // no connection.
        this.peerConnection = null;
        if (connection != null) {
            try { connection.close(); } catch (Throwable th) {}
        }
        if (connection != null) {
            try { connection.dispose(); } catch (Throwable th) {}
        }
        // Clears the last frame so a stale picture does not stay on screen.
        try { this.renderer.clearImage(); } catch (Throwable th) {}
    }

    /**
     * Opens the signaling socket, with the query telling the server the room, the receiver role
     * and a profile chosen from the device's decoders.
     */
    public final void connect() {
        if (this.closed.get()) {
            return;
        }
        // 38 and 63 are the chars '&' and '?': parameters are appended with '&' when the URL
        // already has a query, and start one with '?' otherwise.
        int separator = StringsKt.contains(this.url, '?', false) ? 38 : 63;
        List profiles = CodecSupport.ITEMS;
        int sdk = Build.VERSION.SDK_INT;
        List h264Decoders = listCodecNames("video/avc");
        List otherDecoders = listCodecNames("");
        // First match wins: SDK 23 or lower is always legacy; an SDK of 29 or higher with accepted
        // H.264 decoders is modern; older devices with H.264 are balanced; a non-empty second list
        // selects VP8; anything else gets compatibility.
        String profileParam = "&receiverProfile="
                .concat(sdk <= 23 ? "legacy-android6"
                : CodecSupport.hasAny(h264Decoders) && sdk >= 29 ? "android-modern-h264"
                : CodecSupport.hasAny(h264Decoders) ? "android-balanced-h264"
                : CodecSupport.hasAny(otherDecoders) ? "android-balanced-vp8" : "android-compatibility");
        // A URL without '?' becomes url +
        // "?room=ABCD&role=receiver&receiverProfile=android-modern-h264" for room ABCD on a modern
        // H.264 device.
        String endpointUrl = this.url + ((char) separator) + "room=" + this.roomCode + "&role=receiver" + profileParam;
        Object requestResult;
        try {
            // An invalid URL makes Request.Builder throw; it is reported as an "invalid-endpoint"
            // error and no socket is opened.
            requestResult = new Request.Builder().url(endpointUrl).build();
        } catch (Throwable th) {
            requestResult = new Failure(th);
        }
        Throwable failure = Results.exceptionOrNull(requestResult);
        if (failure != null) {
            postStatus("error", "invalid-endpoint");
            AppLogger.error("BrowserCastNative", "Native WSS endpoint rejected", failure);
            return;
        }
        Request request = (Request) requestResult;
        // Assigned under the monitor that onSocketFailure holds, so a failure reported during this
        // call still finds the new socket in the field.
        synchronized (this) {
            this.webSocket = this.clientConfig.newWebSocket(request, new SignalListener(this));
        }
    }

    /**
     * Asks the other side to retry and resets the local peer state; it runs at most once per
     * connection until onPeerConnected clears retryScheduled.
     */
    public final void restartOnFailure(String reason) {
        if (this.peerConnection == null || this.retryScheduled || this.closed.get()) return;
        this.retryScheduled = true;
        logNative("warning", "native connection=" + reason);
        WebSocket socket = this.webSocket;
        if (socket != null) {
            int generation = this.generation;
            // Sends
            // {"type":"signal","payload":{"type":"control","action":"retry","generation":N}};
            // linkedMapOf keeps this key order.
            JsonString controlType = new JsonString("control");
            Pair typeEntry = new Pair("type", controlType);
            JsonString retryAction = new JsonString("retry");
            Pair actionEntry = new Pair("action", retryAction);
            JsonNumber generationValue = new JsonNumber(generation);
            LinkedHashMap payload = MapsKt.linkedMapOf(typeEntry, actionEntry, new Pair("generation", generationValue));
            JsonString signalType = new JsonString("signal");
            Pair signalTypeEntry = new Pair("type", signalType);
            JsonObject payloadObject = new JsonObject(payload);
            LinkedHashMap message = MapsKt.linkedMapOf(signalTypeEntry, new Pair("payload", payloadObject));
            JsonObject messageObject = new JsonObject(message);
            StringBuilder builder = new StringBuilder();
            MediaHelper.writeJsonValue(builder, messageObject);
            String text = builder.toString();
            socket.send(text);
        }
        // Reset comes after the send, so the socket is still in place for the message; reason
        // "failed" is reported as "webrtc-failed".
        resetSession();
        postStatus("network-error", "webrtc-" + reason);
    }

    /**
     * Reduces one stats report to a sample for the first inbound video entry, logs it when it
     * shows pressure or on a timer, and sends it to the sender over an open data channel.
     */
    public final void onStatsReport(RTCStatsReport report) {
        ByteFormatLambda inboundFilter = new ByteFormatLambda(28);
        ByteFormatLambda toMembers = new ByteFormatLambda(29);
        // The members of each inbound-rtp entry, in report order.
        ArrayList entries = new ArrayList();
        for (Object stats : report.getStatsMap().values()) {
            if ((Boolean) inboundFilter.invoke(stats)) {
                entries.add(toMembers.invoke(stats));
            }
        }

        StatsBaseline baseline = this.lastStats;
        Iterator entryIterator = entries.iterator();
        InboundVideoStats sample;
        Object next;
        Object kind;
        // Stops at the first entry whose kind, or mediaType when kind is missing, equals "video";
        // with no such entry next is null and the method returns without touching lastStats.
        do {
            boolean hasNext = entryIterator.hasNext();
            sample = null;
            if (!hasNext) {
                next = null;
                break;
            }
            next = entryIterator.next();
            Map members = (Map) next;
            kind = members.get("kind");
            if (kind == null) {
                kind = members.get("mediaType");
            }
        } while (!Intrinsics.areEqual(kind, "video"));
        Map videoStats = (Map) next;
        if (videoStats != null) {
            double framesDecoded = CommonUtils.getDoubleOrZero("framesDecoded", videoStats);
            double framesDropped = CommonUtils.getDoubleOrZero("framesDropped", videoStats);
            double freezeCount = CommonUtils.getDoubleOrZero("freezeCount", videoStats);
            double packetsLost = CommonUtils.getDoubleOrZero("packetsLost", videoStats);
            double pliCount = CommonUtils.getDoubleOrZero("pliCount", videoStats);
            double nackCount = CommonUtils.getDoubleOrZero("nackCount", videoStats);
            double totalDecodeTime = CommonUtils.getDoubleOrZero("totalDecodeTime", videoStats);
            double totalProcessingDelay = CommonUtils.getDoubleOrZero("totalProcessingDelay", videoStats);
            double jitterBufferDelay = CommonUtils.getDoubleOrZero("jitterBufferDelay", videoStats);
            double jitterBufferEmittedCount = CommonUtils.getDoubleOrZero("jitterBufferEmittedCount", videoStats);
            StatsBaseline current = new StatsBaseline(framesDecoded, framesDropped, freezeCount, packetsLost, pliCount, nackCount, totalDecodeTime, totalProcessingDelay, jitterBufferDelay, jitterBufferEmittedCount);
            // On the first report after a reset, the report is its own baseline, so every delta
            // starts at 0.
            if (baseline == null) {
                baseline = current;
            }
            int width = MathKt.roundToInt(CommonUtils.getDoubleOrZero("frameWidth", videoStats));
            int height = MathKt.roundToInt(CommonUtils.getDoubleOrZero("frameHeight", videoStats));
            int framesPerSecond = MathKt.roundToInt(CommonUtils.getDoubleOrZero("framesPerSecond", videoStats));
            // Counters are reduced to deltas since the previous report and rounded to whole
            // numbers.
            int droppedDelta = MathKt.roundToInt(CommonUtils.positiveDifference(framesDropped, baseline.framesDropped));
            int freezeDelta = MathKt.roundToInt(CommonUtils.positiveDifference(freezeCount, baseline.freezeCount));
            int lostDelta = MathKt.roundToInt(CommonUtils.positiveDifference(packetsLost, baseline.packetsLost));
            int pliDelta = MathKt.roundToInt(CommonUtils.positiveDifference(pliCount, baseline.pliCount));
            int nackDelta = MathKt.roundToInt(CommonUtils.positiveDifference(nackCount, baseline.nackCount));
            // Per-frame times come from CommonUtils.computeRate, given the current and previous
            // totals and counts.
            double decodeMs = CommonUtils.computeRate(totalDecodeTime, baseline.totalDecodeTime, framesDecoded, baseline.framesDecoded);
            double processingMs = CommonUtils.computeRate(totalProcessingDelay, baseline.totalProcessingDelay, framesDecoded, baseline.framesDecoded);
            double jitterBufferMs = CommonUtils.computeRate(jitterBufferDelay, baseline.jitterBufferDelay, jitterBufferEmittedCount, baseline.jitterBufferEmittedCount);
            sample = new InboundVideoStats(width, height, framesPerSecond, droppedDelta, freezeDelta, lostDelta, pliDelta, nackDelta, decodeMs, processingMs, jitterBufferMs, current);
        }
        if (sample == null) return;
        // The baseline moves on with every report, logged or not, so each delta covers one report
        // interval.
        this.lastStats = sample.baseline;
        long now = System.currentTimeMillis();
        // Pressure means at least 2 dropped frames, at least 8 lost packets or any PLI in this
        // interval: drop=1, lost=8, pli=0 counts as pressure and logs at warning level.
        boolean underPressure = sample.framesDroppedDelta >= 2 || sample.packetsLostDelta >= 8 || sample.pliCountDelta > 0;
        long previousLog = this.lastStatsTime;
        // Log on pressure, otherwise at most every 9 seconds
        if (underPressure || previousLog == 0 || now - previousLog >= 9000) {
            String level = underPressure ? "warning" : "info";
            // One decimal place: 12.345 ms → roundToInt(123.45) = 123 → 12.3.
            double decodeMs = MathKt.roundToInt(sample.decodeMs * 10.0) / 10.0;
            double processingMs = MathKt.roundToInt(sample.processingMs * 10.0) / 10.0;
            double jitterBufferMs = MathKt.roundToInt(sample.jitterBufferMs * 10.0) / 10.0;
            logNative(level, "native video=" + sample.width + "" + sample.height + "@" + sample.framesPerSecond + " drop=" + sample.framesDroppedDelta + " freeze=" + sample.freezeCountDelta + " lost=" + sample.packetsLostDelta + "" + sample.pliCountDelta + " nack=" + sample.nackCountDelta + " decodeMs=" + decodeMs + " processMs=" + processingMs + " jitterBufferMs=" + jitterBufferMs);
            this.lastStatsTime = now;
        }
        DataChannel channel = this.dataChannel;
        if (channel == null) return;
        // Stats go out only on an OPEN channel; the values sent are the unrounded ones.
        if (channel.state() != DataChannel.State.OPEN) return;
        String statsJson = new StringBuilder(320).append("{\"type\":\"receiver-stats\",\"sample\":{\"width\":").append(sample.width).append(",\"height\":").append(sample.height).append(",\"framesPerSecond\":").append(sample.framesPerSecond).append(",\"framesDroppedDelta\":").append(sample.framesDroppedDelta).append(",\"freezeCountDelta\":").append(sample.freezeCountDelta).append(",\"packetsLostDelta\":").append(sample.packetsLostDelta).append(",\"pliCountDelta\":").append(sample.pliCountDelta).append(",\"nackCountDelta\":").append(sample.nackCountDelta).append(",\"decodeMs\":").append(sample.decodeMs).append(",\"processingMs\":").append(sample.processingMs).append(",\"jitterBufferMs\":").append(sample.jitterBufferMs).append(",\"senderIsStatic\":").append(this.senderIsStatic).append("}}").toString();
        Charset utf8 = StandardCharsets.UTF_8;
        byte[] bytes = statsJson.getBytes(utf8);
        // The second Buffer argument, false, sends the JSON as a text message.
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false));
    }

    /**
     * Any level other than "warning" is logged at info level with the "stats" prefix.
     */
    public final void logNative(String level, String message) {
        // Messages are cut to 240 chars.
        String sanitized = StringsKt.take(StringsKt.take(message, 240), 240);
        if (!level.equals("warning")) {
            AppLogger.info("BrowserCast", "Native WebRTC stats ".concat(sanitized));
            return;
        }
        AppLogger.warn("BrowserCast", "Native WebRTC pressure ".concat(sanitized));
    }

    /**
     * Status delivery is posted to the main-looper handler, so callers on any thread hand it off
     * instead of running it themselves.
     */
    public final void postStatus(String status, String error) {
        ActionRunnable task = new ActionRunnable(this, status, error, 9);
        this.handler.post(task);
    }

    /**
     * Shuts the session down once; later calls return at compareAndSet.
     */
    public final void stop() {
        if (!this.closed.compareAndSet(false, true)) return;
        Handler mainHandler = this.handler;
        mainHandler.removeCallbacks(this.keepAliveTask);
        mainHandler.removeCallbacks(this.timeoutTask);
        mainHandler.removeCallbacks(this.reconnectTask);
        WebSocket socket = this.webSocket;
        if (socket != null) {
            // A final one-field message is sent before the close so the server hears of the stop
            // on the same socket.
            JsonString type = new JsonString("");
            LinkedHashMap map = MapsKt.linkedMapOf(new Pair("type", type));
            JsonObject message = new JsonObject(map);
            StringBuilder builder = new StringBuilder();
            MediaHelper.writeJsonValue(builder, message);
            String text = builder.toString();
            socket.send(text);
        }
        WebSocket socket2 = this.webSocket;
        // Code 1000 is a normal WebSocket closure.
        if (socket2 != null) socket2.close(1_000, "receiver-stop");
        // Clearing the field makes a failure callback for this socket return at its identity
        // check.
        this.webSocket = null;
        IceTimeoutTask shutdownTask = new IceTimeoutTask(this, 0);
        ExecutorService executor = this.executor;
        // The shutdown task is queued before shutdown(), so it still runs; runOnExecutor drops any
        // work that arrives afterwards.
        executor.execute(shutdownTask);
        executor.shutdown();
    }

    /**
     * Drops the block once the session is closed or the executor is shut down.
     */
    public final void runOnExecutor(Function0 block) {
        if (this.closed.get()) return;
        ExecutorService executor = this.executor;
        if (executor.isShutdown()) return;
        // execute can still be rejected if shutdown happens between the check and the call; that
        // rejection is swallowed.
        try { executor.execute(new TaskRunnable(4, block)); } catch (Throwable th) {}
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so the original throwable leaves as is; the
        // method never returns, and callers write "throw" before the call only to satisfy the
        // compiler.
        throw (T) thrown;
    }
}
