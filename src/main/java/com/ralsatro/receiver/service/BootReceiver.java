/*
 * Starts ReceiverService after the device finishes booting, but only when legal consent has been
 * accepted, the saved casting settings are both enabled and set to auto-start, and the shared
 * CastState reports STOPPED. If any of these checks fails, the broadcast returns without starting
 * anything.
 */
package com.ralsatro.receiver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.CallbackFunction;
import app.core.CastState;
import app.core.CastStatus;
import app.core.CastingSettings;
import app.core.LegalConsentStore;
import app.core.PreferencesStore;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            return;
        }
        LegalConsentStore consent = new LegalConsentStore(context.getApplicationContext());
        if (!consent.hasAcceptance()) {
            return;
        }
        PreferencesStore prefs = new PreferencesStore(context, 2);
        CastingSettings settings = prefs.loadSettings();
        if (settings.enabled) {
            if (settings.autoStart) {
                // Any status other than STOPPED returns before goAsync is called, so no pending
                // result is left open in that case.
                if (CastState.status != CastStatus.STOPPED) {
                    return;
                }
                // Keep the broadcast alive until the callback finishes the pending result
                final BroadcastReceiver.PendingResult pending = goAsync();
                ReceiverService.start(context, new CallbackFunction(2, pending));
            }
        }
    }
}
