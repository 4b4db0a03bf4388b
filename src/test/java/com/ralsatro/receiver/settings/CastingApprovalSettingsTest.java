/*
 * Seeds three recorded senders, then uses the approval screen to pick a mode and a scope and to
 * remove senders, first one at a time and then all at once. After each step it checks that the
 * list and the stored values agree.
 */
package com.ralsatro.receiver.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralsatro.receiver.R;

import app.core.ApprovalMode;
import app.core.CastProtocol;
import app.core.CastingSettings;
import app.core.CastingSource;
import app.core.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The approval settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CastingApprovalSettingsTest {
    @Test
    public void savesModeAndScopeListsRemovesAndClearsSenders() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesStore senders = new PreferencesStore(context, 1);
        // Distinct ids and names give three separate rows in the list below.
        for (String name : new String[] {"a", "b", "c"}) {
            senders.recordSender(new CastingSource(CastProtocol.CAST, "127.0.0.2", "id-" + name, "Phone " + name, null));
        }
        CastingApprovalSettingsActivity a = Robolectric.buildActivity(CastingApprovalSettingsActivity.class).setup().get();
        a.findViewById(R.id.option_approval_every).performClick();
        a.findViewById(R.id.option_dlna_all).performClick();
        // Each option click saves at once: a new store reads both choices with no save button
        // pressed.
        CastingSettings saved = new PreferencesStore(context, 2).loadSettings();
        assertEquals(ApprovalMode.EVERY_SESSION, saved.approvalMode);
        assertTrue(saved.dlnaAllowAll);

        LinearLayout list = a.findViewById(R.id.trusted_sender_list);
        assertEquals(3, list.getChildCount());
        // Clicking a row removes that sender from both the list and the store, leaving two of the
        // three.
        list.getChildAt(0).performClick();
        assertEquals(2, list.getChildCount());
        assertEquals(2, senders.getTrustedSenders().size());
        a.findViewById(R.id.action_clear_trusted_senders).performClick();
        assertEquals(0, list.getChildCount());
        assertEquals(0, senders.getTrustedSenders().size());
    }
}
