/*
 * Checks the boot path with auto start on and off, a service created without consent, and the stop
 * action on a running receiver. boot writes the receiver settings straight into shared preferences
 * and sends BOOT_COMPLETED. It then idles the main looper, waits on the service's background
 * executor and idles again, so work passed between the two threads has settled before any
 * assertion. CastState is static, so resetState publishes STOPPED after each test.
 */
package com.ralsatro.receiver.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.core.CastNetUtils;
import app.core.CastState;
import app.core.CastStatus;
import app.core.CastTlsServer;
import app.core.Header;
import app.core.PeerSelector;
import app.core.ProtocolCoordinator;
import app.core.SubscriptionState;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Boot start and the stop intent of ReceiverService. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetState() {
        CastState.publish(CastStatus.STOPPED);
    }

    private void boot(boolean autoStart) throws Exception {
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
        // commit() writes synchronously, so the boot handling reads enabled as true and the chosen
        // auto-start value.
        app.getSharedPreferences("ralsatro_settings", 0).edit()
                .putBoolean("receiver_enabled", true).putBoolean("auto_start_after_boot", autoStart).commit();
        // With auto start off, the test expects the reason to read NONE afterwards, so the state
        // is reset right before the broadcast.
        CastState.publish(CastStatus.STOPPED);
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        ReceiverService.backgroundExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootWithAutoStartAttemptsTheStart() throws Exception {
        boot(true);
        // The start ran the access check, which refuses here (no signed build), and says why.
        assertEquals(CastStatus.STOPPED, CastState.status);
        assertEquals(SubscriptionState.INTEGRITY_FAILED, CastState.reason);
    }

    @Test
    public void bootWithAutoStartOffDoesNothing() throws Exception {
        boot(false);
        assertEquals(SubscriptionState.NONE, CastState.reason);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aStartWithoutConsentEntersTheForegroundBeforeItStops() {
        // A service started with startForegroundService that stops before startForeground ends the app.
        ReceiverService service = Robolectric.buildService(ReceiverService.class).create().get();
        // Although onCreate stops at the missing consent, a foreground notification was posted
        // first, and only then did the service stop itself.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(SubscriptionState.LEGAL_CONSENT_REQUIRED, CastState.reason);
    }

    @Test
    public void stopIntentStopsARunningReceiverAndReleasesItsPorts() throws Exception {
        // Built but not created, so none of onCreate's checks run; the test wires the coordinator
        // by hand instead.
        ServiceController<ReceiverService> controller = Robolectric.buildService(ReceiverService.class);
        ReceiverService service = controller.get();
        // What onCreate sets up past its consent, integrity and lease checks: the coordinator with a server running.
        ProtocolCoordinator coordinator = new ProtocolCoordinator(service);
        service.protocolCoordinator = coordinator;
        PeerSelector pool = new PeerSelector(null, 2);
        // Port 0 lets the system choose a free port, read back from bound.second; the connect
        // below proves the server is listening.
        Header bound = coordinator.createPortServer(CastNetUtils.createServerSslContext(), 0, pool);
        coordinator.castServer = (CastTlsServer) bound.first;
        int port = (Integer) bound.second;
        CastState.publish(CastStatus.RUNNING, Collections.emptySet());
        new Socket("127.0.0.1", port).close();

        service.onStartCommand(new Intent(app, ReceiverService.class).setAction("com.ralsatro.receiver.action.STOP_RECEIVER"), 0, 1);
        assertEquals(CastStatus.STOPPED, CastState.status);
        assertEquals(SubscriptionState.USER_STOPPED, CastState.reason);
        // The stop also saves receiver_enabled as false; the read defaults to true, so a missing
        // key would fail the check.
        assertFalse(app.getSharedPreferences("ralsatro_settings", 0).getBoolean("receiver_enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service must close the server, so a new connect to the same port is
        // refused.
        controller.destroy();
        try {
            new Socket("127.0.0.1", port).close();
            fail("Cast port still bound after the service stopped");
        } catch (ConnectException expected) {
        }
    }
}
