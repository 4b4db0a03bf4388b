package com.ralsatro.receiver.legal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.ActionTask;
import app.core.LegalAcceptance;
import app.core.LegalConsentAction;
import app.core.LegalConsentStore;
import app.core.NamedThreadFactory;

/**
 * Shows the legal texts and asks for acceptance. Opened on first run by every gated screen, and
 * from settings (extra settings_mode) where an existing acceptance can be withdrawn.
 */
public final class LegalConsentActivity extends Activity {
    public static final int noFlags = 0;

    public boolean settingsMode;
    public LegalConsentStore consentStore;
    /** Set while the withdraw request runs, so it is sent once. */
    public final AtomicBoolean busyFlag = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settingsMode = getIntent().getBooleanExtra("settings_mode", false);
        this.consentStore = new LegalConsentStore(getApplicationContext());
        setContentView(R.layout.activity_legal_consent);
        findViewById(R.id.action_legal_terms).setOnClickListener(v -> new LegalConsentAction(this, 0).invoke());
        findViewById(R.id.action_legal_privacy).setOnClickListener(v -> new LegalConsentAction(this, 1).invoke());
        findViewById(R.id.action_legal_accept).setOnClickListener(v -> new LegalConsentAction(this, 2).invoke());
        findViewById(R.id.action_legal_decline).setOnClickListener(v -> new LegalConsentAction(this, 3).invoke());
        findViewById(R.id.action_legal_filing).setOnClickListener(v ->
                new ActionTask(0, this, LegalConsentActivity.class, "openFilingPortal", "openFilingPortal()V", 0, 16).invoke());
        refreshLabels();
        findViewById(R.id.action_legal_accept).requestFocus();
    }

    @Override
    protected void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    public void setActionsEnabled(boolean enabled) {
        findViewById(R.id.action_legal_terms).setEnabled(enabled);
        findViewById(R.id.action_legal_privacy).setEnabled(enabled);
        findViewById(R.id.action_legal_accept).setEnabled(enabled);
        findViewById(R.id.action_legal_decline).setEnabled(enabled);
        findViewById(R.id.action_legal_filing).setEnabled(enabled);
    }

    /**
     * In settings mode with an acceptance on record the buttons keep it or withdraw it, and the
     * status names when it was given; otherwise they accept or decline.
     */
    public void refreshLabels() {
        LegalAcceptance acceptance = this.settingsMode ? this.consentStore.readAcceptance() : null;
        TextView accept = findViewById(R.id.action_legal_accept);
        TextView decline = findViewById(R.id.action_legal_decline);
        TextView status = findViewById(R.id.legal_status);
        if (acceptance != null) {
            accept.setText(R.string.action_legal_keep);
            decline.setText(R.string.action_legal_withdraw);
            status.setText(getString(R.string.legal_status_accepted, acceptance.acceptedAt));
        } else {
            accept.setText(R.string.action_legal_accept);
            decline.setText(R.string.action_legal_decline);
            status.setText(R.string.legal_consent_message);
        }
    }
}
