package com.ralsatro.receiver.approval;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import app.core.ApprovalRequest;
import app.core.ApprovalStore;
import app.core.TaskRunner3;

/**
 * Asks the user whether the sender of one casting request may play on this TV. The request key
 * comes in extra casting_approval_request_key; a countdown shows the seconds left until the
 * request times out. Leaving the screen without an answer rejects the request.
 */
public class CastingApprovalActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String requestKey;
    private final TaskRunner3 countdown = new TaskRunner3(1, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casting_approval);
        findViewById(R.id.approval_approve).setOnClickListener(view -> approve());
        findViewById(R.id.approval_reject).setOnClickListener(view -> dismissRequest());
        showRequest(getIntent().getStringExtra("casting_approval_request_key"));
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A newer request replaces the one on screen; the old one is rejected.
        String key = intent.getStringExtra("casting_approval_request_key");
        if (requestKey != null && !requestKey.equals(key)) {
            ApprovalStore.INSTANCE.reject(requestKey);
        }
        showRequest(key);
    }

    private void showRequest(String key) {
        requestKey = key;
        ApprovalRequest request = key == null ? null : ApprovalStore.INSTANCE.findPending(key);
        if (request == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.approval_sender)).setText(request.displayName);
        handler.removeCallbacks(countdown);
        handler.post(countdown);
        findViewById(R.id.approval_approve).requestFocus();
    }

    public final void approve() {
        handler.removeCallbacks(countdown);
        String key = requestKey;
        requestKey = null;
        if (key != null) {
            ApprovalStore.INSTANCE.approve(this, key);
        }
        finish();
    }

    /** Rejects the request on screen (also at the end of the countdown) and closes. */
    public final void dismissRequest() {
        handler.removeCallbacks(countdown);
        String key = requestKey;
        requestKey = null;
        if (key != null) {
            ApprovalStore.INSTANCE.reject(key);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(countdown);
        if (requestKey != null && !isChangingConfigurations()) {
            ApprovalStore.INSTANCE.reject(requestKey);
        }
        super.onDestroy();
    }
}
