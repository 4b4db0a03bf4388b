/*
 * Drives ApprovalStore.requestApproval with real settings on a Robolectric application and
 * records, for each call, whether a prompt was left pending, answering yes whenever one was. Every
 * test runs with overlay drawing allowed and ApprovalStore.active set under its lock. Teardown
 * first cancels any request a test left pending, then clears active, so one test's prompt cannot
 * carry into the next.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import kotlin.jvm.functions.Function0;

/** Which senders the approval prompt asks, per approval mode and DLNA scope. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesStore settings = new PreferencesStore(context, 2);
    /**
     * Counts approval callbacks across the whole test; asked compares it before and after each
     * request.
     */
    private int approved;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = true;
        }
    }

    @After
    public void tearDown() {
        // Cancelled by its own request key, so a prompt left open by a failing test does not stay
        // pending.
        PendingApproval left = ApprovalStore.pending;
        if (left != null) ApprovalStore.INSTANCE.cancel(left.request.requestKey);
        synchronized (ApprovalStore.lock) {
            ApprovalStore.active = false;
        }
    }

    /** Requests approval, answers yes if prompted, and tells whether the prompt was shown. */
    private boolean asked(CastingSource source, String key) {
        int before = approved;
        assertTrue(ApprovalStore.INSTANCE.requestApproval(context, source, key, new Function0() {
            @Override
            public Object invoke() {
                return ++approved;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                return kotlin.Unit.INSTANCE;
            }
        }, 30000L));
        // A pending entry under this key means the prompt is waiting. Approving it runs the
        // callback, so the count check below holds whether or not a prompt was shown.
        boolean asked = ApprovalStore.INSTANCE.findPending(key) != null;
        if (asked) ApprovalStore.INSTANCE.approve(context, key);
        assertEquals(before + 1, approved);
        return asked;
    }

    /** Saves one setting, keeping the others (bit 5 approval mode, bit 6 DLNA scope). */
    private void save(ApprovalMode mode, boolean dlnaAllowAll, int changedBit) {
        // The last argument is 1023 with only the changed bit cleared: 32 gives 991 and 64 gives
        // 959.
        settings.saveSettings(CastingSettings.copy(settings.loadSettings(), false, false, 0, mode, dlnaAllowAll, null, null, null, 1023 & ~changedBit));
    }

    @Test
    public void firstConnectionRemembersSenderEverySessionAsksAgain() {
        CastingSource phone = new CastingSource(CastProtocol.CAST, "127.0.0.2", "id-a", "Phone A", null);
        // k1 prompts and remembers the sender, so k2 passes without a prompt. After the switch to
        // EVERY_SESSION, the same sender is prompted again on k3.
        assertTrue(asked(phone, "k1"));
        assertFalse(asked(phone, "k2"));
        save(ApprovalMode.EVERY_SESSION, false, 32);
        assertTrue(asked(phone, "k3"));
    }

    @Test
    public void newestSenderIsKeptWhenHundredAreRemembered() {
        for (int i = 0; i < 100; i++) {
            // Fills the remembered list with 100 distinct sender ids, each prompted once.
            assertTrue(asked(new CastingSource(CastProtocol.CAST, "127.0.0.2", "id-" + i, "Phone " + i, null), "h" + i));
        }
        CastingSource newest = new CastingSource(CastProtocol.CAST, "127.0.0.4", "id-new", "Phone new", null);
        assertTrue(asked(newest, "n1"));
        // A second store reads the list back and still finds 100 entries after the 101st sender
        // was approved.
        assertEquals(100, new PreferencesStore(context, 1).loadTrustedSenders().size());
        assertFalse("the newest sender is remembered", asked(newest, "n2"));
    }

    @Test
    public void dlnaSendersFollowTheDlnaScope() {
        CastingSource dlna = new CastingSource(CastProtocol.DLNA, "127.0.0.3", null, "Renderer client", null);
        // Approving a DLNA sender does not let the next request through, so d2 prompts again. Only
        // after the DLNA scope is saved as allow-all does d3 pass.
        assertTrue(asked(dlna, "d1"));
        assertTrue(asked(dlna, "d2"));
        save(null, true, 64);
        assertFalse(asked(dlna, "d3"));
    }
}
