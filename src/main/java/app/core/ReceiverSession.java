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

import app.core.By;
import app.core.Ce;
import app.core.Cy;
import app.core.Dq;
import app.core.E7;
import app.core.Fw;
import app.core.G7;
import app.core.Gk;
import app.core.Gz;
import app.core.K7;
import app.core.Lm;
import app.core.N5;
import app.core.Su;
import app.core.VA;
import app.core.Wi;
import app.core.Wp;
import app.core.Xp;
import app.core.aq;
import app.core.dd;
import app.core.fz;
import app.core.jt;
import app.core.k1;
import app.core.kf;
import app.core.lq;
import app.core.m3;
import app.core.mt;
import app.core.nv;
import app.core.qs;
import app.core.sj;
import app.core.uv;
import app.core.uy;
import app.core.v2;
import app.core.vf;
import app.core.wt;
import app.core.x2;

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
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Native WebRTC receiver: WebSocket signaling, remote ICE candidate resolution and inbound video stats.
 */
public final class ReceiverSession {
    public long lastConnectTime;
    public int pendingCount;
    public final PollingTask keepAliveTask;
    public final MediaItemBuilder listener;
    public VideoTrack videoTrack;
    public final IceTimeoutTask reconnectTask;
    public final String remoteIp;
    public final LanIceHelper mdnsCache;
    public final String roomCode;
    public final ExecutorService executor;
    public final IceTimeoutTask timeoutTask;
    public AudioTrack audioTrack;
    public final String url;
    public boolean ready;
    public final PollingTask pollTask;
    public int retryCount;
    public boolean retryScheduled;
    public volatile boolean senderIsStatic;
    public StatsBaseline lastStats;
    public final EglBase eglBase;
    public long lastStatsTime;
    public final SurfaceViewRenderer renderer;
    public wt webSocket;
    public final Xp clientConfig;
    public final ArrayList candidates;
    public final PeerConnectionFactory peerConnectionFactory;
    public final Handler handler;
    public int generation;
    public final AtomicBoolean connecting;
    public final StatsState config;
    public PeerConnection peerConnection;
    public final AtomicBoolean closed;

    public DataChannel dataChannel;

    public ArrayList pendingIce;

