/*
 * Lets the user edit a device name, three ports and a browser-cast signaling URL on a D-pad driven
 * screen that never shows the soft keyboard. onCreate builds the view and wires the save, reset
 * and back buttons. It configures every input through setupPortField and fills the inputs from two
 * PreferencesStore instances: the device name comes from identity, and the ports and URL come from
 * the CastingSettings loaded via repository. dispatchKeyEvent moves focus between inputs and
 * buttons on arrow keys, readPort validates port text, and showStatus shows a status message.
 */
package com.ralsatro.receiver.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import app.core.ActionTask;
import app.core.CastingSettings;
import app.core.ClickListenerAdapter;
import app.core.ClickListenerFactory;
import app.core.DpadFocusListener;
import app.core.FocusListenerAdapter;
import app.core.IntegerParser;
import app.core.PortConfig;
import app.core.PreferencesStore;
import app.core.StringUtils;

public final class AdvancedSettingsActivity extends Activity {
    /**
     * Used only to read the device name in onCreate.
     */
    public PreferencesStore identity;
    /**
     * Opened with mode 2, like the store BootReceiver reads, and supplies the CastingSettings
     * shown in the port and URL inputs.
     */
    public PreferencesStore repository;

    /**
     * Applied to every input, not only ports: it stops focus from opening the soft keyboard and
     * hands the neighbour ids to a DpadFocusListener. onCreate passes null where an input has no
     * neighbour on that side.
     */
    public final void setupPortField(int fieldId, final Integer leftId, final Integer rightId, final int belowId) {
        EditText field = (EditText) findViewById(fieldId);
        field.setShowSoftInputOnFocus(false);
        field.setOnClickListener(new ClickListenerAdapter(field, this, 0));
        field.setOnFocusChangeListener(new FocusListenerAdapter(field, 0));
        field.setOnKeyListener(new DpadFocusListener(leftId, rightId, belowId, field));
    }

    // Returns the trimmed field value if it is a port in 1024..65535, otherwise null
    public final Integer readPort(int fieldId) {
        CharSequence strip = StringUtils.trim(((EditText) findViewById(fieldId)).getText().toString());
        String str = strip.toString();
        Integer parsed = IntegerParser.parseOrNull(str);
        // The upper bound is exclusive, so 65535 is accepted and 65536 rejected. Text such as 80
        // parses but falls below 1024 and also yields null, as does text that does not parse.
        if (parsed != null && 1024 <= parsed.intValue() && parsed.intValue() < 65536) {
            return parsed;
        }
        return null;
    }

