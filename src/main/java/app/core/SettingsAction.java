/*
 * Runs one settings-screen action, chosen by the code given at construction, against a
 * SettingsActivity when invoked as a Kotlin Function0. invoke shows a dialog, toggles a stored
 * option, resets the offset through setAvSyncOffset, starts or stops ReceiverService, opens
 * another activity, or opens a web page; every branch returns UnitValue.INSTANCE or throws.
 * Branches that read activity.settings or activity.repository require them to be loaded first.
 * Permission requests use codes 201 and 202, whose answers arrive in the activity's
 * permission-result callback, not here.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.settings.AdvancedSettingsActivity;
import com.ralsatro.receiver.settings.CastingApprovalSettingsActivity;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.TroubleshootActivity;
import com.ralsatro.receiver.update.UpdateActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import kotlin.jvm.functions.Function0;

public final class SettingsAction implements Function0 {
    /**
     * Not range-checked; codes 0 to 12 have their own branches and any other value, including
     * negatives, takes the default branch.
     */
    public final int action;

    public final SettingsActivity activity;

    public SettingsAction(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke() {
        // Stays null except in the branch for code 12.
        String url = null;
        switch (this.action) {
            // Codes 0, 1 and 3 and the default each show one dialog built as a RecordLambda with a
            // fixed id (12, 13, 14 and 10).
            case 0:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    RecordLambda dialog = new RecordLambda(12);
                    this.activity.showDialog(dialog);
                    return UnitValue.INSTANCE;
                }
            case 1:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    RecordLambda dialog = new RecordLambda(13);
                    this.activity.showDialog(dialog);
                    return UnitValue.INSTANCE;
                }
            case 2:
                {
                    SettingsActivity activity = this.activity;
                    CastingSettings settings = activity.settings;
                    // throwUninitialized reports the missing settings; the throw null after it
                    // keeps this path from continuing even if that call returns.
                    if (settings == null) {
                        MediaUtil.throwUninitialized("settings");
                        throw null;
                    }
                    // With miracast enabled dialog 11 opens directly; otherwise a permission
                    // chosen by API level must be granted first, NEARBY_WIFI_DEVICES on 33 and up,
                    // ACCESS_FINE_LOCATION below.
                    if (settings.protocols.miracast) {
                        activity.showDialog(new RecordLambda(11));
                    } else {
                        String permission;
                        if (Build.VERSION.SDK_INT >= 33) {
                            permission = "android.permission.NEARBY_WIFI_DEVICES";
                        } else {
                            permission = "android.permission.ACCESS_FINE_LOCATION";
                        }
                        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, and
                        // dialog 15 opens; otherwise the user is asked under code 201 and no
                        // dialog opens in this call.
                        if (activity.checkSelfPermission(permission) == 0) {
                            activity.showDialog(new RecordLambda(15));
                        } else {
                            activity.requestPermissions(new String[]{permission}, 201);
                        }
                    }
                    return UnitValue.INSTANCE;
                }
            case 3:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    RecordLambda dialog = new RecordLambda(14);
                    this.activity.showDialog(dialog);
                    return UnitValue.INSTANCE;
                }
            case 4:
                {
                    SettingsActivity activity = this.activity;
                    CastingSettings settings = activity.settings;
                    if (settings == null) {
                        MediaUtil.throwUninitialized("settings");
                        throw null;
                    }
                    // The toggled copy is stored before saveAndRefresh so that it sees the new
                    // value.
                    activity.settings = CastingSettings.copy(settings, !settings.generalOptionEnabled, false, 0, null, false, null, null, null, 1021);
                    activity.saveAndRefresh();
                    return UnitValue.INSTANCE;
                }
            case 5:
                {
                    SettingsActivity activity = this.activity;
                    CastingSettings settings = activity.settings;
                    if (settings == null) {
                        MediaUtil.throwUninitialized("settings");
                        throw null;
                    }
                    // After saveAndRefresh, the new value is read back from the stored copy and
                    // pushed to MirrorPlayback.
                    activity.settings = CastingSettings.copy(settings, false, !settings.mirrorOptionEnabled, 0, null, false, null, null, null, 1015);
                    activity.saveAndRefresh();
                    MirrorPlayback mirrorSettings = MirrorPlayback.INSTANCE;
                    CastingSettings updated = activity.settings;
                    if (updated == null) {
                        MediaUtil.throwUninitialized("settings");
                        throw null;
                    }
                    MirrorPlayback.setLowLatency(updated.mirrorOptionEnabled);
                    return UnitValue.INSTANCE;
                }
            case 6:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    // Sets the offset back to 0 rather than toggling it.
                    this.activity.setAvSyncOffset(0);
                    return UnitValue.INSTANCE;
                }
            case 7:
                {
                    SettingsActivity activity = this.activity;
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    CopyOnWriteArraySet listeners = CastState.listeners;
                    // Branches on the ordinal of CastState.status: 1 does nothing, 2 stops the
                    // service and reloads settings, 0 and 3 fall through to starting it, and any
                    // other ordinal throws UnexpectedBranchException.
                    int ordinal = CastState.status.ordinal();
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            return UnitValue.INSTANCE;
                        }
                        if (ordinal == 2) {
                            ExecutorService executor = ReceiverService.backgroundExecutor;
                            ReceiverService.stop(activity);
                            PreferencesStore repository = activity.repository;
                            if (repository == null) {
                                MediaUtil.throwUninitialized("repository");
                                throw null;
                            }
                            // Reloading after the stop replaces the in-memory settings with what
                            // the repository holds before the views are refreshed.
                            activity.settings = repository.load();
                            activity.refreshViews();
                            return UnitValue.INSTANCE;
                        }
                        if (ordinal != 3) {
                            throw new UnexpectedBranchException();
                        }
                    }
                    // On API level 33 and up a missing notification permission is requested under
                    // code 202; the start call below runs in this same invocation whatever the
                    // answer.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 202);
                        }
                    } else {
                        activity.getClass();
                    }
                    ExecutorService executor = ReceiverService.backgroundExecutor;
                    // ReceiverService.start receives a CallbackFunction with code 8 bound to the
                    // activity.
                    ReceiverService.start(activity, new CallbackFunction(8, activity));
                    return UnitValue.INSTANCE;
                }
            case 8:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    Context context = this.activity;
                    // Codes 8 to 11 each open one activity with an explicit intent and read no
                    // settings.
                    context.startActivity(new Intent(context, AdvancedSettingsActivity.class));
                    return UnitValue.INSTANCE;
                }
            case 9:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    Context context = this.activity;
                    context.startActivity(new Intent(context, CastingApprovalSettingsActivity.class));
                    return UnitValue.INSTANCE;
                }
            case 10:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    Context context = this.activity;
                    context.startActivity(new Intent(context, TroubleshootActivity.class));
                    return UnitValue.INSTANCE;
                }
            case 11:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    Activity activity = this.activity;
                    MediaUtil.checkParameterNotNull(activity, "activity");
                    activity.startActivity(new Intent(activity, UpdateActivity.class));
                    return UnitValue.INSTANCE;
                }
            case 12:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    // Only a non-blank URL is opened; ACTION_VIEW lets the system choose the app,
                    // and startActivity throws ActivityNotFoundException when none can handle it.
                    if (!StringHelper.isBlank("https://castapp.example/source/android-tv/1.0.1/")) {
                        url = "https://castapp.example/source/android-tv/1.0.1/";
                    }
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        this.activity.startActivity(intent);
                    }
                    return UnitValue.INSTANCE;
                }
            default:
                {
                    int instanceCount = SettingsActivity.DEFAULT_FLAGS;
                    RecordLambda dialog = new RecordLambda(10);
                    this.activity.showDialog(dialog);
                    return UnitValue.INSTANCE;
                }
        }
    }
}
