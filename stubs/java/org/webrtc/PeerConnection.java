// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A peer connection that answers an offer: the answer is made from the offer's media sections
 * (receive-only, same codecs), one host candidate is gathered once the answer is set, the
 * connection counts as connected once a remote candidate is added, and the offer's tracks are
 * reported through the observer. Callbacks run on the factory's signaling thread.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final Executor signalingThread;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription remoteDescription;
    private SessionDescription localDescription;
    private boolean connected;
    private boolean closed;
    private boolean audioPlayout = true;
    private boolean audioRecording = true;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signalingThread) {
        this.configuration = configuration;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /**
     * Both audio flags are only stored and never read here, while the library's setters switch
     * audio playout and recording.
     */
    public void setAudioPlayout(boolean playout) {
        this.audioPlayout = playout;
    }

    public void setAudioRecording(boolean recording) {
        this.audioRecording = recording;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * Only an offer is accepted here; the library also accepts a remote answer after a local
     * offer.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            List<RtpTransceiver> added = new ArrayList<>();
            synchronized (this) {
                if (closed) {
                    sdpObserver.onSetFailure("Called in wrong state: closed");
                    return;
                }
                if (sdp.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: stable");
                    return;
                }
                remoteDescription = sdp;
                int index = 0;
                for (List<String> section : mediaSections(sdp.description)) {
                    String media = section.get(0).substring(2).split(" ")[0];
                    String direction = attribute(section, "sendrecv", "sendonly", "recvonly", "inactive");
                    boolean sends = direction == null || "sendrecv".equals(direction) || "sendonly".equals(direction);
                    String mid = value(section, "a=mid:");
                    String trackId = mid != null ? mid : String.valueOf(index);
                    if (sends && "video".equals(media)) {
                        added.add(new RtpTransceiver(mid, new RtpReceiver(new VideoTrack("video-" + trackId))));
                    } else if (sends && "audio".equals(media)) {
                        added.add(new RtpTransceiver(mid, new RtpReceiver(new AudioTrack("audio-" + trackId))));
                    }
                    index++;
                }
                transceivers.addAll(added);
            }
            observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
            for (RtpTransceiver transceiver : added) {
                observer.onAddTrack(transceiver.getReceiver(), new MediaStream[0]);
                observer.onTrack(transceiver);
            }
            sdpObserver.onSetSuccess();
        });
    }

    /**
     * The constraints are ignored, and the answer carries random ICE credentials and a random
     * fingerprint tied to no certificate, so no DTLS handshake could succeed against it, unlike
     * the library's answer.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            SessionDescription offer;
            synchronized (this) {
                offer = closed ? null : remoteDescription;
            }
            if (offer == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answerFor(offer.description)));
        });
    }

    /**
     * Gathering is simulated: exactly one host candidate is emitted, on a random port from 49152
     * to 65535 and on the first site-local IPv4 address of an up, non-loopback interface (or
     * loopback). No STUN or TURN is used, so the configured ICE servers are never consulted.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            IceCandidate local;
            synchronized (this) {
                if (closed || remoteDescription == null || sdp.type != SessionDescription.Type.ANSWER) {
                    sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state");
                    return;
                }
                localDescription = sdp;
                String mid = null;
                for (List<String> section : mediaSections(sdp.description)) {
                    mid = value(section, "a=mid:");
                    break;
                }
                local = new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 " + hostAddress() + " " + (49152 + RANDOM.nextInt(16384))
                        + " typ host generation 0 ufrag " + value(sectionLines(sdp.description), "a=ice-ufrag:"));
            }
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(local);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            connectIfReady();
        });
    }

    /**
     * The candidate is kept without being parsed or checked, whereas the library rejects malformed
     * candidates.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        signalingThread.execute(this::connectIfReady);
        return true;
    }

    /**
     * Connected is declared as soon as the local answer is set and any remote candidate exists,
     * with no connectivity check, whereas the library connects only after an ICE check succeeds.
     */
    private void connectIfReady() {
        synchronized (this) {
            if (closed || connected || localDescription == null || remoteCandidates.isEmpty()) {
                return;
            }
            connected = true;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /**
     * A data channel the remote peer opened: reported to the observer, open at once.
     */
    public DataChannel openRemoteDataChannel(String label) {
        // This is not a library method but a test hook standing for a channel the peer creates;
        // the library reports such channels only through onDataChannel.
        DataChannel channel = new DataChannel(label, DataChannel.State.OPEN);
        signalingThread.execute(() -> observer.onDataChannel(channel));
        return channel;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        signalingThread.execute(() -> {
            // Every counter is fixed at zero and only inbound-rtp entries appear, while the
            // library reports measured values and many more stat types.
            long nowUs = System.currentTimeMillis() * 1000L;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            synchronized (this) {
                for (RtpTransceiver transceiver : transceivers) {
                    MediaStreamTrack track = transceiver.getReceiver().track();
                    Map<String, Object> members = new LinkedHashMap<>();
                    members.put("kind", track.kind());
                    members.put("trackIdentifier", track.id());
                    members.put("packetsLost", 0);
                    if (track instanceof VideoTrack) {
                        members.put("framesDecoded", 0L);
                        members.put("framesDropped", 0L);
                    }
                    String id = "IT" + track.id();
                    stats.put(id, new RTCStats(nowUs, "inbound-rtp", id, Collections.unmodifiableMap(members)));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(nowUs, Collections.unmodifiableMap(stats)));
        });
    }

    /**
     * Only marks the connection closed; the library's close also stops its transports and media.
     */
    public synchronized void close() {
        closed = true;
    }

    /**
     * Same as close here; the library's dispose also frees native resources.
     */
    public void dispose() {
        close();
    }

    private static String answerFor(String offer) {
        String ufrag = randomToken(4);
        String pwd = randomToken(24);
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        StringBuilder answer = new StringBuilder();
        answer.append("v=0\r\n")
                .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        for (String line : sectionLines(offer)) {
            if (line.startsWith("a=group:")) {
                answer.append(line).append("\r\n");
            }
        }
        answer.append("a=msid-semantic: WMS\r\n");
        for (List<String> section : mediaSections(offer)) {
            String[] media = section.get(0).substring(2).split(" ");
            StringBuilder mLine = new StringBuilder("m=").append(media[0]).append(" 9");
            for (int i = 2; i < media.length; i++) {
                mLine.append(' ').append(media[i]);
            }
            answer.append(mLine).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:active\r\n");
            String mid = value(section, "a=mid:");
            if (mid != null) {
                answer.append("a=mid:").append(mid).append("\r\n");
            }
            if (!"application".equals(media[0])) {
                String direction = attribute(section, "sendrecv", "sendonly", "recvonly", "inactive");
                boolean sends = direction == null || "sendrecv".equals(direction) || "sendonly".equals(direction);
                answer.append(sends ? "a=recvonly\r\n" : "a=inactive\r\n");
            }
            for (String line : section) {
                if (line.startsWith("a=rtcp-mux") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")
                        || line.startsWith("a=rtcp-fb:") || line.startsWith("a=extmap:") || line.startsWith("a=sctp-port:")
                        || line.startsWith("a=max-message-size:")) {
                    answer.append(line).append("\r\n");
                }
            }
        }
        return answer.toString();
    }

    private static List<String> sectionLines(String sdp) {
        List<String> lines = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                break;
            }
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        List<List<String>> sections = mediaSections(sdp);
        if (!sections.isEmpty()) {
            // Session-level lines first, then the first media section (where ice-ufrag often sits).
            lines.addAll(sections.get(0));
        }
        return lines;
    }

    private static List<List<String>> mediaSections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        List<String> current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                sections.add(current);
            }
            if (current != null && !line.isEmpty()) {
                current.add(line);
            }
        }
        return sections;
    }

    private static String value(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static String attribute(List<String> lines, String... names) {
        for (String line : lines) {
            for (String name : names) {
                if (line.equals("a=" + name)) {
                    return name;
                }
            }
        }
        return null;
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private static String hostAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // Falls back to loopback below.
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
