/*
 * Drives LegalConsentActivity in its two modes: the gate shown before MainActivity (settings_mode
 * false) and the screen reached from settings (true). Each test checks what a button leaves in
 * LegalConsentStore and which activity it starts next. The tests share nothing but the
 * application's saved data: acceptance is recorded by clicking accept on a gate-mode screen and
 * read back through a new store. The withdraw tests block on an empty task sent to the activity's
 * executor and then idle the main looper before they read the status text.
 */
package com.ralsatro.receiver.legal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.core.CredentialStore;
import app.core.InstallationCredentials;
import app.core.LegalConsentStore;
import com.ralsatro.receiver.MainActivity;
import com.ralsatro.receiver.R;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.standin.AndroidKeyStoreStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The consent screen as a gated screen opens it: accept, decline, read the texts, withdraw. */
@RunWith(RobolectricTestRunner.class)
public class LegalConsentTest {
    private static LegalConsentActivity open(boolean settingsMode) {
        // The settings_mode extra picks the mode; setup() runs create, start and resume, so the
        // buttons exist before any click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalConsentActivity.class).putExtra("settings_mode", settingsMode);
        return Robolectric.buildActivity(LegalConsentActivity.class, intent).setup().get();
    }

    private static boolean accepted() {
        // A new store on the application context each call, so it reads what was saved, as a later
        // app start would.
        return new LegalConsentStore(RuntimeEnvironment.getApplication()).hasAcceptance();
    }

    @Test
    public void acceptStoresTheRecordAndMainActivityStaysOpen() {
        LegalConsentActivity consent = open(false);
        consent.findViewById(R.id.action_legal_accept).performClick();
        assertTrue(accepted());
        assertTrue(consent.isFinishing());
        // Accepting both finishes the gate and names MainActivity as the next screen.
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Setting up MainActivity with that intent proves the saved record lets it stay: it
        // neither finishes nor starts the gate again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertFalse(main.get().isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().destroy();
    }

    @Test
    public void declineLeavesWithoutARecord() {
        LegalConsentActivity consent = open(false);
        consent.findViewById(R.id.action_legal_decline).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(accepted());
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyShowTheirTexts() {
        LegalConsentActivity consent = open(false);
        consent.findViewById(R.id.action_legal_terms).performClick();
        // getNextStartedActivity takes each intent off the queue, so the second read sees only the
        // intent from the privacy click.
        assertTrue(documentText(shadowOf(consent).getNextStartedActivity()).startsWith("Terms of service"));
        consent.findViewById(R.id.action_legal_privacy).performClick();
        assertTrue(documentText(shadowOf(consent).getNextStartedActivity()).startsWith("Privacy policy"));
    }

    private static String documentText(Intent intent) {
        // Opens whatever intent it is given as LegalDocumentActivity and returns the text that
        // screen shows.
        LegalDocumentActivity document = Robolectric.buildActivity(LegalDocumentActivity.class, intent).setup().get();
        return ((TextView) document.findViewById(R.id.legal_document_text)).getText().toString();
    }

    @Test
    public void withdrawShowsTheFailedRequestAndKeepsTheRecord() throws Exception {
        // Accepts first so the settings screen has a record to withdraw.
        open(false).findViewById(R.id.action_legal_accept).performClick();
        // Credentials made up by the test so that the withdraw request is sent; nothing accepts them.
        new CredentialStore(RuntimeEnvironment.getApplication()).save(new InstallationCredentials("test-installation", "test-token"));
        LegalConsentActivity settings = open(true);
        TextView status = settings.findViewById(R.id.legal_status);
        settings.findViewById(R.id.action_legal_decline).performClick();
        // In settings mode the decline button sends the withdraw request; the working text is
        // already set before any background work has finished.
        assertEquals(settings.getString(R.string.legal_withdraw_working), status.getText().toString());
        // The empty task is queued after the withdraw work, so with the executor running tasks in
        // order, get() returns once that work is done; idle() then applies the result it posted to
        // the UI.
        settings.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.legal_withdraw_failed), status.getText().toString());
        // A failed request keeps the record and enables the button again so the user can retry.
        assertTrue(settings.findViewById(R.id.action_legal_decline).isEnabled());
        assertTrue(accepted());
    }

    @Test
    public void withdrawWithoutAnInstallationClearsTheRecordAndTheNextStartAsksAgain() throws Exception {
        AndroidKeyStoreStandIn.install();
        open(false).findViewById(R.id.action_legal_accept).performClick();
        // Reaches the screen the way the user does, through the settings legal centre button, so
        // the intent that button builds must open settings mode, where the decline button reads as
        // withdraw.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.action_legal_center).performClick();
        Intent legalCentre = shadowOf(settings).getNextStartedActivity();
        LegalConsentActivity consent = Robolectric.buildActivity(LegalConsentActivity.class, legalCentre).setup().get();
        TextView withdraw = consent.findViewById(R.id.action_legal_decline);
        assertEquals(consent.getString(R.string.action_legal_withdraw), withdraw.getText().toString());
        withdraw.performClick();
        consent.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = consent.findViewById(R.id.legal_status);
        assertEquals(consent.getString(R.string.legal_withdraw_complete), status.getText().toString());
        assertFalse(accepted());
        // create() alone is enough for the gate to act: with no record left, MainActivity finishes
        // and starts the consent screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(LegalConsentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