    public ReceiverSession(BrowserCastActivity activity, SurfaceViewRenderer renderer, String url, String roomCode, String remoteIp, LanIceHelper mdnsCache, MediaItemBuilder listener) {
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
            this.eglBase = org.webrtc.c.b();
            renderer.init(this.eglBase.getEglBaseContext(), new RendererCallbacks(this));
            renderer.setEnableHardwareScaler(false);
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            renderer.setMirror(false);
            JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext).setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false).setUseStereoOutput(true).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).createAudioDeviceModule();
            audioDeviceModule.setMicrophoneMute(true);
            listCodecNames("");
            int sdk = Build.VERSION.SDK_INT;
            logNative("info", "native decoder=default playout=default sdk=" + sdk);
            PeerConnectionFactory.Builder videoEncoderFactory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).setVideoEncoderFactory(new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, true));
            EglBase.Context eglBaseContext = this.eglBase.getEglBaseContext();
            this.peerConnectionFactory = videoEncoderFactory.setVideoDecoderFactory(new DecoderFactory(eglBaseContext)).createPeerConnectionFactory();
            audioDeviceModule.release();
            URI endpoint = new URI(url);
            Wp cfgBuilder = new Wp();
            cfgBuilder.y = VA.b("interval", 15L, TimeUnit.SECONDS);
            cfgBuilder.v = VA.b("timeout", 12L, TimeUnit.SECONDS);
            cfgBuilder.w = VA.b("timeout", 0L, TimeUnit.MILLISECONDS);
            cfgBuilder.f = true;
            String host = endpoint.getHost();
            Set trustedHosts = Collections.singleton("signal.example");

            // Android 6 and older use a custom TLS setup for the listed hosts
            legacyTls: {
                if (sdk <= 23 && !trustedHosts.isEmpty()) {
                    Iterator it = trustedHosts.iterator();
                    do {
                        if (!it.hasNext()) {
                            break legacyTls;
                        }
                    } while (!Cy.j0((String) it.next(), host));
                    LegacyTlsTrust legacyTrust = CastNetUtils.INSTANCE.getTrustedSocketFactory(applicationContext);
                    SSLSocketFactory socketFactory = legacyTrust.socketFactory;
                    CertTrustManager trustManager = legacyTrust.trustManager;
                    if (!socketFactory.equals(cfgBuilder.o) || !trustManager.equals(cfgBuilder.p)) {
                        cfgBuilder.A = null;
                    }
                    cfgBuilder.o = socketFactory;
                    Dq platform = Dq.a;
                    cfgBuilder.u = Dq.a.b(trustManager);
                    cfgBuilder.p = trustManager;
                }
            }
            this.clientConfig = new Xp(cfgBuilder);
            connect();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void onSocketFailure(ReceiverSession session, wt socket, String reason) {
        if (session.webSocket != socket) return;
        session.webSocket = null;
        if (session.closed.get()) return;
        session.runOnExecutor(new FailureTask(session, 1));
        session.postStatus("network-error", reason);
        int newAttempt = session.retryCount + 1;
        if (newAttempt > 6) newAttempt = 6;
        session.retryCount = newAttempt;
        // Exponential backoff: 1s, 2s, 4s ... capped at 15s
        long currentDelay = Gk.h(1_000L << (newAttempt - 1), 15_000L);
        Handler mainHandler = session.handler;
        IceTimeoutTask reconnect = session.reconnectTask;
        mainHandler.removeCallbacks(reconnect);
        mainHandler.postDelayed(reconnect, currentDelay);
    }

    public static final void onPeerConnected(ReceiverSession session, String state) {
        if (session.closed.get()) return;
        Handler mainHandler = session.handler;
        mainHandler.removeCallbacks(session.timeoutTask);
        session.retryScheduled = false;
        session.logNative("info", "native connection=" + state);
        session.postStatus("connected", "");
        PollingTask poll = session.pollTask;
        mainHandler.removeCallbacks(poll);
        if (session.closed.get() || session.peerConnection == null) return;
        mainHandler.post(poll);
    }

    public static List listCodecNames(String mimeType) {
        Object empty = dd.h;
        Object result;
        try {
            MediaCodecInfo[] codecInfos = new MediaCodecList(1).getCodecInfos();
            Fw infos = v2.T(codecInfos);
            CodecInfoFilter infoFilter = new CodecInfoFilter(0);
            Ce filtered = new Ce(infos, false, infoFilter);
            CodecTypeFilter typeFilter = new CodecTypeFilter(mimeType, 3);
            Iterator iterator = new Ce(filtered, true, typeFilter).iterator();
            if (!iterator.hasNext()) {
                result = empty;
            } else {
                String name = ((MediaCodecInfo) iterator.next()).getName();
                if (!iterator.hasNext()) {
                    result = aq.z(name);
                } else {
                    ArrayList names = new ArrayList<>();
                    names.add(name);
                    while (iterator.hasNext()) {
                        names.add(((MediaCodecInfo) iterator.next()).getName());
                    }
                    result = names;
                }
            }
        } catch (Throwable th) {
            result = new uv(th);
        }
        return (List) (!(result instanceof uv) ? result : empty);
    }

    public static String toSlug(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        Pattern pattern = Pattern.compile("");
        String replaced = pattern.matcher(lower).replaceAll("-");
        return uy.M0(48, replaced);
    }

    public final void addRemoteCandidate(Candidate2 candidate) {
        try {
            Candidate2 iceCandidate = candidate;
            Su splitterRef = NetworkUtils.FIELD_SPLITTER;
            String line = uy.O0(candidate.sdp).toString();
            Su splitter = NetworkUtils.FIELD_SPLITTER;
            List fields = splitter.d(line);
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
                    List portFields = splitter.d(uy.O0(candidate.sdp).toString());
                    Integer port;
                    if (NetworkUtils.isValidCandidate(portFields) && NetworkUtils.isHostName((String) portFields.get(4))) {
                        port = By.g0((String) portFields.get(5));
                        if (port != null) {
                            int portValue = port.intValue();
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
                        for (int attempt = 0; attempt < 8; attempt++) {
                            LanIceHelper mdnsCache = this.mdnsCache;
                            int portValue = port;
                            String mapped;
                            synchronized (mdnsCache) {
                                if (1 <= portValue && portValue < 65536) {
                                    mdnsCache.evictExpired(System.nanoTime());
                                    ConcurrentHashMap entries = mdnsCache.entries;
                                    LinkedHashMap hosts = new LinkedHashMap<>(Gk.D(entries.size()));
                                    Iterator it = entries.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry entry = (Map.Entry) it.next();
                                        hosts.put(entry.getKey(), ((CacheEntry) entry.getValue()).address);
                                    }
                                    mapped = (String) hosts.get(port);
                                    if (mapped == null) {
                                        Iterable distinctHosts = E7.y0(hosts.values());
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
                                iceCandidate = NetworkUtils.withAddress(candidate, mapped);
                                break resolve;
                            }
                            if (attempt < 8 - 1) {
                                Thread.sleep(75L);
                            }
                        }
                    }
                    String remoteIp = this.remoteIp;
                    if (remoteIp != null) {
                        String trimmedHost = uy.D0(uy.O0(hostName).toString(), ".");
                        Locale locale = Locale.US;
                        String localName = trimmedHost.toLowerCase(locale);
                        int length = localName.length();
                        // Accept only well-formed ".local" names
                        validName: {
                            invalidName: {
                                if (1 <= length && length < 254 && Cy.i0(localName, ".local", false)) {
                                    List labels = uy.G0(localName, new char[]{}, 0, 6);
                                    if (labels.size() >= 2 && Wi.b(E7.m0(labels), "local")) {
                                        if (labels.isEmpty()) {
                                            break validName;
                                        }
                                        nextLabel: for (String label : (List<String>) labels) {
                                            int labelLength = label.length();
                                            if (1 <= labelLength && labelLength < 64) {
                                                if (label.length() == 0) {
                                                    throw new NoSuchElementException("Char sequence is empty.");
                                                }
                                                if (N5.H(label.charAt(0))) {
                                                    if (label.length() == 0) {
                                                        throw new NoSuchElementException("Char sequence is empty.");
                                                    }
                                                    if (N5.H(label.charAt(uy.r0(label)))) {
                                                        int i = 0;
                                                        while (true) {
                                                            if (i >= label.length()) {
                                                                continue nextLabel;
                                                            }
                                                            char charAt = label.charAt(i);
                                                            if (!N5.H(charAt) && charAt != '-') {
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
                            localName = null;
                        }
                        if (localName != null) {
                            List octets = uy.G0(uy.O0(remoteIp).toString(), new char[]{}, 0, 6);
                            String lanAddress;
                            // The query goes out on the interface that owns the remote IPv4 address
                            parsed: {
                                invalidAddress: {
                                    if (octets.size() == 4) {
                                        ArrayList values = new ArrayList<>(G7.Y(octets));
                                        for (String octet : (List<String>) octets) {
                                            if (octet.length() == 0 || octet.length() > 3) {
                                                break invalidAddress;
                                            }
                                            for (int i = 0; i < octet.length(); i++) {
                                                if (!Character.isDigit(octet.charAt(i))) {
                                                    break invalidAddress;
                                                }
                                            }
                                            Number number = By.g0(octet);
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
                                        ArrayList bytes = new ArrayList<>(G7.Y(values));
                                        for (Number number : (ArrayList<Number>) values) {
                                            bytes.add(Byte.valueOf((byte) number.intValue()));
                                        }
                                        if (ProtocolUtils.isLanAddress(E7.t0(bytes))) {
                                            lanAddress = E7.l0(values, ".", null, null, null, 62);
                                            break parsed;
                                        }
                                    }
                                }
                                lanAddress = null;
                            }
                            if (lanAddress != null) {
                                InetAddress byName = InetAddress.getByName(lanAddress);
                                Inet4Address address;
                                if (byName instanceof Inet4Address) {
                                    address = (Inet4Address) byName;
                                } else {
                                    address = null;
                                }
                                if (address != null) {
                                    NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
                                    if (networkInterface != null) {
                                        // mDNS query: header, question name labels, type 1, class 1
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 1);
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 0);
                                        ProtocolUtils.writeShort(stream, 0);
                                        for (String label : (List<String>) uy.G0(localName, new char[]{}, 0, 6)) {
                                            Charset charset = StandardCharsets.US_ASCII;
                                            byte[] labelBytes = TextEncoding.encode(charset, "US_ASCII", label, charset, "getBytes(...)");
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
                                                        socket.setReuseAddress(true);
                                                        socket.bind(new InetSocketAddress(5353));
                                                        socket.setNetworkInterface(networkInterface);
                                                        socket.setTimeToLive(255);
                                                        socket.joinGroup(groupAddress, networkInterface);
                                                        // Up to three queries, 250 ms to answer each
                                                        nextQuery: for (int i = 0; i < 3; i++) {
                                                            try {
                                                                socket.send(new DatagramPacket(query, query.length, group, 5353));
                                                                long deadline = System.nanoTime() + 250000000L;
                                                                do {
                                                                    long remaining = deadline - System.nanoTime();
                                                                    if (remaining <= 0L) {
                                                                        continue nextQuery;
                                                                    }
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
                                                                        continue nextQuery;
                                                                    }
                                                                    byte[] data = packet.getData();
                                                                    answer = ProtocolUtils.parseMdnsAnswer(localName, packet.getLength(), data);
                                                                } while (answer == null);
                                                            } catch (Throwable th) {
                                                                try {
                                                                    socket.leaveGroup(groupAddress, networkInterface);
                                                                } catch (Throwable ignored) {}
                                                                throw th;
                                                            }
                                                            socket.leaveGroup(groupAddress, networkInterface);
                                                            break queried;
                                                        }
                                                    } catch (Throwable th) {
                                                        try {
                                                            throw th;
                                                        } catch (Throwable rethrown) {
                                                            try {
                                                                N5.p(socket, th);
                                                                throw rethrown;
                                                            } catch (Throwable closeFailure) {
                                                                failure = closeFailure;
                                                                break failed;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        socket.leaveGroup(groupAddress, networkInterface);
                                                    } catch (Throwable ignored) {}
                                                    answer = null;
                                                }
                                                try {
                                                    N5.p(socket, null);
                                                    break done;
                                                } catch (Throwable th) {
                                                    failure = th;
                                                }
                                            }
                                            answer = new uv(failure);
                                        }
                                        if (!(answer instanceof uv)) {
                                            resolved = answer;
                                        }
                                        resolvedHost = (String) resolved;
                                        resolved = resolvedHost;
                                    }
                                }
                            }
                        }
                        if (resolved == null) {
                            resolvedHost = "";
                            resolved = resolvedHost;
                        }
                        if (!uy.w0(resolvedHost)) {
                            logNative("info", "native remote-host=mdns-resolved");
                        }
                        iceCandidate = NetworkUtils.withAddress(candidate, resolvedHost);
                    }
                }
            }
            PeerConnection n = this.peerConnection;
            boolean rejected = n != null ? !n.addIceCandidate(new IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp)) : true;
            if (rejected) logNative("warning", "native remote-candidate=rejected");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void attachVideoTrack(VideoTrack track) {
        VideoTrack videoTrack = this.videoTrack;
        if (videoTrack == track) return;
        SurfaceViewRenderer renderer = this.renderer;
        if (videoTrack != null) {
            videoTrack.removeSink(renderer);
        }

        this.videoTrack = track;
        track.setEnabled(true);
        track.addSink(renderer);
        logNative("info", "native video-track=attached");
    }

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
        this.peerConnection = null;
        if (connection != null) {
            try { connection.close(); } catch (Throwable th) {}
        }
        if (connection != null) {
            try { connection.dispose(); } catch (Throwable th) {}
        }
        try { this.renderer.clearImage(); } catch (Throwable th) {}
    }

    public final void connect() {
        if (this.closed.get()) {
            return;
        }
        int separator = uy.p0(this.url, '?') ? 38 : 63;
        List profiles = CodecSupport.ITEMS;
        int sdk = Build.VERSION.SDK_INT;
        List h264Decoders = listCodecNames("video/avc");
        List otherDecoders = listCodecNames("");
        String profileParam = "&receiverProfile="
                .concat(sdk <= 23 ? "legacy-android6"
                : CodecSupport.hasAny(h264Decoders) && sdk >= 29 ? "android-modern-h264"
                : CodecSupport.hasAny(h264Decoders) ? "android-balanced-h264"
                : CodecSupport.hasAny(otherDecoders) ? "android-balanced-vp8" : "android-compatibility");
        String endpointUrl = this.url + ((char) separator) + "room=" + this.roomCode + "&role=receiver" + profileParam;
        Object requestResult;
        try {
            k1 requestBuilder = new k1(8);
            requestBuilder.F(endpointUrl);
            requestResult = requestBuilder.h();
        } catch (Throwable th) {
            requestResult = new uv(th);
        }
        Throwable failure = sj.d(requestResult);
        if (failure != null) {
            postStatus("error", "invalid-endpoint");
            AppLogger.error("BrowserCastNative", "Native WSS endpoint rejected", failure);
            return;
        }
        nv request = (nv) requestResult;
        Xp config = this.clientConfig;
        wt webSocketReal = new wt(fz.i, request, new MediaItemBuilder(this), new Random(), config.F, config.G);
        if (request.c.a("Sec-WebSocket-Extensions") != null) {
            webSocketReal.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"));
        } else {
            Wp clientBuilder = new Wp();
            clientBuilder.a = config.h;
            clientBuilder.b = config.i;
            K7.Z(clientBuilder.c, config.j);
            K7.Z(clientBuilder.d, config.k);
            clientBuilder.f = config.m;
            clientBuilder.g = config.n;
            clientBuilder.h = config.o;
            clientBuilder.i = config.p;
            clientBuilder.j = config.q;
            clientBuilder.k = config.r;
            clientBuilder.l = config.s;
            clientBuilder.m = config.t;
            clientBuilder.n = config.u;
            clientBuilder.o = config.v;
            clientBuilder.p = config.w;
            clientBuilder.q = config.x;
            clientBuilder.r = config.y;
            clientBuilder.s = config.z;
            clientBuilder.t = config.A;
            clientBuilder.u = config.B;
            clientBuilder.v = config.C;
            clientBuilder.w = config.D;
            clientBuilder.x = config.E;
            clientBuilder.y = config.F;
            clientBuilder.z = config.G;
            clientBuilder.A = config.H;
            clientBuilder.e = new Gz(4);
            List socketProtocols = wt.w;
            ArrayList list = E7.w0(socketProtocols);
            qs priorKnowledge = qs.H2_PRIOR_KNOWLEDGE;

            if (!list.contains(priorKnowledge) && !list.contains(qs.HTTP_1_1)) {
                throw new IllegalArgumentException(("protocols must contain h2_prior_knowledge or http/1.1: " + list).toString());
            }
            if (list.contains(priorKnowledge) && list.size() > 1) {
                throw new IllegalArgumentException(("protocols containing h2_prior_knowledge cannot use other protocols: " + list).toString());
            }
            if (list.contains(qs.HTTP_1_0)) {
                throw new IllegalArgumentException(("protocols must not contain http/1.0: " + list).toString());
            }
            if (list.contains(null)) {
                throw new IllegalArgumentException("protocols must not contain null");
            }

            list.remove(qs.SPDY_3);
            if (!list.equals(clientBuilder.r)) {
                clientBuilder.A = null;
            }
            List protocols = Collections.unmodifiableList(list);
            clientBuilder.r = protocols;
            Xp cfg = new Xp(clientBuilder);
            k1 upgradeBuilder = request.a();
            upgradeBuilder.s("Upgrade", "websocket");
            upgradeBuilder.s("Connection", "Upgrade");
            upgradeBuilder.s("Sec-WebSocket-Key", webSocketReal.f);
            upgradeBuilder.s("Sec-WebSocket-Version", "13");
            upgradeBuilder.s("Sec-WebSocket-Extensions", "permessage-deflate");
            nv build = upgradeBuilder.h();
            mt call = new mt(cfg, build);
            webSocketReal.g = call;
            Lm callback = new Lm(webSocketReal, build, 26);
            if (!call.l.compareAndSet(false, true)) {
                throw new IllegalStateException("Already Executed");
            }
            Dq platform = Dq.a;
            call.m = Dq.a.g();
            k1 dispatcher = cfg.h;
            jt asyncCall = new jt(call, callback);
            synchronized (dispatcher) {
                ((ArrayDeque) dispatcher.j).add(asyncCall);
            }
            dispatcher.y();
        }
        this.webSocket = webSocketReal;
    }

    public final void restartOnFailure(String reason) {
        if (this.peerConnection == null || this.retryScheduled || this.closed.get()) return;
        this.retryScheduled = true;
        logNative("warning", "native connection=" + reason);
        wt socket = this.webSocket;
        if (socket != null) {
            int generation = this.generation;
            JsonStringValue controlType = new JsonStringValue("control");
            lq typeEntry = new lq("type", controlType);
            JsonStringValue retryAction = new JsonStringValue("retry");
            lq actionEntry = new lq("action", retryAction);
            JsonNumberValue generationValue = new JsonNumberValue(generation);
            LinkedHashMap payload = Gk.C(typeEntry, actionEntry, new lq("generation", generationValue));
            JsonStringValue signalType = new JsonStringValue("signal");
            lq signalTypeEntry = new lq("type", signalType);
            JsonObjectValue payloadObject = new JsonObjectValue(payload);
            LinkedHashMap message = Gk.C(signalTypeEntry, new lq("payload", payloadObject));
            JsonObjectValue messageObject = new JsonObjectValue(message);
            StringBuilder builder = new StringBuilder();
            ProtocolUtils.writeJson(builder, messageObject);
            String text = builder.toString();
            socket.i(text);
        }
        resetSession();
        postStatus("network-error", "webrtc-" + reason);
    }

    public final void onStatsReport(RTCStatsReport report) {
        x2 statsValues = E7.c0(report.getStatsMap().values());
        ActionDispatcher inboundFilter = new ActionDispatcher(28);
        Fw sequence = new Ce(statsValues, true, inboundFilter);

        vf toMembers = new ActionDispatcher(29);
        Iterator it = sequence.iterator();
        Iterable entries;
        if (!it.hasNext()) {
            entries = dd.h;
        } else {
            Object first = toMembers.a(it.next());
            if (!it.hasNext()) {
                entries = aq.z(first);
            } else {
                ArrayList arrayList = new ArrayList();
                arrayList.add(first);
                while (it.hasNext()) {
                    arrayList.add(toMembers.a(it.next()));
                }
                entries = arrayList;
            }
        }

        StatsBaseline baseline = this.lastStats;
        Iterator entryIterator = entries.iterator();
        InboundVideoStats sample;
        Object next;
        Object kind;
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
        } while (!Wi.b(kind, "video"));
        Map videoStats = (Map) next;
        if (videoStats != null) {
            double framesDecoded = CommonUtils.statValue("framesDecoded", videoStats);
            double framesDropped = CommonUtils.statValue("framesDropped", videoStats);
            double freezeCount = CommonUtils.statValue("freezeCount", videoStats);
            double packetsLost = CommonUtils.statValue("packetsLost", videoStats);
            double pliCount = CommonUtils.statValue("pliCount", videoStats);
            double nackCount = CommonUtils.statValue("nackCount", videoStats);
            double totalDecodeTime = CommonUtils.statValue("totalDecodeTime", videoStats);
            double totalProcessingDelay = CommonUtils.statValue("totalProcessingDelay", videoStats);
            double jitterBufferDelay = CommonUtils.statValue("jitterBufferDelay", videoStats);
            double jitterBufferEmittedCount = CommonUtils.statValue("jitterBufferEmittedCount", videoStats);
            StatsBaseline current = new StatsBaseline(framesDecoded, framesDropped, freezeCount, packetsLost, pliCount, nackCount, totalDecodeTime, totalProcessingDelay, jitterBufferDelay, jitterBufferEmittedCount);
            if (baseline == null) {
                baseline = current;
            }
            int width = m3.c0(CommonUtils.statValue("frameWidth", videoStats));
            int height = m3.c0(CommonUtils.statValue("frameHeight", videoStats));
            int framesPerSecond = m3.c0(CommonUtils.statValue("framesPerSecond", videoStats));
            int droppedDelta = m3.c0(CommonUtils.delta(framesDropped, baseline.framesDropped));
            int freezeDelta = m3.c0(CommonUtils.delta(freezeCount, baseline.freezeCount));
            int lostDelta = m3.c0(CommonUtils.delta(packetsLost, baseline.packetsLost));
            int pliDelta = m3.c0(CommonUtils.delta(pliCount, baseline.pliCount));
            int nackDelta = m3.c0(CommonUtils.delta(nackCount, baseline.nackCount));
            double decodeMs = CommonUtils.averageMs(totalDecodeTime, baseline.totalDecodeTime, framesDecoded, baseline.framesDecoded);
            double processingMs = CommonUtils.averageMs(totalProcessingDelay, baseline.totalProcessingDelay, framesDecoded, baseline.framesDecoded);
            double jitterBufferMs = CommonUtils.averageMs(jitterBufferDelay, baseline.jitterBufferDelay, jitterBufferEmittedCount, baseline.jitterBufferEmittedCount);
            sample = new InboundVideoStats(width, height, framesPerSecond, droppedDelta, freezeDelta, lostDelta, pliDelta, nackDelta, decodeMs, processingMs, jitterBufferMs, current);
        }
        if (sample == null) return;
        this.lastStats = sample.baseline;
        long now = System.currentTimeMillis();
        boolean underPressure = sample.framesDroppedDelta >= 2 || sample.packetsLostDelta >= 8 || sample.pliCountDelta > 0;
        long previousLog = this.lastStatsTime;
        // Log on pressure, otherwise at most every 9 seconds
        if (underPressure || previousLog == 0 || now - previousLog >= 9000) {
            String level = underPressure ? "warning" : "info";
            double decodeMs = m3.c0(sample.decodeMs * 10.0) / 10.0;
            double processingMs = m3.c0(sample.processingMs * 10.0) / 10.0;
            double jitterBufferMs = m3.c0(sample.jitterBufferMs * 10.0) / 10.0;
            logNative(level, "native video=" + sample.width + "" + sample.height + "@" + sample.framesPerSecond + " drop=" + sample.framesDroppedDelta + " freeze=" + sample.freezeCountDelta + " lost=" + sample.packetsLostDelta + "" + sample.pliCountDelta + " nack=" + sample.nackCountDelta + " decodeMs=" + decodeMs + " processMs=" + processingMs + " jitterBufferMs=" + jitterBufferMs);
            this.lastStatsTime = now;
        }
        DataChannel channel = this.dataChannel;
        if (channel == null) return;
        if (channel.state() != DataChannel.State.OPEN) return;
        String statsJson = new StringBuilder(320).append("{\"type\":\"receiver-stats\",\"sample\":{\"width\":").append(sample.width).append(",\"height\":").append(sample.height).append(",\"framesPerSecond\":").append(sample.framesPerSecond).append(",\"framesDroppedDelta\":").append(sample.framesDroppedDelta).append(",\"freezeCountDelta\":").append(sample.freezeCountDelta).append(",\"packetsLostDelta\":").append(sample.packetsLostDelta).append(",\"pliCountDelta\":").append(sample.pliCountDelta).append(",\"nackCountDelta\":").append(sample.nackCountDelta).append(",\"decodeMs\":").append(sample.decodeMs).append(",\"processingMs\":").append(sample.processingMs).append(",\"jitterBufferMs\":").append(sample.jitterBufferMs).append(",\"senderIsStatic\":").append(this.senderIsStatic).append("}}").toString();
        Charset utf8 = StandardCharsets.UTF_8;
        byte[] bytes = statsJson.getBytes(utf8);
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false));
    }

    public final void logNative(String level, String message) {
        String sanitized = uy.M0(240, uy.M0(240, message));
        if (!level.equals("warning")) {
            StreamParser parser = AppLogger.parser;
            AppLogger.info("BrowserCast", "Native WebRTC stats ".concat(sanitized));
            return;
        }
        StreamParser parser = AppLogger.parser;
        AppLogger.warn("BrowserCast", "Native WebRTC pressure ".concat(sanitized));
    }

    public final void postStatus(String status, String error) {
        SettingsStatusTask task = new SettingsStatusTask(this, status, error, 9);
        this.handler.post(task);
    }

    public final void stop() {
        if (!this.closed.compareAndSet(false, true)) return;
        Handler mainHandler = this.handler;
        mainHandler.removeCallbacks(this.keepAliveTask);
        mainHandler.removeCallbacks(this.timeoutTask);
        mainHandler.removeCallbacks(this.reconnectTask);
        wt socket = this.webSocket;
        if (socket != null) {
            JsonStringValue type = new JsonStringValue("");
            LinkedHashMap map = Gk.C(new lq("type", type));
            JsonObjectValue message = new JsonObjectValue(map);
            StringBuilder builder = new StringBuilder();
            ProtocolUtils.writeJson(builder, message);
            String text = builder.toString();
            socket.i(text);
        }
        wt socket2 = this.webSocket;
        if (socket2 != null) socket2.b(1_000, "receiver-stop");
        this.webSocket = null;
        IceTimeoutTask shutdownTask = new IceTimeoutTask(this, 0);
        ExecutorService executor = this.executor;
        executor.execute(shutdownTask);
        executor.shutdown();
    }

    public final void runOnExecutor(kf block) {
        if (this.closed.get()) return;
        ExecutorService executor = this.executor;
        if (executor.isShutdown()) return;
        try { executor.execute(new TaskRunnable(4, block)); } catch (Throwable th) {}
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
