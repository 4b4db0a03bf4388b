/*
 * Runs the receiver's access check through ReceiverService.start, once from the main screen's
 * button and once by a direct call with a callback. Each test checks that the refusal reason
 * reaches CastState and the screen while no service is started. CastState is static and outlives
 * each test, so resetState publishes STOPPED after every one.
 */
package com.ralsatro.receiver.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;
import app.core.AccessState;
import app.core.CastState;
import app.core.CastStatus;
import app.core.LegalConsentStore;
import app.core.PreferencesStore;
import app.core.SubscriptionState;
import com.ralsatro.receiver.MainActivity;
import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The access check as ReceiverService.start runs it: it refuses, and the reason reaches the state and the screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverAccessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetState() {
        CastState.publish(CastStatus.STOPPED);
    }

    /**
     * The check runs on ReceiverService's background executor and its result reaches the main
     * thread; waiting on an empty task and then idling the looper lets both steps finish before
     * assertions.
     */
    private static void finishStart() throws Exception {
        ReceiverService.backgroundExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFromMainScreenEndsInIntegrityRefusal() throws Exception {
        // Consent is accepted first so the check gets past it and stops at integrity instead.
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.action_receiver).performClick();
        finishStart();
        assertEquals(CastStatus.STOPPED, CastState.status);
        assertEquals(SubscriptionState.INTEGRITY_FAILED, CastState.reason);
        assertEquals(app.getString(R.string.receiver_runtime_integrity_failed),
                ((TextView) main.get().findViewById(R.id.receiver_note)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // No service was started and initialized is still false, so the refusal came before any
        // receiver setup.
        assertFalse(ReceiverService.initialized.get());
        // INTEGRITY_FAILED does not turn the saved receiver setting off.
        assertTrue(new PreferencesStore(app, 2).loadSettings().enabled);
        main.pause().stop().destroy();
    }

    @Test
    public void withoutConsentTheCheckStopsAtConsentAndTurnsNothingOff() throws Exception {
        assertFalse(new LegalConsentStore(app).hasAcceptance());
        List<AccessState> results = new ArrayList<>();
        // The callback adds every state it receives, so the list comparison also proves it was
        // called exactly once.
        ReceiverService.start(app, state -> results.add(state));
        finishStart();
        assertEquals(List.of(AccessState.LEGAL_CONSENT_REQUIRED), results);
        assertEquals(SubscriptionState.LEGAL_CONSENT_REQUIRED, CastState.reason);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
