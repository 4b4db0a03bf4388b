/*
 * Walks the settings, advanced settings, help and troubleshoot screens and checks each change
 * against what PreferencesStore reads back. accept() writes a consent record straight into the
 * legal preferences before every test, so the screens open as they would after acceptance. Toggle
 * changes go through a confirm dialog, and a change confirmed while CastState reads RUNNING sends
 * a reload action to the receiver service. The advanced screen checks every field on save and
 * stores nothing if any one fails.
 */
package com.ralsatro.receiver.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.settings.AdvancedSettingsActivity;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.HelpActivity;
import com.ralsatro.receiver.ui.TroubleshootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.CastingSettings;
import app.core.PreferencesStore;
import app.core.ProtocolFlags;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The application context, set in accept() before each test.
     */
    Context context;

    @Before
    public void accept() {
        context = RuntimeEnvironment.getApplication();
        // The user accepted the terms (as LegalConsentAction records it).
        context.getSharedPreferences("ralsatro_legal_consent", 0).edit().putBoolean("accepted", true)
                .putString("release_id", app.core.LegalConsentStore.RELEASE_ID)
                .putString("acceptance_id", "123e4567-e89b-42d3-a456-426614174000")
                .putString("accepted_at", "2026-01-01T00:00:00Z").commit();
    }

    @Test
    public void settings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        boolean dlna = new PreferencesStore(context, 2).loadSettings().protocols.dlna;
        // The toggle only opens a confirm dialog; the value changes once the primary button is
        // pressed and the main looper has run.
        a.findViewById(R.id.toggle_dlna).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        d.findViewById(R.id.dialog_primary).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(!dlna, new PreferencesStore(context, 2).loadSettings().protocols.dlna);
        // a running receiver is reloaded after a confirmed change
        app.core.CastState.publish(app.core.CastStatus.RUNNING);
        a.findViewById(R.id.toggle_windows).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_primary).performClick();
        // With the receiver reported as running, the confirmed change starts the service with the
        // reload action.
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ralsatro.receiver.action.RELOAD_RECEIVER", reload.getAction());
        // Back to STOPPED so that the next change sends no reload.
        app.core.CastState.publish(app.core.CastStatus.STOPPED);
        // cancel keeps it
        a.findViewById(R.id.toggle_cast).performClick();
        boolean cast = new PreferencesStore(context, 2).loadSettings().protocols.cast;
        // The secondary button cancels, so the saved flag stays as it was.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_secondary).performClick();
        assertEquals(cast, new PreferencesStore(context, 2).loadSettings().protocols.cast);
        // tabs
        a.findViewById(R.id.settings_category_about).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_section_about).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.settings_section_general).getVisibility());
        // Each getNextStartedActivity call takes one intent off the queue, so every check sees the
        // intent from the click just before it.
        a.findViewById(R.id.action_troubleshoot).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TroubleshootActivity.class.getName(), next.getComponent().getClassName());
        a.findViewById(R.id.action_advanced_settings).performClick();
        assertEquals(AdvancedSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.action_casting_approval).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.action_legal_center).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        // av sync
        a.findViewById(R.id.action_airplay_av_sync).dispatchKeyEvent(new android.view.KeyEvent(0, 22));
        assertEquals(20, new PreferencesStore(context, 2).loadSettings().avSyncOffset);
        a.findViewById(R.id.action_airplay_av_sync).performClick();
        assertEquals(0, new PreferencesStore(context, 2).loadSettings().avSyncOffset);
    }

    void set(AdvancedSettingsActivity a, int id, String v) {
        ((EditText) a.findViewById(id)).setText(v);
    }

    String status(AdvancedSettingsActivity a) {
        return ((TextView) a.findViewById(R.id.advanced_settings_status)).getText().toString();
    }

    @Test
    public void advanced() {
        AdvancedSettingsActivity a = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        set(a, R.id.input_airplay_port, "80");
        // Port 80 is refused as invalid, 8009 clashes with another saved port, and a name made
        // only of spaces is invalid; each refusal shows its own status text.
        a.findViewById(R.id.action_advanced_save).performClick();
        assertEquals(a.getString(R.string.advanced_settings_invalid_port), status(a));
        set(a, R.id.input_airplay_port, "8009");
        a.findViewById(R.id.action_advanced_save).performClick();
        assertEquals(a.getString(R.string.advanced_settings_duplicate_port), status(a));
        set(a, R.id.input_airplay_port, "7100");
        set(a, R.id.input_device_name, "   ");
        a.findViewById(R.id.action_advanced_save).performClick();
        assertEquals(a.getString(R.string.advanced_settings_invalid_name), status(a));
        set(a, R.id.input_device_name, "Living  room TV");
        // Only a wss signalling URL is saved.
        set(a, R.id.input_browser_cast_signaling_url, "ws://relay.example/ws");
        a.findViewById(R.id.action_advanced_save).performClick();
        assertEquals(a.getString(R.string.advanced_settings_invalid_browser_cast_url), status(a));
        PreferencesStore s = new PreferencesStore(context, 2);
        // That save failed on the URL alone, yet the port is still 7000 although 7100 and the name
        // were valid by then: nothing is stored while any field fails. The name's double space is
        // collapsed on the later save, as the read-back shows.
        assertEquals(7000, s.loadSettings().ports.airplayPort);
        set(a, R.id.input_browser_cast_signaling_url, " WSS://relay.example:8443/ws?app=tv#top ");
        // Accepted despite the spaces, the upper-case scheme and the fragment: the saved URL is
        // trimmed, its scheme lower-cased and the fragment dropped.
        a.findViewById(R.id.action_advanced_save).performClick();
        assertEquals(a.getString(R.string.advanced_settings_saved), status(a));
        assertEquals(7100, s.loadSettings().ports.airplayPort);
        assertEquals("wss://relay.example:8443/ws?app=tv", s.loadSettings().signalingUrl);
        assertEquals("Living room TV", new PreferencesStore(context, 0).getDeviceName());
        // Reset fills the fields with the defaults, 7000 for this port, and reports them as ready
        // rather than saved.
        a.findViewById(R.id.action_advanced_reset).performClick();
        assertEquals("7000", ((EditText) a.findViewById(R.id.input_airplay_port)).getText().toString());
        assertEquals(a.getString(R.string.advanced_settings_defaults_ready), status(a));
    }

    @Test
    public void help() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Quick start is the section shown first; picking another category hides it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.help_content_quick_start).getVisibility());
        a.findViewById(R.id.help_category_network).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.help_content_network).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.help_content_quick_start).getVisibility());
        a.findViewById(R.id.action_troubleshoot).performClick();
        assertEquals(TroubleshootActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private void saveProtocols(ProtocolFlags protocols) {
        // Rebuilds the saved settings with every field copied except the protocol flags.
        PreferencesStore store = new PreferencesStore(context, 2);
        CastingSettings s = store.loadSettings();
        store.saveSettings(new CastingSettings(s.enabled, s.autoStart, s.background, s.lowLatency, s.avSyncOffsetMs,
                s.approvalMode, s.dlnaApprovalAll, protocols, s.ports, s.signalingUrl));
    }

    @Test
    public void troubleshoot() {
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        set(advanced, R.id.input_device_name, "Den TV");
        // The save goes through the advanced screen, so the diagnostics log also gets its settings
        // line with the ports.
        advanced.findViewById(R.id.action_advanced_save).performClick();
        // By the expected text, the flags run AirPlay, DLNA, an unchecked third, Miracast,
        // Windows: false, true, false, true, true lists DLNA, Miracast, Windows, and the later
        // true, false, false, false, false lists only AirPlay.
        saveProtocols(new ProtocolFlags(false, true, false, true, true));
        TroubleshootActivity a = Robolectric.buildActivity(TroubleshootActivity.class).setup().get();
        String snap = ((TextView) a.findViewById(R.id.diagnostics_snapshot)).getText().toString();
        assertTrue(snap, snap.startsWith("Device name: Den TV\n"));
        assertTrue(snap, snap.contains("\nProtocols: DLNA, Miracast, Windows\n"));
        assertTrue(((TextView) a.findViewById(R.id.diagnostics_logs)).getText().toString().contains("Receiver identity settings saved ports=7000/"));
        // Refresh reads the saved settings again.
        saveProtocols(new ProtocolFlags(true, false, false, false, false));
        a.findViewById(R.id.action_diagnostics_refresh).performClick();
        assertTrue(((TextView) a.findViewById(R.id.diagnostics_snapshot)).getText().toString().contains("\nProtocols: AirPlay\n"));
    }
}
