/*
 * Drives a DLNA PlaybackController through the approval prompt under Robolectric. Before each
 * test, setUp allows overlays, switches approvals on under ApprovalStore.lock, opens the shared
 * gate and gives the controller a DLNA source. Through prompt(), a play request must come back
 * ACCEPTED and start CastingApprovalActivity, and answer() builds that activity from the prompt
 * intent and clicks one of its buttons. tearDown releases every controller made, clears its
 * session state and switches approvals off again.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.approval.CastingApprovalActivity;
import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** A DLNA media request through the approval prompt, and the busy answer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    /**
     * The title holds an escaped ampersand, and the res protocolInfo names video/mp4, so the load
     * intent must carry the title "Clip & Co" and the MIME type video/mp4.
     */
    private static final String DIDL = "<DIDL-Lite><item><dc:title>Clip &amp; Co</dc:title>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\">x</res></item></DIDL-Lite>";
    /**
     * One gate is shared by every controller that controller() builds, so each admission task runs
     * only while this gate is open.
     */
    private final PeerSelector gate = new PeerSelector(null, 2);
    private ReceiverService service;
    private PlaybackController controller;
    /**
     * Only the busy test sets this; it stays null elsewhere, and tearDown skips nulls.
     */
    private PlaybackController other;

    @Before
    public void setUp() {
        // What the receiver does past its licence gate: overlays allowed, approvals on, DLNA gate open.
        ShadowSettings.setCanDrawOverlays(true);
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = true;
        }
        gate.open();
        service = Robolectric.buildService(ReceiverService.class).get();
        controller = controller("dlna-test");
        controller.setSource(new CastingSource(CastProtocol.DLNA, "127.0.0.1", null, "Phone", null));
    }

    @After
    public void tearDown() {
        for (PlaybackController c : new PlaybackController[] {controller, other}) {
            if (c == null) continue;
            c.release();
            // The session state is static and outlives this test instance, so each controller's
            // session is cleared by its revision and id.
            SessionState.clearSession(c.commandRevision, c.session.sessionId);
        }
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = false;
        }
    }

    private PlaybackController controller(String id) {
        // The gate's part of ProtocolCoordinator.tryAdmit, past the licence condition.
        return new PlaybackController(service, new SessionInfo(id, CastProtocol.DLNA, MediaType.VIDEO), null, new Function1() {
            @Override
            public Object invoke(Object task) {
                return gate.runIfOpen((Function0) task);
            }
        });
    }

    private static Intent nextStarted() {
        // The main looper is idled first so that tasks posted by startPlayback or a button click
        // run before the started-activity queue is read; an empty queue yields null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent prompt() {
        assertEquals(RequestResult.ACCEPTED, controller.startPlayback("http://127.0.0.1:9/a.mp4", DIDL));
        Intent prompt = nextStarted();
        assertEquals(CastingApprovalActivity.class.getName(), prompt.getComponent().getClassName());
        return prompt;
    }

    private void answer(Intent prompt, int button) {
        // setup() drives the activity through its lifecycle so its views exist before the button
        // is looked up and clicked.
        Robolectric.buildActivity(CastingApprovalActivity.class, prompt).setup().get().findViewById(button).performClick();
    }

    @Test
    public void approvedRequestLoadsThePlayer() {
        answer(prompt(), R.id.approval_approve);
        Intent load = nextStarted();
        assertEquals(MediaPlaybackActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("com.ralsatro.receiver.playback.LOAD", load.getAction());
        assertEquals("dlna-test", load.getStringExtra("playback_session_id"));
        // This is the first command on a fresh controller, so its revision is 1.
        assertEquals(1L, load.getLongExtra("playback_command_revision", -1));
        assertEquals("http://127.0.0.1:9/a.mp4", load.getStringExtra("media_uri"));
        assertEquals("video/mp4", load.getStringExtra("media_mime_type"));
        assertEquals("Clip & Co", load.getStringExtra("media_title"));
        assertEquals("DLNA", load.getStringExtra("media_protocol"));
        assertTrue(load.hasExtra("await_initial_seek"));
        assertTrue(SessionRegistry.INSTANCE.isActive("dlna-test"));
        assertEquals(PlayerState.TRANSITIONING, PlaybackStatusRegistry.INSTANCE.status("dlna-test").state);
    }

    @Test
    public void rejectionOrTimeoutStartsNothing() {
        answer(prompt(), R.id.approval_reject);
        assertNull(nextStarted());

        String key = prompt().getStringExtra("casting_approval_request_key");
        // No button is pressed; the main looper's emulated clock moves 31 s, and after that the
        // request key no longer finds a pending request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ApprovalStore.INSTANCE.findPending(key));
        assertNull(nextStarted());
        // Neither a rejection nor a timeout makes the session active.
        assertFalse(SessionRegistry.INSTANCE.isActive("dlna-test"));
    }

    @Test
    public void secondSessionWhileOneIsActiveIsBusy() {
        other = controller("dlna-other");
        assertEquals(RequestResult.ACCEPTED, other.startPlayback("http://127.0.0.1:9/b.mp4", null));
        assertEquals(RequestResult.BUSY, controller.startPlayback("http://127.0.0.1:9/c.mp4", null));
        // The BUSY answer leaves nothing pending in the approval store.
        assertNull(ApprovalStore.pending);
    }
}
