/*
 * Screen for checking, downloading and installing an app update. onCreate first sends the user to
 * the consent screen if no acceptance is recorded. Otherwise it wires the check, download and back
 * buttons and sets the status and focus according to whether the SignedUpdateChecker reports a
 * configuration error. Results come back through postResult onto the UI thread. refreshButtons and
 * updateProgressUi keep the buttons in step with checkRunning, pendingUpdate and downloadedFile.
 * launchInstaller hands a downloaded file to the installer and shows the outcome in the status
 * line.
 */
package com.ralsatro.receiver.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.ActivityAction;
import app.core.AppLogger;
import app.core.ClickListenerAdapter;
import app.core.DispatchTask2;
import app.core.Failure;
import app.core.InstallResult;
import app.core.LazyHolder;
import app.core.LegalConsentStore;
import app.core.MediaUtil;
import app.core.NamedThreadFactory;
import app.core.ResultSupport;
import app.core.SignedUpdateChecker;
import kotlin.jvm.functions.Function0;
import app.core.UpdateActionTask;
import app.core.UpdateInfo;

public final class UpdateActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;
    /** Request code of the install-permission screen. */
    public static final int requestCode = 1;

    /**
     * One named worker thread, so tasks submitted here run one at a time in submission order;
     * onDestroy calls shutdownNow on it.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(11));

    /**
     * True while a check is running; refreshButtons keeps the download button disabled during that
     * time.
     */
    public final AtomicBoolean checkRunning = new AtomicBoolean(false);
    /**
     * The checker is created on the first getState call, not when the activity is constructed.
     */
    public final LazyHolder stateHolder = new LazyHolder(new ActivityAction(this, 1));

    /**
     * Update found by a check but not yet downloaded. Together with downloadedFile, it decides the
     * download button's state.
     */
    public UpdateInfo pendingUpdate;
    public File downloadedFile;

    public final SignedUpdateChecker getState() {
        return (SignedUpdateChecker) stateHolder.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();
        // Without recorded consent, the activity opens the consent screen and finishes before any
        // layout is set, so nothing below runs.
        if (!new LegalConsentStore(applicationContext).hasAcceptance()) {
            startActivity(new Intent(this, LegalConsentActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_update);

        TextView versionLabel = findViewById(R.id.update_current_version);
        versionLabel.setText(getString(
                R.string.update_current_version_format, "1.0.1", Integer.valueOf(10046)));

        // Each click goes through the same UpdateActionTask form that checkForUpdate and
        // downloadOrInstall build, so a click and a direct call reach the same action.
        findViewById(R.id.action_check_update).setOnClickListener(new ClickListenerAdapter(this, new UpdateActionTask(
                        0, this, UpdateActivity.class, "checkForUpdate", "checkForUpdate()V", 0, 2), 6));
        findViewById(R.id.action_download_update).setOnClickListener(new ClickListenerAdapter(this, new UpdateActionTask(
                        0, this, UpdateActivity.class, "downloadOrInstall", "downloadOrInstall()V", 0, 3), 6));
        findViewById(R.id.action_update_back).setOnClickListener(new ClickListenerAdapter(this, new ActivityAction(this, 0), 6));

        TextView status = findViewById(R.id.update_status);
        // configurationError returns null when the checker is configured. Any non-null value
        // disables checking and switches the status text.
        boolean configured = getState().config.configurationError() == null;
        status.setText(configured
                ? R.string.update_ready_to_check
                : R.string.update_service_unconfigured);

        findViewById(R.id.action_check_update).setEnabled(configured);
        refreshButtons();

        // Focus starts on the check button only when checking is possible, otherwise on back, so
        // it never lands on the disabled check button.
        View initialFocus = getState().config.configurationError() == null
                ? findViewById(R.id.action_check_update)
                : findViewById(R.id.action_update_back);
        initialFocus.requestFocus();
    }

    /** Runs one update check on the worker, unless a check or download is running. */
    public final void checkForUpdate() {
        new UpdateActionTask(0, this, UpdateActivity.class, "checkForUpdate", "checkForUpdate()V", 0, 2).invoke();
    }

    /** Installs the downloaded APK, or downloads the pending update first. */
    public final void downloadOrInstall() {
        new UpdateActionTask(0, this, UpdateActivity.class, "downloadOrInstall", "downloadOrInstall()V", 0, 3).invoke();
    }

    /** After a check, focus goes to download, check or back, whichever fits the result. */
    public final void restoreFocusAfterCheck() {
        new UpdateActionTask(0, this, UpdateActivity.class, "restoreFocusAfterCheck", "restoreFocusAfterCheck()V", 0, 1).invoke();
    }

    public final void launchInstaller(File file) {
        Object result;
        try {
            // Any Throwable is wrapped in a Failure, so both outcomes are handled below without an
            // exception escaping.
            result = MediaUtil.installVerifiedApk(this, file);
        } catch (Throwable e) {
            result = new Failure(e);
        }
        // When the result is UNKNOWN_SOURCES_PERMISSION_OPENED, the status asks the user to allow
        // installation.
        if (!(result instanceof Failure) && (InstallResult) result == InstallResult.UNKNOWN_SOURCES_PERMISSION_OPENED) {
            TextView status = findViewById(R.id.update_status);
            status.setText(R.string.update_allow_installation);
        }
        // An error is present only for a Failure; it is logged and the status shows the installer
        // error.
        Throwable error = ResultSupport.exceptionOrNull(result);
        if (error != null) {
            AppLogger.warnWithCause("UpdateActivity", "Update installer launch failed", error);
            TextView status = findViewById(R.id.update_status);
            status.setText(R.string.update_installer_error);
        }
    }

    public final void refreshButtons() {
        TextView download = findViewById(R.id.action_download_update);
        // Download is enabled when no check is running and there is either a file on disk or a
        // pending update. The label reads install when the file exists, otherwise download.
        // Example: a pending update, no file and no running check give an enabled download button.
        boolean hasFile = (downloadedFile != null && downloadedFile.isFile()) || pendingUpdate != null;
        boolean downloadable = !checkRunning.get() && hasFile;
        download.setEnabled(downloadable);
        download.setText((downloadedFile != null && downloadedFile.isFile())
                ? R.string.action_install_update
                : R.string.action_download_update);
    }

    public final void postResult(Function0 handler) {
        // Posts the handler to the UI thread, so code running off the main thread can update views
        // through it.
        runOnUiThread(new DispatchTask2(this, handler, 20));
    }

    public final void updateProgressUi(boolean running, Integer statusMessage) {
        // A null message keeps the current status text; otherwise it is a string resource id.
        if (statusMessage != null) {
            TextView status = findViewById(R.id.update_status);
            status.setText(statusMessage);
        }
        // INVISIBLE rather than GONE keeps the progress view's space, so the layout does not shift
        // when it toggles.
        findViewById(R.id.update_progress).setVisibility(running ? View.VISIBLE : View.INVISIBLE);
        // Unlike refreshButtons, this uses the running argument instead of checkRunning and leaves
        // the download label unchanged.
        findViewById(R.id.action_check_update).setEnabled(!running && getState().config.configurationError() == null);
        View download = findViewById(R.id.action_download_update);
        boolean hasFile = (downloadedFile != null && downloadedFile.isFile()) || pendingUpdate != null;
        download.setEnabled(!running && hasFile);
    }

    @Override
    public final void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one, so worker tasks stop when
        // the activity is destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }
}
