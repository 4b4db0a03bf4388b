package com.ralsatro.receiver.commerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.ralsatro.receiver.MainActivity;
import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The purchase screen as MainActivity opens it; every request ends refused or unreachable here. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private ActivityController<PurchaseActivity> controller;
    private PurchaseActivity screen;

    @Before
    public void open() throws Exception {
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.action_purchase).performClick();
        controller = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause().stop().destroy();
        screen = controller.get();
        finishWork();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        PurchaseActivity.pendingIds.clear();
    }

    private void finishWork() throws Exception {
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.purchase_status)).getText().toString();
    }

    @Test
    public void opensWithTheStatusTheUnreachableServerLeadsTo() {
        assertEquals(screen.getString(R.string.purchase_status_error), status());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        assertTrue(screen.findViewById(R.id.action_purchase_restore).isEnabled());
    }

    @Test
    public void recoveryCodeIsCheckedBeforeItIsSent() throws Exception {
        screen.findViewById(R.id.action_purchase_restore).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.recovery_dialog_input);
        TextView feedback = dialog.findViewById(R.id.recovery_dialog_feedback);
        for (String code : new String[] {"", "abcd-1234-efgh", "ABCD_1234_EFGH_5678"}) {
            input.setText(code);
            dialog.findViewById(R.id.recovery_dialog_primary).performClick();
            assertEquals(screen.getString(R.string.recovery_error_invalid_format), feedback.getText().toString());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        }
        input.setText(" abcd-1234-efgh-5678 ");
        dialog.findViewById(R.id.recovery_dialog_primary).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchase_progress).getVisibility());
        finishWork();
        assertEquals(screen.getString(R.string.recovery_error_connection), feedback.getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(input.isEnabled());
    }

    @Test
    public void trialInvitationIsCheckedBeforeItIsSent() throws Exception {
        EditText input = screen.findViewById(R.id.trial_invitation_input);
        input.setText("x!");
        screen.findViewById(R.id.action_purchase_trial).performClick();
        finishWork();
        assertEquals(screen.getString(R.string.purchase_trial_invitation_invalid), status());
        input.setText("beta-2026-abcd");
        screen.findViewById(R.id.action_purchase_trial).performClick();
        finishWork();
        assertEquals(screen.getString(R.string.purchase_status_error), status());
        assertTrue(screen.findViewById(R.id.action_purchase_trial).isEnabled());
    }
}
