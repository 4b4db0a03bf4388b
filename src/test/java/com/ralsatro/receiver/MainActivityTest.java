/*
 * Checks the home screen under Robolectric. Without stored consent, MainActivity sends the user to
 * the consent screen and finishes. After consent is accepted through the consent screen's own
 * button, the home screen shows the device name, the address, a stopped status and the license
 * state. Its buttons open their screens, and back asks before leaving. Cast state is static, so
 * each test resets it to STOPPED.
 */
package com.ralsatro.receiver;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.core.CastController;
import app.core.CastState;
import app.core.CastStatus;
import app.core.FeatureFlags;
import app.core.PreferencesStore;

import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.BrowserCastActivity;
import com.ralsatro.receiver.ui.HelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen. (Its receiver button's refused start is ReceiverAccessTest's.) */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetState() {
        CastState.publish(CastStatus.STOPPED);
    }

    private static String text(MainActivity main, int id) {
        // Reads the shown text of the view with that id, which must be a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutConsentTheStartGoesToTheConsentScreen() {
        // onCreate finishes at once, so the host goes on to no further lifecycle step.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // The consent screen must be the next activity started, and main must already be
        // finishing.
        assertEquals(LegalConsentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsTheReceiverAndItsButtonsOpenTheirScreens() {
        // Clicking accept on a real consent screen lets the next MainActivity stay open, as the
        // assertions below show.
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
        // Clearing drops the intents started so far, so each later getNextStartedActivity returns
        // one that the home screen started.
        shadowOf(app).clearNextStartedActivities();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertFalse(main.isFinishing());
        assertEquals(new PreferencesStore(app, 0).getDeviceName(), text(main, R.id.hero_title));
        // When no local address is found, the summary uses the unknown-address string in place of
        // null.
        String ip = CastController.localIpAddress();
        assertEquals(app.getString(R.string.receiver_summary_format, ip != null ? ip : app.getString(R.string.ip_address_unknown)),
                text(main, R.id.hero_description));
        assertEquals(app.getString(R.string.status_receiver_stopped), text(main, R.id.status_chip));
        assertEquals(app.getString(R.string.action_receiver_start), text(main, R.id.action_receiver));
        assertEquals(app.getString(R.string.main_license_unverified), text(main, R.id.license_status));

        int[] buttons = {R.id.action_settings, R.id.action_help, R.id.action_browser_cast, R.id.action_purchase};
        Class<?>[] screens = {SettingsActivity.class, HelpActivity.class, BrowserCastActivity.class, PurchaseActivity.class};
        // The purchase entries come last in both arrays, so with commerce off the loop checks only
        // the first three buttons.
        for (int i = 0; i < (FeatureFlags.commerceEnabled ? 4 : 3); i++) {
            main.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }

        // Back shows a dialog and does not close the screen.
        main.onBackPressed();
        Dialog leave = ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        // In order, the dialog's three buttons carry the leave-to-background, exit and cancel
        // labels.
        assertEquals(app.getString(R.string.home_leave_background), ((TextView) leave.findViewById(R.id.dialog_primary)).getText().toString());
        assertEquals(app.getString(R.string.home_leave_exit), ((TextView) leave.findViewById(R.id.dialog_secondary)).getText().toString());
        assertEquals(app.getString(R.string.action_cancel), ((TextView) leave.findViewById(R.id.dialog_tertiary)).getText().toString());
        assertFalse(main.isFinishing());
        // Takes the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
