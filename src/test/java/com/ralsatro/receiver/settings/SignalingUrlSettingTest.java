package com.ralsatro.receiver.settings;

import android.widget.EditText;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import app.core.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignalingUrlSettingTest {
    private static String save(AdvancedSettingsActivity activity, String url) {
        ((EditText) activity.findViewById(R.id.input_browser_cast_signaling_url)).setText(url);
        activity.findViewById(R.id.action_advanced_save).performClick();
        return ((TextView) activity.findViewById(R.id.advanced_settings_status)).getText().toString();
    }

    @Test
    public void onlyAWssSignalingUrlIsSaved() {
        AdvancedSettingsActivity activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        String before = new PreferencesStore(activity, 2).loadSettings().signalingUrl;

        assertEquals(activity.getString(R.string.advanced_settings_invalid_browser_cast_url), save(activity, "ws://relay.example/ws"));
        assertEquals(activity.getString(R.string.advanced_settings_invalid_browser_cast_url), save(activity, "https://relay.example/ws"));
        assertEquals(before, new PreferencesStore(activity, 2).loadSettings().signalingUrl);

        assertEquals(activity.getString(R.string.advanced_settings_saved), save(activity, " WSS://relay.example:8443/ws?app=tv#top "));
        assertEquals("wss://relay.example:8443/ws?app=tv", new PreferencesStore(activity, 2).loadSettings().signalingUrl);
    }
}
