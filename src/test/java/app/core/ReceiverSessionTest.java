/*
 * Runs a ReceiverSession against a SignalingRelay served over wss on loopback, with an OkHttp
 * WebSocket playing the browser sender. setUp makes a fresh key pair with keytool and uses it both
 * for the relay's server TLS and for the client's trust. The relay hands the sender its messages
 * through a WebSocket listener that queues them in toSender, and nextSignal takes them out in
 * order. Because the receiver works on other threads and posts to the main looper, await() idles
 * that looper while polling and, on timeout, fails with the app log lines written since the test
 * began. The tests cover a full offer, answer, candidate and stop exchange, reconnects with
 * doubling delays, the room code and sender URL the screen shows, and how the room is dropped when
 * access is not verified.
 */
package app.core;

import android.os.Looper;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.ui.BrowserCastActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signaling.SignalingRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiverSessionTest {
    private static final String ROOM = "123456";
    /**
     * A minimal offer with one send-only VP8 video section, mid 0; the answer must repeat its m=
     * line and be recvonly.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";

    /**
     * Filled on the WebSocket's listener thread and drained by nextSignal, which waits up to 10 s
     * for each message.
     */
    private final BlockingQueue<JSONObject> toSender = new LinkedBlockingQueue<>();
    /**
     * log() keeps only entries from this time on, leaving out lines from earlier tests in the same
     * JVM.
     */
    private final long startedAt = System.currentTimeMillis();
    private File keyStore;
    private SSLContext clientTls;
    private X509TrustManager trust;
    private SignalingRelay relay;
    private BrowserCastActivity activity;
    private ReceiverSession session;
    private WebSocket sender;

    /** The relay serves wss with a certificate the test makes; the platform trust store (the receiver's) holds it. */
    @Before
    public void setUp() throws Exception {
        // Each run uses a new file name in the temp directory; tearDown deletes it.
        keyStore = new File(System.getProperty("java.io.tmpdir"), "relay-" + System.nanoTime() + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "relay",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // A nonzero exit means no keystore was made, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same keystore, so they trust the self-made certificate
        // that the relay presents.
        trustManagers.init(keys);
        trust = (X509TrustManager) trustManagers.getTrustManagers()[0];
        clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trustManagers.getTrustManagers(), null);
        // These properties are cleared in tearDown, so later tests get the default trust store
        // back.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        relay = new SignalingRelay(120);
        relay.useHttps(serverTls.getSocketFactory());
        relay.start();

        // get() without setup() runs no lifecycle callback, so onCreate never binds the views; the
        // lines below assign the same fields from the layout.
        activity = Robolectric.buildActivity(BrowserCastActivity.class).get();
        // The screen's views, bound as onCreate binds them past its consent check.
        activity.setContentView(R.layout.activity_browser_cast);
        activity.renderer = activity.findViewById(R.id.browser_cast_renderer);
        activity.connectionPanel = activity.findViewById(R.id.browser_cast_connection_panel);
        activity.statusView = activity.findViewById(R.id.browser_cast_status);
        activity.backButton = activity.findViewById(R.id.action_browser_cast_back);
        activity.roomCodeView = activity.findViewById(R.id.browser_cast_room_code);
        activity.senderUrlView = activity.findViewById(R.id.browser_cast_sender_url);
        activity.settingsButton = activity.findViewById(R.id.action_browser_cast_settings);
    }

    @After
    public void tearDown() throws Exception {
        // The ICE server, the receiver, the sender socket and then the relay are closed; 1000 is
        // the WebSocket normal-closure code.
        activity.closeIceServer();
        if (session != null) session.stop();
        if (sender != null) sender.close(1000, null);
        relay.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        keyStore.delete();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked every 20 ms for up to 10 s, and the main looper is idled before
        // each check so posted UI updates have run.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what + "\n" + log());
    }

    private void awaitStatus(String text) throws InterruptedException {
        await(text, () -> text.equals(activity.statusView.getText().toString()));
    }

    /** The app log's lines since this test began. */
    private String log() {
        StringBuilder lines = new StringBuilder();
        // The entries are copied under the buffer's lock before they are read.
        synchronized (AppLogger.buffer) {
            for (Object entry : new ArrayList<Object>(AppLogger.buffer.getEntries())) {
                if (((LogEntry) entry).time >= startedAt) lines.append(((LogEntry) entry).message).append('\n');
            }
        }
        return lines.toString();
    }

    private void signal(JSONObject payload) throws Exception {
        sender.send(new JSONObject().put("type", "signal").put("payload", payload).toString());
    }

    private JSONObject nextSignal(String type) throws Exception {
        // poll returns null after 10 s with no message, and the next line then throws, failing the
        // test.
        JSONObject message = toSender.poll(10, TimeUnit.SECONDS);
        assertEquals("signal", message.getString("type"));
        JSONObject payload = message.getJSONObject("payload");
        assertEquals(type, payload.getString("type"));
        return payload;
    }

    /** A browser joins the room as its sender; what the relay passes it is queued in toSender. */
    private void joinSender(String room) {
        // The client trusts only the test's certificate, through the same trust manager.
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(clientTls.getSocketFactory(), trust).build();
        sender = client.newWebSocket(new Request.Builder().url(relay.endpoint(true) + "?room=" + room + "&role=sender").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            toSender.add(new JSONObject(text));
                        } catch (Exception e) {
                            // Parse failures on the listener thread are rethrown there instead of
                            // being queued.
                            throw new IllegalStateException(e);
                        }
                    }
                });
    }

    @Test
    public void receiverJoinsAnswersTheSenderExchangesCandidatesAndStopsOnControl() throws Exception {
        session = new ReceiverSession(activity, activity.renderer, relay.endpoint(true), ROOM, null, null, new ReceiverStatusListener(activity));

        await("receiver in the room", () -> relay.receiverProfile(ROOM) != null);
        // The receiver joins with a profile name of the form android- followed by lowercase
        // letters, digits and dashes.
        assertTrue(relay.receiverProfile(ROOM), relay.receiverProfile(ROOM).matches("android-[a-z0-9-]+"));
        awaitStatus(activity.getString(R.string.browser_cast_waiting_countdown, 120L));
        // The emulated clock moves one second, and the countdown status must go from 120 to 119.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitStatus(activity.getString(R.string.browser_cast_waiting_countdown, 119L));

        joinSender(ROOM);
        awaitStatus(activity.getString(R.string.browser_cast_sender_ready));

        // The generation 7 must come back on the answer and on each local candidate.
        signal(new JSONObject().put("type", "offer").put("sdp", OFFER).put("generation", 7));
        JSONObject answer = nextSignal("answer");
        assertEquals(7, answer.getInt("generation"));
        assertTrue(answer.getString("sdp"), answer.getString("sdp").contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        assertTrue(answer.getString("sdp"), answer.getString("sdp").contains("a=recvonly"));
        JSONObject local = nextSignal("candidate");
        assertEquals(7, local.getInt("generation"));
        // The receiver's own candidate must be a UDP host candidate for component 1.
        assertTrue(local.toString(), local.getJSONObject("candidate").getString("candidate").matches("candidate:\\S+ 1 udp \\d+ \\S+ \\d+ typ host.*"));

        signal(new JSONObject().put("type", "candidate").put("generation", 7).put("candidate", new JSONObject()
                .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)));
        // Connection is seen only in the app log, so the test waits for that line.
        await("peer connected", () -> log().contains("native connection=pc-connected"));

        signal(new JSONObject().put("type", "control").put("action", "stop").put("generation", 7));
        awaitStatus(activity.getString(R.string.browser_cast_disconnected));
        // The stop control also releases the peer connection.
        assertNull(session.peerConnection);
    }

    @Test
    public void lostRelayIsRetriedWithADoublingBackoff() throws Exception {
        session = new ReceiverSession(activity, activity.renderer, relay.endpoint(true), ROOM, null, null, new ReceiverStatusListener(activity));
        awaitStatus(activity.getString(R.string.browser_cast_waiting_countdown, 120L));

        relay.close();
        // Each failure schedules the next attempt on the main looper's (emulated) clock: 1 s, then 2 s; the attempt's own
        // failure (a real socket) is awaited before the clock moves on.
        for (int attempt = 1; attempt <= 2; attempt++) {
            // A copy of the loop counter, because the lambda below needs an effectively final
            // value.
            int failures = attempt;
            await("failure " + attempt + " scheduled", () -> session.retryCount == failures && session.handler.hasCallbacks(session.reconnectTask));
            // The delay is 1000 << (attempt - 1) ms: 1000 for the first failure and 2000 for the
            // second. The clock stops one millisecond short and the retry must still be pending;
            // the next millisecond fires it.
            shadowOf(Looper.getMainLooper()).idleFor((1000L << (attempt - 1)) - 1, TimeUnit.MILLISECONDS);
            assertTrue(session.handler.hasCallbacks(session.reconnectTask));
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        }
        // Each retry fails against the closed relay, so two fired retries bring the count to 3.
        await("third failure", () -> session.retryCount == 3);
    }

    private void openRoomWith(String signalingUrl) {
        // commit() writes synchronously, so openRoom reads the new signaling URL.
        activity.getSharedPreferences("ralsatro_settings", 0).edit().putString("browser_cast_signaling_url", signalingUrl).commit();
        activity.openRoom();
    }

    @Test
    public void theRoomShowsItsCodeAndSenderUrl() throws Exception {
        // Past the screen's consent, lease and entitlement checks: the room as handleState opens it.
        openRoomWith(relay.endpoint(true));
        session = activity.receiver;
        String code = activity.roomCodeView.getText().toString();
        // The shown code is six digits split by a space, with no leading zero, such as "123 456";
        // the relay knows the room by the same digits without the space.
        assertTrue(code, code.matches("[1-9][0-9]{2} [0-9]{3}"));
        assertEquals(ParsedUrl.parse(relay.endpoint(true)).senderUrl, activity.senderUrlView.getText().toString());
        await("receiver in the room", () -> relay.receiverProfile(code.replace(" ", "")) != null);
    }

    @Test
    public void aSenderConnectingWithoutVerifiedAccessLeavesNoStaleRoom() throws Exception {
        // The room as handleState opens it; this host verifies no lease, so the room is not marked active.
        openRoomWith(relay.endpoint(true));
        // The receiver is kept here because the screen's own field is cleared when the room is
        // dropped.
        session = activity.receiver;
        await("receiver in the room", () -> relay.receiverProfile(activity.roomCode) != null);
        joinSender(activity.roomCode);
        awaitStatus(activity.getString(R.string.browser_cast_sender_ready));
        signal(new JSONObject().put("type", "offer").put("sdp", OFFER).put("generation", 1));
        nextSignal("answer");
        signal(new JSONObject().put("type", "candidate").put("generation", 1).put("candidate", new JSONObject()
                .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)));
        await("peer connected", () -> log().contains("native connection=pc-connected"));

        // "connected" fails the entitlement check: the receiver is stopped and the screen keeps none of the room, so
        // the next allowed state opens a fresh one.
        await("the room dropped", () -> activity.receiver == null);
        // The receiver that was kept is closed, and the screen holds no session or ICE server
        // afterwards.
        assertTrue(session.closed.get());
        assertNull(activity.session);
        assertNull(activity.iceServer);
    }
}
