/*
 * Checks stored casting settings and the shared cast state. One test saves a settings value and
 * reads it back through a new PreferencesStore, one copies settings with a few fields replaced,
 * and one counts listener calls after an update. CastState is static and shared by every test in
 * the process, so each test ends by publishing STOPPED.
 */
package app.core;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetState() {
        // Runs after every test so that the static cast status left by one test does not carry
        // into the next.
        CastState.publish(CastStatus.STOPPED);
    }

    @Test
    public void everyFieldSurvivesSaveAndLoad() {
        PreferencesStore store = new PreferencesStore(context, 2);
        CastingSettings saved = new CastingSettings(true, false, false, true, -40, ApprovalMode.EVERY_SESSION, true,
                new ProtocolFlags(false, true, false, true, true), new PortConfig(7100, 50000, 8100), "wss://relay.example/ws");
        store.saveSettings(saved);
        // The loaded value must equal the saved one in every field, including the nested protocol
        // flags, ports and relay URL.
        assertEquals(saved, new PreferencesStore(context, 2).loadSettings());
    }

    @Test
    public void copyKeepsTheOtherFields() {
        CastingSettings s = new PreferencesStore(context, 2).loadSettings();
        // Only the offset, 60, is checked as a new value; the test expects the null arguments to
        // leave protocols and ports as they are in s.
        CastingSettings t = CastingSettings.copy(s, false, false, 60, null, false, null, null, null, 999);
        assertEquals(60, t.avSyncOffsetMs);
        assertEquals(s.protocols, t.protocols);
        assertEquals(s.ports, t.ports);
        assertEquals(s.autoStart, t.autoStart);
    }

    @Test
    public void updateReachesRegisteredListenersOnly() {
        AtomicInteger kept = new AtomicInteger();
        AtomicInteger removed = new AtomicInteger();
        StateListener a = kept::incrementAndGet;
        StateListener b = removed::incrementAndGet;
        CastState.listeners.add(a);
        CastState.listeners.add(b);
        CastState.listeners.remove(b);
        CastState.update(CastStatus.STOPPED, Collections.emptySet(), SubscriptionState.INTEGRITY_FAILED);
        // Idling the main looper runs whatever update queued there, so listener calls made through
        // the looper are counted too.
        ShadowLooper.idleMainLooper();
        // a is removed so that the static list holds no listener from this test afterwards.
        CastState.listeners.remove(a);
        assertEquals(1, kept.get());
        assertEquals(0, removed.get());
        assertEquals(SubscriptionState.INTEGRITY_FAILED, CastState.reason);
    }
}
