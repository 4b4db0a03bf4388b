/*
 * Displays a cast image for an active session. onCreate and onNewIntent check the session id
 * against SessionRegistry. loadImage takes the bytes waiting in CastNetUtils and hands them to a
 * DispatchTask3 on this activity's single-thread executor. ImageDisplayHolder exposes the activity
 * through a weak reference, and onDestroy stops the executor, clears that reference if it still
 * points here and releases the session.
 */
package com.ralsatro.receiver.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.CastNetUtils;
import app.core.DispatchTask3;
import app.core.ImageDisplayHolder;
import app.core.NamedThreadFactory;
import app.core.SessionRegistry;

public final class ImageDisplayActivity extends Activity {

    /**
     * Runs image tasks one at a time in submission order; created per instance and shut down in
     * onDestroy.
     */
    public final ExecutorService executor;
    public String sessionId;

    public static final int DEFAULT_VALUE = 0;

    public ImageDisplayActivity() {
        super();
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        Intent intent = getIntent();
        String id = intent.getStringExtra("image_session_id");
        // A missing or inactive session closes the activity before anything is registered or
        // loaded.
        if (id == null) {
            finish();
            return;
        }
        boolean valid = SessionRegistry.INSTANCE.isActive(id);
        if (!valid) {
            finish();
            return;
        }
        this.sessionId = id;
        Handler handler = ImageDisplayHolder.mainHandler;
        ImageDisplayHolder.activityRef = new WeakReference<>(this);
        loadImage();
    }

    /**
     * Each set of bytes is used once, because the shared slot is emptied under syncLock; a second
     * call with no new bytes shows the error status.
     */
    public final void loadImage() {
        byte[] bytes;
        Object obj = CastNetUtils.syncLock;
        // Take the pending image bytes once and clear the shared slot
        synchronized (obj) {
            byte[] bytes2 = CastNetUtils.cachedBytes;
            CastNetUtils.cachedBytes = null;
            bytes = bytes2;
        }
        if (bytes == null) {
            ((TextView) findViewById(R.id.image_status)).setText(R.string.image_status_error);
            return;
        }
        byte[] captured = bytes;
        DispatchTask3 task = new DispatchTask3(captured, this, 19);
        this.executor.execute(task);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String id = intent.getStringExtra("image_session_id");
        // An intent without an active session is ignored and the current image stays.
        if (id != null) {
            boolean valid = SessionRegistry.INSTANCE.isActive(id);
            if (valid) {
                this.sessionId = id;
                loadImage();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow drops queued tasks and tries to interrupt a running one, so work stops for
        // the destroyed activity.
        this.executor.shutdownNow();
        Handler handler = ImageDisplayHolder.mainHandler;
        // Cleared only if it still refers to this instance, so a newer activity stays registered.
        if (ImageDisplayHolder.activityRef.get() == this) {
            ImageDisplayHolder.activityRef.clear();
        }
        String str = this.sessionId;
        if (str != null) {
            SessionRegistry.INSTANCE.release(str);
        }
        super.onDestroy();
    }
}
