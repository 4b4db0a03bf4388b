/*
 * Drives the Windows control server over real loopback sockets. setUp builds a ReceiverService,
 * turns approval on, allows overlays and starts a ControlServer. Each test writes raw HTTP to
 * server.port and reads until the server closes the connection. A right PIN leaves a pending
 * approval, and the test runs its task by hand to open the stream activity; wrong PINs, malformed
 * requests and a client reported outside the LAN get error answers. tearDown clears the pending
 * approval, the approval flag and the sessions, which are static and would otherwise leak into the
 * next test.
 */
package app.core;

import android.content.Intent;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.WindowsStreamActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Windows control server: pairing by PIN, the approval prompt, and its error answers. */
@RunWith(RobolectricTestRunner.class)
public class WindowsPairingTest {
    private ReceiverService service;
    private ControlServer server;

    @Before
    public void setUp() {
        // Only the service object is used; no lifecycle call is made on it.
        service = Robolectric.buildService(ReceiverService.class).get();
        ApprovalStore.active = true;
        ShadowSettings.setCanDrawOverlays(true);
        server = new ControlServer(() -> "127.0.0.1", new TaskDispatcher(1, new ProtocolCoordinator(service)), id -> null, () -> true);
        server.start();
    }

    @After
    public void tearDown() {
        server.close();
        // A refused pairing leaves pending null, so an approval is removed, by its request key,
        // only when one was created.
        if (ApprovalStore.pending != null) {
            ApprovalStore.INSTANCE.remove(ApprovalStore.pending.request.requestKey);
        }
        ApprovalStore.active = false;
        SessionRegistry.INSTANCE.endAll();
    }

    private String send(String raw) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", server.port)) {
            socket.getOutputStream().write(raw.getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only at end of stream, so this waits until the server closes
            // its side after answering.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String post(String path, String body) throws IOException {
        // Content-Length is the body's char count. That equals its UTF-8 byte count only for ASCII
        // bodies, so the non-ASCII test builds its own header.
        return send("POST " + path + " HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    @Test
    public void rightPinAsksApprovalAndOpensTheStreamWithPortsAndKey() throws Exception {
        // The test expects the server's PIN to be the value MediaHelper.sourceLabel holds once the
        // server has started.
        assertEquals(server.pin, MediaHelper.sourceLabel);
        String answer = post("/pair", "{\"pin\":\"" + server.pin + "\",\"name\":\"Desk PC\",\"width\":1280,\"height\":720,\"fps\":30}");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        // The JSON body starts four characters after the blank line that ends the headers.
        JSONObject json = new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
        byte[] key = Base64.getDecoder().decode(json.getString("udp_authentication_key"));
        // The key is sent as Base64 and must decode to exactly 32 bytes.
        assertEquals(32, key.length);

        PendingApproval pending = ApprovalStore.pending;
        assertNotNull("the sender waits for approval", pending);
        String sessionId = pending.request.requestKey;
        assertTrue(sessionId.startsWith("windows-"));
        // Past the receiving gate (behind the lease check) the approved request runs this task.
        StreamConfig config = (StreamConfig) ((ProtocolTask) pending.onApproved).arg2;
        // Invoking the task directly, on this thread, must start WindowsStreamActivity and mark
        // the session active, as checked below.
        new SessionTask(sessionId, service, config, 6).invoke();

        Intent started = nextStarted(WindowsStreamActivity.class);
        // Each port named in the pairing answer must reach the activity as an extra, together with
        // the same key and session id.
        assertEquals(json.getInt("video_port"), started.getIntExtra("windows_video_port", -1));
        assertEquals(json.getInt("audio_port"), started.getIntExtra("windows_audio_port", -1));
        assertEquals(json.getInt("cursor_port"), started.getIntExtra("windows_cursor_port", -1));
        assertArrayEquals(key, started.getByteArrayExtra("windows_udp_authentication_key"));
        assertEquals(sessionId, started.getStringExtra("windows_session_id"));
        // The width comes from the pairing request body, 1280.
        assertEquals(1280, started.getIntExtra("windows_width", 0));
        assertTrue(SessionRegistry.INSTANCE.isActive(sessionId));
    }

    @Test
    public void aSenderNameWithNonAsciiLettersPairs() throws Exception {
        String body = "{\"pin\":\"" + server.pin + "\",\"name\":\"B\u00fcro-PC\"}";
        // Here the length is counted in UTF-8 bytes. "Büro-PC" is 7 characters but 8 bytes,
        // because ü takes two.
        String answer = send("POST /pair HTTP/1.1\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        // The name must reach the approval task's StreamConfig unchanged.
        assertEquals("B\u00fcro-PC", ((StreamConfig) ((ProtocolTask) ApprovalStore.pending.onApproved).arg2).name);
    }

    /**
     * Takes intents off the host's queue of started activities until one for the given class
     * appears; intents passed over on the way are dropped from the queue.
     */
    static Intent nextStarted(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        // An empty queue means no matching activity was started since the queue was last read.
        throw new AssertionError("not started: " + activity);
    }

    @Test
    public void wrongPinBadRequestHandlerErrorAndNonLanClientAreRefused() throws Exception {
        // Prefixing x makes the PIN differ from server.pin, whatever its value.
        String wrong = post("/pair", "{\"pin\":\"x" + server.pin + "\"}");
        assertTrue(wrong, wrong.startsWith("HTTP/1.1 403") && wrong.endsWith("{\"error\":\"invalid_pin\"}"));
        // A refused PIN must not create an approval request.
        assertNull(ApprovalStore.pending);

        // A line that is not an HTTP request line gets 400 bad_request. A well-formed request
        // whose body is not JSON gets invalid_request instead.
        String bad = send("NONSENSE\r\n\r\n");
        assertTrue(bad, bad.startsWith("HTTP/1.1 400") && bad.endsWith("{\"error\":\"bad_request\"}"));

        String invalid = post("/pair", "not json");
        assertTrue(invalid, invalid.startsWith("HTTP/1.1 400") && invalid.endsWith("{\"error\":\"invalid_request\"}"));

        // A client outside the LAN: the connection the accept loop hands on, its far end a public address.
        try (ServerSocket far = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket really connects over loopback; only the remote address the server reads
            // is replaced.
            Socket outside = new Socket() {
                @Override
                public InetAddress getInetAddress() {
                    return new InetSocketAddress("203.0.113.9", 1).getAddress();
                }
            };
            outside.connect(far.getLocalSocketAddress());
            try (Socket client = far.accept()) {
                // Handing the socket straight to MultiTask runs the server's connection handling
                // on this thread, without the accept loop.
                new MultiTask(server, outside, 16).invoke();
                // Whatever the server writes to outside arrives here, and readAllBytes ends when
                // the server closes that socket.
                String refused = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(refused, refused.startsWith("HTTP/1.1 403") && refused.endsWith("{\"error\":\"lan_only\"}"));
            }
        }
    }
}
