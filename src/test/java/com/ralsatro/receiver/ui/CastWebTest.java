/*
 * Feeds Cast channel messages through CastTestClient into a CastChannelHandler wired to a
 * hand-built coordinator, session binding and player. The tests check the replies and the
 * CastWebActivity that each request opens or finishes. setUp builds the whole chain without
 * creating ReceiverService, so the service's own startup checks never run. tearDown releases the
 * cast-web-1 session held in the static SessionRegistry before closing the client and the
 * coordinator. open() idles the main looper so the posted start happens, then builds the activity
 * from the intent it left.
 */
package com.ralsatro.receiver.ui;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import app.core.ActionHandler;
import app.core.CastChannelHandler;
import app.core.CastEventListener;
import app.core.CastProtocol;
import app.core.CastTestClient;
import app.core.CastWebParams;
import app.core.CastingSource;
import app.core.MediaType;
import app.core.PeerSelector;
import app.core.PlaybackController;
import app.core.ProtocolCoordinator;
import app.core.SessionBinding;
import app.core.SessionInfo;
import app.core.SessionRegistry;
import app.core.SessionTask;

import com.ralsatro.receiver.service.ReceiverService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastWebTest {
    /**
     * Namespaces of the page channel and the media channel; a reply carries the namespace its
     * request came on.
     */
    static final String WEB = "urn:x-cast:com.example.web";
    static final String MEDIA = "urn:x-cast:com.google.cast.media";

    private final Application app = RuntimeEnvironment.getApplication();
    private ProtocolCoordinator coordinator;
    private CastTestClient client;
    private ActivityController<CastWebActivity> web;

    @Before
    public void setUp() throws Exception {
        // Settings.canDrawOverlays reports true for every test here.
        ShadowSettings.setCanDrawOverlays(true);
        ReceiverService service = Robolectric.buildService(ReceiverService.class).get();
        coordinator = new ProtocolCoordinator(service);
        PeerSelector pool = new PeerSelector(null, 2);
        pool.open();
        CastingSource source = new CastingSource(CastProtocol.CAST, "127.0.0.1", null, null, null);
        ActionHandler admission = new ActionHandler(coordinator, pool, 1);
        SessionBinding binding = new SessionBinding(coordinator, "1", source, admission);
        // SessionBinding's ProtocolTask kind 0 past ProtocolCoordinator.tryAdmit's licence gate: the pool runs SessionTask kind 0.
        CastEventListener listener = event -> {
            // Page-open requests go straight to the pool; every other event takes the binding's
            // usual path.
            if (event instanceof CastWebParams) pool.runIfOpen(new SessionTask(binding.webSessionId, service, event, 0));
            else binding.dispatch(event);
        };
        PlaybackController player = new PlaybackController(service, new SessionInfo("cast-media-1", CastProtocol.CAST, MediaType.VIDEO), source, admission);
        CastChannelHandler handler = new CastChannelHandler(player, "1", listener);
        // Every address the client connects to resolves to this one handler.
        client = new CastTestClient(address -> handler);
    }

    @After
    public void tearDown() throws Exception {
        if (web != null) web.destroy();
        SessionRegistry.INSTANCE.release("cast-web-1");
        client.close();
        coordinator.close();
    }

    private CastWebActivity open() {
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CastWebActivity.class.getName(), intent.getComponent().getClassName());
        // The page screen is tied to its session by this extra, and tearDown releases the same id.
        assertEquals("cast-web-1", intent.getStringExtra("cast_web_session_id"));
        web = Robolectric.buildActivity(CastWebActivity.class, intent).setup();
        return web.get();
    }

    @Test
    public void httpsUrlIsAckedAndShownThenBackAsksAndStopFinishes() throws Exception {
        // OPEN carries the URL, a title and a requestId; the ACK comes back on the page namespace.
        JSONObject ack = client.send(WEB, "{\"type\":\"OPEN\",\"url\":\"https://page.example/show\",\"title\":\"Show\",\"requestId\":5}");
        assertEquals("ACK", ack.getString("type"));
        assertEquals(WEB, ack.getString("namespace"));
        CastWebActivity activity = open();
        assertEquals("https://page.example/show", shadowOf(activity.webView).getLastLoadedUrl());

        // Back while a page is shown asks in a dialog instead of closing the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // A media STOP is answered with MEDIA_STATUS and, once the main looper runs, closes the
        // screen and ends the session.
        assertEquals("MEDIA_STATUS", client.send(MEDIA, "{\"type\":\"STOP\"}").getString("type"));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(SessionRegistry.INSTANCE.isActive("cast-web-1"));
    }

    @Test
    public void httpIsRefusedAndHtmlLoadOpensTheWebReceiver() throws Exception {
        // Plain http is refused on both channels, and no screen is started.
        assertEquals("INVALID_REQUEST", client.send(WEB, "{\"url\":\"http://page.example/show\"}").getString("type"));
        assertEquals("LOAD_FAILED", client.send(MEDIA, "{\"type\":\"LOAD\",\"media\":{\"contentId\":\"http://page.example/\",\"contentType\":\"text/html\"}}").getString("type"));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // An https page sent as a text/html media LOAD reports PLAYING and opens the same page
        // screen.
        JSONObject loaded = client.send(MEDIA, "{\"type\":\"LOAD\",\"media\":{\"contentId\":\"https://page.example/app\",\"contentType\":\"text/html\"}}");
        assertEquals("PLAYING", loaded.getJSONArray("status").getJSONObject(0).getString("playerState"));
        assertEquals("https://page.example/app", shadowOf(open().webView).getLastLoadedUrl());
    }
}