    public final void showStatus(int messageRes, boolean highlight) {
        TextView status = (TextView) findViewById(R.id.advanced_settings_status);
        status.setText(messageRes);
        // highlight picks the pending colour, otherwise the muted text colour.
        status.setTextColor(getColor(highlight ? R.color.pending : R.color.text_muted));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With nothing focused, the event goes to default handling unchanged.
        View current = getCurrentFocus();
        if (current == null) {
            return super.dispatchKeyEvent(event);
        }
        Integer forwardId = null;
        int currentId = current.getId();
        if (currentId == R.id.input_device_name) {
            // Key codes are the KeyEvent D-pad constants: 19 up, 20 down, 21 left, 22 right. Left
            // from the device name has no target and falls through to default handling.
            switch (event.getKeyCode()) {
                case 20:
                    forwardId = R.id.action_advanced_save;
                    break;
                case 21:
                default:
                    break;
                case 22:
                    forwardId = R.id.input_airplay_port;
                    break;
            }
        } else if (currentId == R.id.input_airplay_port) {
            switch (event.getKeyCode()) {
                case 20:
                    forwardId = R.id.action_advanced_save;
                    break;
                case 21:
                    forwardId = R.id.input_device_name;
                    break;
                case 22:
                    forwardId = R.id.input_dlna_port;
                    break;
                default:
                    break;
            }
        } else if (currentId == R.id.input_dlna_port) {
            switch (event.getKeyCode()) {
                case 20:
                    forwardId = R.id.action_advanced_reset;
                    break;
                case 21:
                    forwardId = R.id.input_airplay_port;
                    break;
                case 22:
                    forwardId = R.id.input_cast_port;
                    break;
                default:
                    break;
            }
        } else if (currentId == R.id.input_cast_port) {
            // Right from the cast port is not mapped, so it keeps the default behaviour.
            switch (event.getKeyCode()) {
                case 20:
                    forwardId = R.id.input_browser_cast_signaling_url;
                    break;
                case 21:
                    forwardId = R.id.input_dlna_port;
                    break;
                default:
                    break;
            }
        } else if (currentId == R.id.input_browser_cast_signaling_url) {
            // Only up and down are mapped here; left and right stay with default handling.
            switch (event.getKeyCode()) {
                case 19:
                    forwardId = R.id.input_device_name;
                    break;
                case 20:
                    forwardId = R.id.action_advanced_save;
                    break;
                default:
                    break;
            }
        }
        if (forwardId == null) {
            return super.dispatchKeyEvent(event);
        }
        // Focus moves only on ACTION_DOWN (0), yet both the down and up events of a mapped key
        // return true, so neither event of a mapped key reaches the default focus search.
        if (event.getAction() == 0) {
            findViewById(forwardId.intValue()).requestFocus();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keep the soft keyboard hidden and pan instead of resizing
        int softInputMode = 51;
        getWindow().setSoftInputMode(softInputMode);
        setContentView(R.layout.activity_advanced_settings);
        // repository must exist before loadSettings below, and identity must exist before the
        // device name is read.
        this.repository = new PreferencesStore(this, 2);
        this.identity = new PreferencesStore(this, 0);
        TextView viewById = (TextView) findViewById(R.id.action_advanced_save);
        // Each button gets a ClickListenerFactory wrapping an ActionTask that names a method of
        // this activity (save, resetInputs, finish), with distinct last indexes 0, 1 and 2.
        viewById.setOnClickListener(new ClickListenerFactory(0, new ActionTask(0, this, AdvancedSettingsActivity.class, "save", "save()V", 0, 0)));
        TextView viewById2 = (TextView) findViewById(R.id.action_advanced_reset);
        viewById2.setOnClickListener(new ClickListenerFactory(0, new ActionTask(0, this, AdvancedSettingsActivity.class, "resetInputs", "resetInputs()V", 0, 1)));
        TextView viewById3 = (TextView) findViewById(R.id.action_advanced_back);
        viewById3.setOnClickListener(new ClickListenerFactory(0, new ActionTask(0, this, AdvancedSettingsActivity.class, "finish", "finish()V", 0, 2)));
        // These neighbour ids match the down, left and right targets in dispatchKeyEvent, so both
        // paths move focus the same way. Changing the input order means updating both places.
        setupPortField(R.id.input_device_name, null, R.id.input_airplay_port, R.id.action_advanced_save);
        setupPortField(R.id.input_airplay_port, R.id.input_device_name, R.id.input_dlna_port, R.id.action_advanced_save);
        setupPortField(R.id.input_dlna_port, R.id.input_airplay_port, R.id.input_cast_port, R.id.action_advanced_reset);
        setupPortField(R.id.input_cast_port, R.id.input_dlna_port, null, R.id.input_browser_cast_signaling_url);
        setupPortField(R.id.input_browser_cast_signaling_url, null, null, R.id.action_advanced_save);
        PreferencesStore preferencesStore = this.repository;
        CastingSettings settings = preferencesStore.loadSettings();
        ((EditText) findViewById(R.id.input_device_name)).setText(this.identity.getDeviceName());
        PortConfig portConfig = settings.ports;
        ((EditText) findViewById(R.id.input_airplay_port)).setText(String.valueOf(portConfig.airplayPort));
        ((EditText) findViewById(R.id.input_dlna_port)).setText(String.valueOf(portConfig.dlnaPort));
        ((EditText) findViewById(R.id.input_cast_port)).setText(String.valueOf(portConfig.castPort));
        ((EditText) findViewById(R.id.input_browser_cast_signaling_url)).setText(settings.signalingUrl);
        // Starts with the restart note in the muted colour.
        showStatus(R.string.advanced_settings_restart_note, false);
        // Initial focus goes to the first input, the start of the D-pad chain.
        findViewById(R.id.input_device_name).requestFocus();
        // Immersive sticky fullscreen: hide status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies the same fullscreen flags as onCreate whenever the window regains focus.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }
}
