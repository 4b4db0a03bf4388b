/*
 * Builds the RAOP server the way the service wires it, with a loopback RTSP port, a TimingServer
 * and a RaopPlayback, then talks to it over real sockets. exchange() sends one RTSP request with a
 * binary plist body and reads back the headers and body, and plist() parses that body. Several
 * tests stand in for admission by invoking an AcceptTask directly, which makes an audio session
 * current before RTSP or RTP traffic arrives. SessionRegistry.INSTANCE and the shadow codec lists
 * are static, so tearDown ends every session and resets the codecs for the next test.
 */
package app.core;

import android.media.MediaFormat;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.ralsatro.receiver.service.ReceiverService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import static org.junit.Assert.*;

/** The RAOP server as ReceiverService builds it: RTSP on loopback, RTP audio into the AudioTrack, timing replies. */
@RunWith(RobolectricTestRunner.class)
public class RaopAudioTest {
    /**
     * Started in setUp; its port goes to the server, and tests compare it with the timingPort the
     * session SETUP answers.
     */
    private TimingServer timing;
    private RaopPlayback playback;
    private RaopServer server;
    private RaopEndpoint endpoint;
    private ProtocolCoordinator staging;
    /**
     * Kept so a test can look up the RTSP session the server made for the loopback host.
     */
    private SessionCache sessions;

    @Before
    public void setUp() throws Exception {
        ReceiverService service = Robolectric.buildService(ReceiverService.class).get();
        // One coordinator is shared by the event handler, the session cache and the AcceptTasks
        // the tests invoke, so they all see the same staging.
        staging = new ProtocolCoordinator(service);
        PeerSelector pool = new PeerSelector(null, 2);
        ActionHandler controller = new ActionHandler(staging, pool, 0);
        PreferencesStore settings = new PreferencesStore(service, 0);
        MirrorApprovalManager policy = new MirrorApprovalManager();
        MirrorStream mirror = new MirrorStream(new ConnectionFactory(staging, pool, 2), source -> policy.admissionState((String) source), source -> policy.isApproved((String) source), settings.getInstallationId());
        timing = new TimingServer();
        int timingPort = timing.start();
        playback = new RaopPlayback();
        // The session cache needs the server, but the server constructor takes the cache; the ref
        // is handed over empty and filled with the server once it is built.
        RaopServerRef ref = new RaopServerRef();
        DeviceConfig device = new DeviceConfig("TV", settings.generateMacAddress(), settings.getInstallationId(), settings.getPublicKeyString(), 60f, 60f);
        // Accepting and admitting a sender ask the receiving gate (behind the licence lease): the test starts past it.
        ref.raopServer = new RaopServer(playback, timingPort, new RaopEventHandler(staging, controller, playback, 5), new RecordLambda(5),
                new Function0() {
                    @Override
                    public Object invoke() {
                        return true;
                    }
                }, new Function1() {
                    @Override
                    public Object invoke(Object host) {
                        // As the real admission: while another session is current, a new sender is busy.
                        return SessionRegistry.INSTANCE.currentSession() != null ? Admission.BUSY : Admission.ACCEPTED;
                    }
                },
                sessions = new SessionCache(settings, staging, controller, ref, device, mirror.encryptionContext(), timingPort, policy, mirror, playback),
                new CallbackFunction(6, device));
        server = (RaopServer) ref.raopServer;
        // The returned endpoint carries the RTSP port and the ports b and c, which the audio SETUP
        // answer reports as dataPort and controlPort.
        endpoint = server.start();
    }

