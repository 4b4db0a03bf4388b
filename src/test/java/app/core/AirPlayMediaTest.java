/*
 * Drives AirPlay media requests through a paired AirPlayRig and checks what reaches the Android
 * side. That covers the approval prompt, the LOAD, PAUSE, PLAY, SEEK and STOP intents sent to
 * MediaPlaybackActivity, the /scrub reply built from the status registry, and the photo path to
 * ImageDisplayActivity. Started activities are read from Robolectric after idling the main looper.
 * setUp turns the approval store on and pairs first; tearDown resets the shared static state it
 * touched.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.ImageDisplayActivity;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AirPlayMediaTest {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};

    private ReceiverService service;
    private AirPlayRig rig;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(ReceiverService.class).get();
        ShadowSettings.setCanDrawOverlays(true);
        rig = new AirPlayRig(service);
        // The static active flag is written under ApprovalStore.lock because it outlives the test;
        // tearDown clears it the same way.
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = true;
        }
        // Every test starts from a completed pair-verify, and setUp fails if phase 2 doesn't
        // return 200.
        assertEquals(200, rig.pair(false));
    }

    @After
    public void tearDown() {
        rig.router.close();
        rig.controller.release();
        // The image session and any pending approval live in static state, so they are removed
        // here before the next test.
        SessionRegistry.INSTANCE.remove("airplay-image-t");
        PendingApproval pending = ApprovalStore.pending;
        if (pending != null) ApprovalStore.INSTANCE.cancel(pending.request.requestKey);
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = false;
        }
    }

    private Intent nextActivity() {
        // Runs the work posted to the main looper first, so activities started from there are
        // recorded. Returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service.getApplication()).getNextStartedActivity();
    }

    private AirPlayRig.Reply http(String method, String path, String headers, byte[] body) throws Exception {
        // Every request carries the same Host header and the session id s1. The rig adds
        // Content-Length and the closing blank line.
        return rig.call(method + " " + path + " HTTP/1.1\r\nHost: x\r\nX-Apple-Session-ID: s1\r\n" + headers, body);
    }

    @Test
    public void playThroughApprovalThenRateScrubAndStop() throws Exception {
        // The /play body is line-based text giving the media URL and a start position.
        String body = "Content-Location: http://192.168.1.20/clip.mp4\nStart-Position: 0.25\n";
        assertEquals(200, http("POST", "/play", "", body.getBytes(StandardCharsets.UTF_8)).status());
        Intent prompt = nextActivity();
        assertNotNull("approval prompt", prompt);
        // The LOAD intent only follows after approval with the request key the prompt carried.
        ApprovalStore.INSTANCE.approve(service, prompt.getStringExtra("casting_approval_request_key"));
        Intent load = nextActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("com.ralsatro.receiver.playback.LOAD", load.getAction());
        assertEquals("http://192.168.1.20/clip.mp4", load.getStringExtra("media_uri"));

        // Rate 0 maps to PAUSE and rate 1 maps to PLAY.
        assertEquals(200, http("POST", "/rate?value=0.000000", "", new byte[0]).status());
        assertEquals("com.ralsatro.receiver.playback.PAUSE", nextActivity().getAction());
        assertEquals(200, http("POST", "/rate?value=1.000000", "", new byte[0]).status());
        assertEquals("com.ralsatro.receiver.playback.PLAY", nextActivity().getAction());
        assertEquals(200, http("POST", "/scrub?position=42.5", "", new byte[0]).status());
        Intent seek = nextActivity();
        assertEquals("com.ralsatro.receiver.playback.SEEK", seek.getAction());
        // For a scrub to 42.5 seconds, the SEEK intent carries 42 whole seconds.
        assertEquals(42L, seek.getLongExtra("position_seconds", -1L));

        // The player reports 30 s of 120 s through the status registry; GET /scrub reads it back.
        PlaybackStatusRegistry.INSTANCE.update("airplay-media-t", null,
                new PlaybackStatus(PlayerState.PLAYING, "http://192.168.1.20/clip.mp4", "", null, "", 30L, 120L, 100, false));
        AirPlayRig.Reply scrub = http("GET", "/scrub", "", new byte[0]);
        // Seconds print with six decimals, each line ending in CRLF, duration line first. The 30 s
        // and 120 s set just above come back as 30.000000 and 120.000000.
        assertEquals("duration: 120.000000\r\nposition: 30.000000\r\n", new String(scrub.body, StandardCharsets.US_ASCII));

        assertEquals(200, http("POST", "/stop", "", new byte[0]).status());
        assertEquals("com.ralsatro.receiver.playback.STOP", nextActivity().getAction());
        assertNull(SessionRegistry.INSTANCE.currentSession());
    }

    @Test
    public void playWithoutAUsableUrlIsRefused() throws Exception {
        // Each of these is refused with 400: no Content-Location, a file: URL, /rate without a
        // value, and a negative scrub position. None of them reaches the approval step or starts
        // an activity.
        assertEquals(400, http("POST", "/play", "", "Start-Position: 0\n".getBytes(StandardCharsets.UTF_8)).status());
        assertEquals(400, http("POST", "/play", "", "Content-Location: file:///etc/passwd\n".getBytes(StandardCharsets.UTF_8)).status());
        assertEquals(400, http("POST", "/rate", "", new byte[0]).status());
        assertEquals(400, http("POST", "/scrub?position=-1", "", new byte[0]).status());
        assertNull(ApprovalStore.pending);
        assertNull(nextActivity());
    }

    /**
     * The photo is routed to ImageController, whose display step runs only behind the receiver's
     * licence-bound gate (shut in tests); past it, that step opens ImageDisplayActivity with the image.
     */
    @Test
    public void photoOpensTheImageViewerPastTheGate() throws Exception {
        // The PUT itself succeeds, yet nothing is shown while the gate is shut. An empty photo
        // body gets 400.
        assertEquals(200, http("PUT", "/photo", "Content-Type: image/jpeg\r\n", JPEG).status());
        assertNull("shown without a licence", nextActivity());
        assertEquals(400, http("PUT", "/photo", "", new byte[0]).status());

        // Invoking the session task directly runs the display step that sits behind the gate.
        new SessionTask("airplay-image-t", service, JPEG, 1).invoke();
        Intent shown = nextActivity();
        assertEquals(ImageDisplayActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("airplay-image-t", shown.getStringExtra("image_session_id"));
        // CastNetUtils.cachedBytes ends up equal to the bytes that were sent.
        assertArrayEquals(JPEG, CastNetUtils.cachedBytes);
    }

    @Test
    public void photoOver16MiBIsNotShownAndLeavesNoSession() {
        // 17 << 20 is 17,825,792 bytes (17 MiB), which is past the 16 MiB (16,777,216 bytes) the
        // test name gives. invoke throws, and no activity or session is left behind.
        assertThrows(IllegalArgumentException.class, () -> new SessionTask("airplay-image-t", service, new byte[17 << 20], 1).invoke());
        assertNull(nextActivity());
        assertNull(SessionRegistry.INSTANCE.currentSession());
    }
}
