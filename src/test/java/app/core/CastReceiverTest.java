/*
 * Exercises the Cast receiver over loopback TLS, with a Robolectric ReceiverService behind a
 * ProtocolCoordinator and an opened PeerSelector as the pool that runs admitted work. Tests
 * connect CastTestClient either to a ReceiverTask routed through ActionHandler or to a single
 * CastChannelHandler, then send framed JSON messages and read each reply in order. They cover
 * heartbeat and receiver status, refusal of malformed or out-of-range requests, a media load that
 * waits for the approval prompt before the playback screen starts, and the start path that binds a
 * TLS port, advertises over NSD and releases both on close. Teardown closes the client, releases
 * the cast-media-1 session and closes the coordinator.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.approval.CastingApprovalActivity;
import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.net.Socket;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastReceiverTest {
    static final String MEDIA = "urn:x-cast:com.google.cast.media";
    static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";

    private final Application app = RuntimeEnvironment.getApplication();
    private ReceiverService service;
    private ProtocolCoordinator coordinator;
    private PeerSelector pool;
    private CastTestClient client;

    @Before
    public void setUp() {
        service = Robolectric.buildService(ReceiverService.class).get();
        coordinator = new ProtocolCoordinator(service);
        // Opened so that runIfOpen runs the tasks handed to it. The start-path test opens the
        // coordinator's own gate separately.
        pool = new PeerSelector(null, 2);
        pool.open();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) client.close();
        // Released even when a test never loaded media, because SessionRegistry is a single shared
        // instance across tests.
        SessionRegistry.INSTANCE.release("cast-media-1");
        coordinator.close();
    }

    private CastTestClient connectAsProgram() throws Exception {
        // The ReceiverTask is passed as the router of the client's own CastTlsServer, which
        // CastTestClient starts on a free port.
        return client = new CastTestClient(new ReceiverTask(coordinator, new ActionHandler(coordinator, pool, 1), 3));
    }

    @Test
    public void connectPingAndReceiverStatus() throws Exception {
        // This uses post, not send, because no reply to CONNECT is read, which keeps the next read
        // for the PING answer.
        connectAsProgram().post("urn:x-cast:com.google.cast.tp.connection", "{\"type\":\"CONNECT\"}");
        assertEquals("PONG", client.send("urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PING\"}").getString("type"));
        JSONObject status = client.send(RECEIVER, "{\"type\":\"GET_STATUS\",\"requestId\":3}");
        assertEquals("RECEIVER_STATUS", status.getString("type"));
        assertEquals(3, status.getInt("requestId"));
        // No application is listed before LAUNCH. After it, the status lists the requested appId
        // first.
        assertEquals(0, status.getJSONObject("status").getJSONArray("applications").length());
        JSONObject launched = client.send(RECEIVER, "{\"type\":\"LAUNCH\",\"appId\":\"CC1AD845\",\"requestId\":4}");
        assertEquals("RECEIVER_STATUS", launched.getString("type"));
        assertEquals("CC1AD845", launched.getJSONObject("status").getJSONArray("applications").getJSONObject(0).getString("appId"));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        connectAsProgram();
        // Unparsable JSON, unknown types on either namespace and out-of-range values each get
        // INVALID_REQUEST. When the request carried a requestId, it is echoed back, as 7 is here.
        assertEquals("INVALID_REQUEST", client.send(MEDIA, "{bad json").getString("type"));
        JSONObject unknown = client.send(MEDIA, "{\"type\":\"DANCE\",\"requestId\":7}");
        assertEquals("INVALID_REQUEST", unknown.getString("type"));
        assertEquals(7, unknown.getInt("requestId"));
        assertEquals("INVALID_REQUEST", client.send(RECEIVER, "{\"type\":\"DANCE\"}").getString("type"));
        // LOAD refusals: a non-http scheme and a URL carrying user info both answer LOAD_FAILED,
        // with or without a requestId.
        assertEquals("LOAD_FAILED", client.send(MEDIA, "{\"type\":\"LOAD\",\"requestId\":8,\"media\":{\"contentId\":\"ftp://127.0.0.1/a.mp4\"}}").getString("type"));
        assertEquals("LOAD_FAILED", client.send(MEDIA, "{\"type\":\"LOAD\",\"media\":{\"contentId\":\"http://user@127.0.0.1/a.mp4\"}}").getString("type"));
        // A negative seek time and a volume level above 1 are each refused.
        assertEquals("INVALID_REQUEST", client.send(MEDIA, "{\"type\":\"SEEK\",\"currentTime\":-1}").getString("type"));
        assertEquals("INVALID_REQUEST", client.send(MEDIA, "{\"type\":\"SET_VOLUME\",\"volume\":{\"level\":1.5}}").getString("type"));
    }

    @Test
    public void mediaLoadGoesThroughApprovalAndCommandsReachThePlayer() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ApprovalStore.active = true;
        // A loopback sender with no id or name. The test expects the approval prompt for it.
        CastingSource source = new CastingSource(CastProtocol.CAST, "127.0.0.1", null, null, null);
        // ProtocolCoordinator.tryAdmit past its licence gate: the Cast pool runs the task (SessionTask kind 4).
        Function1 admitted = new Function1() {
            @Override
            public Object invoke(Object task) {
                // Hands each admitted task to the opened pool's runIfOpen.
                return pool.runIfOpen((Function0) task);
            }
        };
        PlaybackController player = new PlaybackController(service, new SessionInfo("cast-media-1", CastProtocol.CAST, MediaType.VIDEO), source, admitted);
        CastChannelHandler handler = new CastChannelHandler(player, "1", new SessionBinding(coordinator, "1", source, new ActionHandler(coordinator, pool, 1)));
        // Every incoming connection, whatever its address, is routed to this one handler.
        client = new CastTestClient(address -> handler);

        String url = "http://127.0.0.1:9/clip.mp4";
        JSONObject loaded = client.send(MEDIA, "{\"type\":\"LOAD\",\"requestId\":1,\"media\":{\"contentId\":\"" + url
                + "\",\"contentType\":\"video/mp4\",\"metadata\":{\"title\":\"Clip\"}}}");
        // MEDIA_STATUS comes back at once, before the user has answered; the player intent appears
        // only after approval.
        assertEquals("MEDIA_STATUS", loaded.getString("type"));
        // Idling the main looper lets the posted prompt start, so it shows up in the
        // started-activity list.
        shadowOf(getMainLooper()).idle();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(CastingApprovalActivity.class.getName(), prompt.getComponent().getClassName());
        // The real prompt activity is built and its approve button clicked, taking the same path a
        // user does.
        CastingApprovalActivity approval = Robolectric.buildActivity(CastingApprovalActivity.class, prompt).setup().get();
        approval.findViewById(R.id.approval_approve).performClick();
        shadowOf(getMainLooper()).idle();
        java.util.List<Intent> started = drainStarted();
        Intent load = started.get(started.size() - 1); // the started list pops newest first: LOAD, then autoplay's PLAY
        assertEquals(MediaPlaybackActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("com.ralsatro.receiver.playback.LOAD", load.getAction());
        assertEquals("com.ralsatro.receiver.playback.PLAY", started.get(0).getAction());
        assertEquals(url, load.getStringExtra("media_uri"));
        assertEquals("Clip", load.getStringExtra("media_title"));
        // The session is active once playback starts, and the STOP at the end is expected to clear
        // it.
        assertTrue(SessionRegistry.INSTANCE.isActive("cast-media-1"));

        // Each command goes to the playback screen; the next status carries what the screen then reports.
        Object[][] steps = {{"PLAY", PlayerState.PLAYING, 3L, "PLAYING"}, {"PAUSE", PlayerState.PAUSED_PLAYBACK, 5L, "PAUSED"},
                {"SEEK", PlayerState.TRANSITIONING, 12L, "BUFFERING"}};
        for (Object[] step : steps) {
            // currentTime 12.9 is sent with every command. Only SEEK passes it on, as 12 whole
            // seconds; the others leave position_seconds unset, so the default -1 is read.
            assertEquals("MEDIA_STATUS", client.send(MEDIA, "{\"type\":\"" + step[0] + "\",\"currentTime\":12.9,\"requestId\":2}").getString("type"));
            Intent command = drainStarted().get(0);
            assertEquals("com.ralsatro.receiver.playback." + step[0], command.getAction());
            assertEquals("SEEK".equals(step[0]) ? 12L : -1L, command.getLongExtra("position_seconds", -1L));
            // Updates the registry as the screen would after the command. The next GET_STATUS
            // reads from it; for example, TRANSITIONING at 12 s reads as BUFFERING with
            // playbackRate 0.
            PlaybackStatusRegistry.INSTANCE.update("cast-media-1", null, new PlaybackStatus((PlayerState) step[1], url, "", null, "", (Long) step[2], 60L, 100, false));
            JSONObject status = client.send(MEDIA, "{\"type\":\"GET_STATUS\",\"requestId\":3}").getJSONArray("status").getJSONObject(0);
            assertEquals(url, status.getJSONObject("media").getString("contentId"));
            assertEquals(step[3], status.getString("playerState"));
            assertEquals((long) (Long) step[2], status.getLong("currentTime"));
            assertEquals("PLAYING".equals(step[3]) ? 1 : 0, status.getInt("playbackRate"));
        }
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("MEDIA_STATUS", client.send(MEDIA, "{\"type\":\"SET_VOLUME\",\"volume\":{\"level\":0.5}}").getString("type"));
        // Level 0.5 is scaled to the music stream's maximum and rounded, so a maximum of 15 would
        // give 8.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        JSONObject stopped = client.send(MEDIA, "{\"type\":\"STOP\"}");
        assertEquals("MEDIA_STATUS", stopped.getString("type"));
        // STOP ends the session in the registry as well as answering with a status.
        assertFalse(SessionRegistry.INSTANCE.isActive("cast-media-1"));
    }

    private java.util.List<Intent> drainStarted() {
        java.util.List<Intent> started = new java.util.ArrayList<>();
        // Drains every started intent, so later assertions see only what the next command starts.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next);
        return started;
    }

    @Test
    public void startPathBindsAdvertisesAndCloseReleases() throws Exception {
        // The Cast part of ReceiverService.startProtocols, past its licence check (which still guards the gate).
        coordinator.allowsReceivingGate.open();
        // Port 0 lets the system pick a free port. The bound port comes back as the Header's
        // second value, with the server as its first.
        Header bound = coordinator.createPortServer(CastNetUtils.createServerSslContext(), 0, pool);
        CastTlsServer server = (CastTlsServer) bound.first;
        int port = (Integer) bound.second;
        CastDiscovery discovery = new CastDiscovery(service, DeviceProfile.INSTANCE.castServiceInfo(port, "Living Room", "ab-cd"));
        discovery.start();
        // Stored on the coordinator so that coordinator.close() at the end stops both the server
        // and the advertisement.
        coordinator.castServer = server;
        coordinator.socketListener = discovery;
        // Its running condition is the licence gate, closed here: a sender is let go before the handshake.
        try {
            // A null server means close() only shuts the socket. The handshake itself is expected
            // to fail.
            new CastTestClient(null, port).close();
            fail("a sender was served while the licence gate is closed");
        } catch (javax.net.ssl.SSLException expected) {
        }

        NsdServiceInfo probe = new NsdServiceInfo();
        probe.setServiceName("Living Room");
        probe.setServiceType("_googlecast._tcp.");
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        // The shadow keeps the listener for a service of this name and type; it is looked up to
        // read back what was advertised.
        NsdManager.RegistrationListener listener = nsd.getRegistrationListener(probe);
        NsdServiceInfo advertised = nsd.getRegisteredServiceInfo(listener);
        assertEquals(port, advertised.getPort());
        // The id attribute is advertised without the dash: ab-cd becomes abcd.
        assertEquals("abcd", new String(advertised.getAttributes().get("id")));
        assertEquals("Living Room", new String(advertised.getAttributes().get("fn")));

        coordinator.close();
        // Closing the coordinator unregisters the service and frees the port, so a plain connect
        // is refused.
        assertNull(nsd.getRegistrationListener(probe));
        try {
            new Socket("127.0.0.1", port).close();
            fail("port still bound after close");
        } catch (java.net.ConnectException expected) {
        }
    }
}