    @After
    public void tearDown() {
        // Each server and socket is closed so the next test can bind fresh ports.
        server.close();
        timing.close();
        playback.close();
        // The registry is a singleton, so a session left current would make the next test's
        // admission answer BUSY.
        SessionRegistry.INSTANCE.endAll();
        // The shadow codecs are static, so a codec registered by one test would otherwise still be
        // there in the next.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    /**
     * Sends one request with CSeq 1 and returns the response's header block and its body.
     */
    private static String[] exchange(Socket socket, String method, byte[] body) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write((method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: 1\r\nContent-Type: application/x-apple-binary-plist\r\nContent-Length: "
                + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Bytes are read one at a time so that nothing past the blank line is consumed; the body
        // is then read exactly to Content-Length.
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            int b = in.read();
            // The server closed the stream before finishing its headers; the partial headers go
            // into the failure message.
            if (b < 0) {
                throw new AssertionError("closed: " + head);
            }
            head.write(b);
        }
        String headers = head.toString("US-ASCII");
        // (?s) lets .* span lines. A response with no Content-Length header leaves the string
        // unchanged, so parseInt throws.
        int length = Integer.parseInt(headers.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        byte[] answer = new byte[length];
        new DataInputStream(in).readFully(answer);
        // ISO-8859-1 maps every byte to one char, so plist() can turn the body back into the same
        // bytes.
        return new String[] {headers, new String(answer, StandardCharsets.ISO_8859_1)};
    }

    private static NSDictionary plist(String[] response) throws Exception {
        return (NSDictionary) BinaryPropertyListParser.parse(response[1].getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void setupRecordAndTeardownOverRtsp() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", endpoint.port)) {
            NSDictionary session = new NSDictionary();
            session.put("et", 0);
            String[] setup = exchange(socket, "SETUP", BinaryPropertyListWriter.writeToArray(session));
            assertTrue(setup[0], setup[0].startsWith("RTSP/1.0 200"));
            // The session SETUP answers with the TimingServer's own UDP port.
            assertEquals(timing.socket.getLocalPort(), ((com.dd.plist.NSNumber) plist(setup).get("timingPort")).intValue());

            // Receiving is not allowed here (no lease): the audio stream is refused.
            String[] refused = exchange(socket, "SETUP", audioSetup());
            assertTrue(refused[0], refused[0].startsWith("RTSP/1.0 403"));

            String[] record = exchange(socket, "RECORD", new byte[0]);
            assertTrue(record[0], record[0].startsWith("RTSP/1.0 200") && record[0].contains("Audio-Latency: 11025\r\n"));

            String[] teardown = exchange(socket, "TEARDOWN", new byte[0]);
            assertTrue(teardown[0].startsWith("RTSP/1.0 200"));
            // After TEARDOWN the server closes the connection, so the next read returns end of
            // stream.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /**
     * Builds a SETUP body with a single stream under "streams".
     */
    private static byte[] audioSetup() throws Exception {
        NSDictionary audio = new NSDictionary();
        NSDictionary stream = new NSDictionary();
        stream.put("type", 96);
        stream.put("ct", 8);
        // A standard writer puts 44100 in the 2-byte integer form.
        stream.put("sr", 44100);
        audio.put("streams", new NSArray(stream));
        return BinaryPropertyListWriter.writeToArray(audio);
    }

    @Test
    public void admittedAudioSetupAnswersTheRtpPortsAndTeardownFreesTheSession() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", endpoint.port)) {
            NSDictionary session = new NSDictionary();
            session.put("et", 0);
            exchange(socket, "SETUP", BinaryPropertyListWriter.writeToArray(session));
            // The session SETUP above created the RTSP session for the loopback host; its audio
            // relay is taken here so the test can mark it admitted.
            SessionRelay relay = ((RequestRouter) sessions.getOrCreate("127.0.0.1", null)).streamSession.onAudioConfigured;
            // Past the receiving gate: the audio session as SessionRelay's admitted AcceptTask opens it.
            AdmissionLaunch status = new AdmissionLaunch();
            new AcceptTask(new SessionInfo("airplay-audio-t", CastProtocol.AIRPLAY, MediaType.AUDIO), staging, status, playback,
                    new AnnounceParams(null, null, 480, 44100, 2, new byte[0], 8)).invoke();
            // With audioActive set and the session id given, the next audio SETUP finds admission
            // already done and answers 200 with the stream ports.
            relay.audioActive.value = true;
            relay.sessionId = "airplay-audio-t";

            NSDictionary stream = (NSDictionary) ((NSArray) plist(exchange(socket, "SETUP", audioSetup())).get("streams")).objectAtIndex(0);
            assertEquals(endpoint.b, ((NSNumber) stream.get("dataPort")).intValue());
            assertEquals(endpoint.c, ((NSNumber) stream.get("controlPort")).intValue());
            assertEquals(44100, playback.pendingConfig.get().sampleSize);
            assertTrue(exchange(socket, "TEARDOWN", new byte[0])[0].startsWith("RTSP/1.0 200"));
            // TEARDOWN also ends the session that AcceptTask made current.
            assertNull(SessionRegistry.INSTANCE.currentSession());
        }
        // Torn down, the next audio stream asks for admission again (refused here, without a lease).
        try (Socket again = new Socket("127.0.0.1", endpoint.port)) {
            assertTrue(exchange(again, "SETUP", audioSetup())[0].startsWith("RTSP/1.0 403"));
        }
    }

    @Test
    public void aSecondSenderRefusedAsBusyLeavesTheFirstSendersAudioPlaying() throws Exception {
        // The first sender's session becomes current here, so the server's admission function
        // answers BUSY for any new host.
        AdmissionLaunch status = new AdmissionLaunch();
        new AcceptTask(new SessionInfo("airplay-audio-t", CastProtocol.AIRPLAY, MediaType.AUDIO), staging, status, playback,
                new AnnounceParams(null, null, 480, 44100, 2, new byte[0], 8)).invoke();
        assertEquals(Admission.ACCEPTED, status.status);
        try (Socket second = new Socket("127.0.0.1", endpoint.port)) {
            assertTrue(exchange(second, "SETUP", audioSetup())[0].startsWith("RTSP/1.0 453"));
        }
        // The test waits for the refused connection's worker to finish before checking state, so
        // the checks don't race its cleanup.
        assertTrue("refused connection's worker ended", server.clients.awaitIdle());
        assertNotNull("first sender's audio still configured", playback.pendingConfig.get());
        assertEquals("airplay-audio-t", SessionRegistry.INSTANCE.currentSession().sessionId);
    }

    /**
     * A session SETUP carrying these et and ekey values must be refused with 403.
     */
    @Test
    public void fairPlayEncryptedSetupIsRefused() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", endpoint.port)) {
            NSDictionary session = new NSDictionary();
            session.put("et", 32);
            session.put("ekey", new NSData(new byte[72]));
            assertTrue(exchange(socket, "SETUP", BinaryPropertyListWriter.writeToArray(session))[0].startsWith("RTSP/1.0 403"));
        }
    }

    @Test
    public void rtpAacEldFramesInOrderReachTheAudioTrackAndLateOrDuplicateAreDropped() throws Exception {
        List<byte[]> decoded = new ArrayList<>();
        // The fake codec copies its input to its output, so the PCM written to the AudioTrack is
        // exactly the RTP payload and can be compared byte for byte.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        // The decoder is registered under its name and its MIME type, and listed in MediaCodecList
        // with a 44100 Hz stereo format, so a lookup either way finds it.
        ShadowMediaCodec.addDecoder("c2.test.aac.decoder", passThrough);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The listener stores a copy of each written buffer; the list's own monitor guards it
        // against the polling reads below.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (decoded) {
                decoded.add(data.clone());
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // The admitted audio SETUP (past the receiving gate) opens the session with these parameters.
            AdmissionLaunch status = new AdmissionLaunch();
            new AcceptTask(new SessionInfo("airplay-audio-test", CastProtocol.AIRPLAY, MediaType.AUDIO), staging, status, playback,
                    new AnnounceParams(null, null, 480, 44100, 2, new byte[0], 8)).invoke();
            assertEquals(Admission.ACCEPTED, status.status);

            // Each frame is filled with fill*10+1, so a, b and c hold 11, 21 and 31, and the stray
            // frames hold 91 and 81; any stray byte in the output would show.
            byte[] a = frame(1), b = frame(2), c = frame(3);
            try (DatagramSocket sender = new DatagramSocket()) {
                rtp(sender, 100, a);
                rtp(sender, 101, b);
                // The repeat of sequence 101 with different bytes and the late sequence 100 must
                // both be dropped.
                rtp(sender, 101, frame(9));
                rtp(sender, 100, frame(8));
                rtp(sender, 102, c);
            }
            long end = System.currentTimeMillis() + 5000;
            // The loop waits for the three kept frames (3 * 960 = 2880 bytes) or gives up after 5
            // s.
            while (total(decoded) < 3 * 960 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The extra 200 ms lets any wrongly accepted frame reach the listener, where it would
            // make the comparison fail.
            Thread.sleep(200);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            synchronized (decoded) {
                for (byte[] part : decoded) {
                    pcm.write(part);
                }
            }
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(a);
            expected.write(b);
            expected.write(c);
            assertArrayEquals(expected.toByteArray(), pcm.toByteArray());
        } finally {
            // ShadowAudioTrack listeners are static, so this one is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private static byte[] frame(int fill) {
        byte[] pcm = new byte[960];
        Arrays.fill(pcm, (byte) (fill * 10 + 1));
        return pcm;
    }

    private void rtp(DatagramSocket sender, int sequence, byte[] payload) throws Exception {
        // A 12-byte RTP header, then the payload: version byte, payload type 96, the sequence
        // number, timestamp sequence*480 (sequence 100 gives 48000), and a fixed SSRC.
        byte[] packet = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) 0x60).putShort((short) sequence)
                .putInt(sequence * 480).putInt(0x1234).put(payload).array();
        sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), endpoint.b));
        // A short pause between packets keeps their arrival order the same as their send order.
        Thread.sleep(10);
    }

    private static int total(List<byte[]> parts) {
        // The sum is taken under the same monitor the listener appends under.
        synchronized (parts) {
            int sum = 0;
            for (byte[] part : parts) {
                sum += part.length;
            }
            return sum;
        }
    }

    @Test
    public void timingRequestGetsATimingReply() throws Exception {
        byte[] request = new byte[48];
        request[0] = (byte) 0x80;
        request[1] = (byte) 0xd2;
        request[3] = 7;
        byte[] transmit = {1, 2, 3, 4, 5, 6, 7, 8};
        // The 8 transmit bytes go at offset 24 of the request, and the reply must echo them at
        // offsets 8 to 15.
        System.arraycopy(transmit, 0, request, 24, 8);
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.setSoTimeout(3000);
            sender.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), timing.socket.getLocalPort()));
            DatagramPacket reply = new DatagramPacket(new byte[128], 128);
            sender.receive(reply);
            assertEquals(48, reply.getLength());
            byte[] data = Arrays.copyOf(reply.getData(), reply.getLength());
            assertEquals((byte) 0xd3, data[1]);
            assertArrayEquals(transmit, Arrays.copyOfRange(data, 8, 16));
            // The masking reads the 32-bit seconds as unsigned, because NTP seconds since 1900
            // exceed the int range.
            long seconds = ByteBuffer.wrap(data, 24, 4).getInt() & 0xffffffffL;
            // The reply's seconds must equal the current Unix seconds plus
            // TimingServer.NTP_EPOCH_OFFSET, within 5.
            assertEquals(System.currentTimeMillis() / 1000 + TimingServer.NTP_EPOCH_OFFSET, seconds, 5);
        }
    }
}
