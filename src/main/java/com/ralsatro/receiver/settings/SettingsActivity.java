/*
 * Runs a remote-control-operated settings screen that shows the receiver's state, protocol
 * toggles, entitlement, device and update details, and writes edits back through a
 * PreferencesStore. onCreate shows the screen only after legal consent exists, wires the category
 * tabs and item actions, and then calls refreshViews. refreshViews rebuilds every label from the
 * in-memory CastingSettings, the global CastState status and several other stores. Edits replace
 * the settings field with a modified copy and go through saveAndRefresh, which persists and
 * redraws; protocol edits also restart the receiver service unless it is stopped. The state
 * listener sits in the shared CastState.listeners set only between onStart and onStop.
 */
package com.ralsatro.receiver.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.service.ReceiverService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

import app.core.Ac3Util;
import app.core.CredentialStore;
import app.core.ActionTask;
import core.AirplayUsageMode;
import app.core.AppLogger;
import app.core.ArrayUtils;
import core.AvSyncKeyListener;
import app.core.CachedUpdateSummary;
import app.core.CastController;
import app.core.CastNetUtils;
import app.core.CastState;
import app.core.CastStatus;
import app.core.CastingSettings;
import app.core.FeatureFlags;
import app.core.ReceiverFeatures;
import core.CategoryFocusListener;
import core.CategoryKeyListener;
import app.core.ClickListenerAdapter;
import app.core.ClickListenerFactory;
import app.core.DialogButton;
import app.core.DialogFocus;
import app.core.CollectionUtils;
import app.core.CommerceApiClient;
import app.core.CommerceRepository;
import app.core.EmptyLists;
import app.core.EntitlementInfo;
import app.core.EnumEntryList;
import app.core.ExpiryResult;
import app.core.ExpiryState;
import app.core.Failure;
import app.core.InstallationCredentials;
import kotlin.collections.ArraysKt;
import app.core.LegalConsentStore;
import app.core.Lists;
import app.core.MediaHelper;
import app.core.MediaUtil;
import app.core.MirrorPlayback;
import core.OverlayMode;
import app.core.PreferencesStore;
import app.core.ProductType;
import app.core.ProtocolFlags;
import app.core.SettingsAction;
import core.SettingsCategory;
import core.SettingsStateListener;
import app.core.StringUtils;
import app.core.VerifiedEntitlement;
import kotlin.jvm.functions.Function0;
import core.ToggleState;
import kotlin.jvm.functions.Function1;
import app.core.UnhandledStateException;
import app.core.UpdateStatus;
import app.core.RecordLambda;
import core.WhenMappings;
import app.core.WrappedIterator;

/**
 * TV-operable settings screen.
 */
public final class SettingsActivity extends Activity {
    public static final int DEFAULT_FLAGS;
    /**
     * Assigned only in onCreate, after the consent check passes. Every method that reads it throws
     * through throwUninitialized while it is still null.
     */
    public PreferencesStore repository;
    /**
     * In-memory copy of the persisted settings. It is reloaded in onStart and onResume. Edits
     * replace it with a CastingSettings.copy result instead of changing it in place, and then save
     * it through saveAndRefresh.
     */
    public CastingSettings settings;
    /**
     * Starts at GENERAL and is kept so showSection can tell a real category switch, which resets
     * the scroll, from showing the same category again.
     */
    public SettingsCategory currentCategory = SettingsCategory.GENERAL;

    /**
     * A single instance is kept for the activity's lifetime so that onStop removes exactly the
     * object that onStart added. Because the shared set is a CopyOnWriteArraySet, a second onStart
     * without an onStop does not add it twice.
     */
    public final SettingsStateListener stateListener = new SettingsStateListener(this, 1);

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Object uuidPattern = LegalConsentStore.uuidPattern;
        Context applicationContext = getApplicationContext();
        // Without a recorded acceptance, the user is sent to LegalConsentActivity and this
        // activity finishes before any layout is inflated. None of the setup below runs, so
        // repository and settings stay null.
        if (!new LegalConsentStore(applicationContext).hasAcceptance()) {
            startActivity(new Intent(this, LegalConsentActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_settings);
            PreferencesStore s = new PreferencesStore(this, 2);
            this.repository = s;
            // Settings are loaded right after the store is created, so the refreshViews call at
            // the end of onCreate has values to bind.
            this.settings = s.loadSettings();
            // Every category tab gets focus, click and key listeners bound to its own category.
            // This lets D-pad focus and presses on a tab drive showSection-style navigation.
            Iterator categories = SettingsCategory.entries.iterator();
            while (categories.hasNext()) {
                SettingsCategory category = (SettingsCategory) categories.next();
                View categoryView = (TextView) findViewById(category.tabId);
                categoryView.setOnFocusChangeListener(new CategoryFocusListener(this, category, 1));
                categoryView.setOnClickListener(new ClickListenerAdapter(this, category, 5));
                categoryView.setOnKeyListener(new CategoryKeyListener(this, category, 1));
            }
            // Passes requestedFocus false so that no item takes focus from the tabs. Since
            // currentCategory already starts as GENERAL, categorySwitched is false here and the
            // scroll position is not reset.
            showSection(SettingsCategory.GENERAL, false);
            // Each control's click runs its action through setClickAction. The SettingsAction
            // wraps this activity, and the integer selects which action it performs.
            setClickAction(R.id.toggle_receiver, new SettingsAction(this, 7));
            setClickAction(R.id.toggle_airplay, new SettingsAction(this, 13));
            setClickAction(R.id.toggle_dlna, new SettingsAction(this, 0));
            setClickAction(R.id.toggle_cast, new SettingsAction(this, 1));
            setClickAction(R.id.toggle_miracast, new SettingsAction(this, 2));
            setClickAction(R.id.toggle_windows, new SettingsAction(this, 3));
            setClickAction(R.id.toggle_auto_start, new SettingsAction(this, 4));
            setClickAction(R.id.toggle_low_latency_interaction, new SettingsAction(this, 5));
            setClickAction(R.id.action_airplay_av_sync, new SettingsAction(this, 6));
            ((TextView) findViewById(R.id.action_airplay_av_sync)).setOnKeyListener(new AvSyncKeyListener(this));
            setClickAction(R.id.action_advanced_settings, new SettingsAction(this, 8));
            setClickAction(R.id.action_casting_approval, new SettingsAction(this, 9));
            setClickAction(R.id.action_troubleshoot, new SettingsAction(this, 10));
            // When updates are off, the row is disabled as well as hidden. Disabling matters
            // because the focus chaining at the end of refreshViews skips disabled views, which
            // keeps the gone row out of up/down navigation.
            if (FeatureFlags.updatesEnabled) {
                setClickAction(R.id.action_check_update, new SettingsAction(this, 11));
            } else {
                View updateAction = findViewById(R.id.action_check_update);
                updateAction.setEnabled(false);
                updateAction.setVisibility(View.GONE);
            }
            // These two rows run openLegalCenter and openLegalCenter-style targets on this class
            // through ActionTask, instead of through a SettingsAction.
            setClickAction(R.id.action_legal_center, new ActionTask(0, this, SettingsActivity.class, "openLegalCenter", "openLegalCenter()V", 0, 28));
            setClickAction(R.id.action_overlay_permission, new ActionTask(0, this, SettingsActivity.class, "openOverlayPermission", "openOverlayPermission()V", 0, 29));
            setClickAction(R.id.action_source_code, new SettingsAction(this, 12));
            // Views are bound and focus links are built before initial focus is requested, so
            // focus lands on a fully prepared screen.
            refreshViews();
            findViewById(R.id.settings_category_general).requestFocus();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        CopyOnWriteArraySet listeners = CastState.listeners;
        SettingsStateListener stateListener = this.stateListener;
        // Added before the settings are reloaded, so status changes that arrive during the reload
        // still reach the listener.
        CastState.listeners.add(stateListener);
        PreferencesStore repository = this.repository;
        if (repository == null) {
            MediaUtil.throwUninitialized("repository");
            throw null;
        }
        // Reloading here and again in onResume means values written to the store while the
        // activity was away are shown, instead of the stale copy from onCreate.
        this.settings = repository.loadSettings();
        refreshViews();
    }

    @Override
    public final void onResume() {
        super.onResume();
        PreferencesStore repository = this.repository;
        if (repository == null) {
            MediaUtil.throwUninitialized("repository");
            throw null;
        }
        this.settings = repository.loadSettings();
        refreshViews();
    }

    @Override
    public final void onStop() {
        CopyOnWriteArraySet listeners = CastState.listeners;
        SettingsStateListener stateListener = this.stateListener;
        // Removed before super.onStop, mirroring onStart, so the shared set holds no reference to
        // a stopped activity.
        CastState.listeners.remove(stateListener);
        super.onStop();
    }

    public final void refreshViews() {
        CopyOnWriteArraySet listeners = CastState.listeners;
        // Reads the global status once. The receiver toggle therefore reflects this single
        // snapshot until refreshViews runs again.
        CastStatus runtimeState = CastState.status;
        if (this.settings == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        ToggleState receiverState;
        // Maps the status ordinal to ToggleState(checked, enabled). Ordinals 0 and 3 give an
        // unchecked, usable switch; 1 gives unchecked and disabled; 2 gives checked and enabled;
        // any other ordinal throws UnhandledStateException. For example, ordinal 1 shows the
        // receiver switch off and greyed out.
        switch (runtimeState.ordinal()) {
            case 0:
            case 3:
                receiverState = new ToggleState(false, true);
                break;
            case 1:
                receiverState = new ToggleState(false, false);
                break;
            case 2:
                receiverState = new ToggleState(true, true);
                break;
            default:
                throw new UnhandledStateException();
        }
        bindToggle(R.id.toggle_receiver, R.string.setting_receiver_service, receiverState.checked, receiverState.enabled);
        CastingSettings castingSettings = this.settings;
        if (castingSettings == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        // The AirPlay, DLNA, Cast and Windows toggles show their stored flags and are always
        // enabled.
        bindToggle(R.id.toggle_airplay, R.string.protocol_airplay, castingSettings.protocols.airplay, true);
        CastingSettings castingSettings2 = this.settings;
        if (castingSettings2 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        bindToggle(R.id.toggle_dlna, R.string.protocol_dlna, castingSettings2.protocols.dlna, true);
        CastingSettings castingSettings3 = this.settings;
        if (castingSettings3 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        bindToggle(R.id.toggle_cast, R.string.protocol_cast, castingSettings3.protocols.cast, true);
        CastingSettings castingSettings4 = this.settings;
        if (castingSettings4 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        // Miracast is shown as checked only when the stored flag is set and the device supports
        // it, and is disabled when unsupported. For example, a stored true on an unsupported
        // device shows off and greyed, while the stored value itself is left unchanged.
        bindToggle(R.id.toggle_miracast, R.string.protocol_miracast, castingSettings4.protocols.miracast && ReceiverFeatures.miracastSupported, ReceiverFeatures.miracastSupported);
        CastingSettings castingSettings5 = this.settings;
        if (castingSettings5 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        bindToggle(R.id.toggle_windows, R.string.protocol_windows, castingSettings5.protocols.windows, true);
        CastingSettings castingSettings6 = this.settings;
        if (castingSettings6 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        bindToggle(R.id.toggle_auto_start, R.string.setting_auto_start, castingSettings6.autoStart, true);
        CastingSettings castingSettings7 = this.settings;
        if (castingSettings7 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        AirplayUsageMode airplayUsageMode;
        // The boolean pointerPriority picks the AirPlay usage mode. The two switches that follow
        // rely on POINTER_PRIORITY having ordinal 0 and MEDIA_PRIORITY ordinal 1 to pick the label
        // and the note.
        if (castingSettings7.pointerPriority) {
            airplayUsageMode = AirplayUsageMode.POINTER_PRIORITY;
        } else {
            airplayUsageMode = AirplayUsageMode.MEDIA_PRIORITY;
        }
        int usageModeString;
        switch (airplayUsageMode.ordinal()) {
            case 0:
                usageModeString = R.string.airplay_usage_mode_pointer_priority;
                break;
            case 1:
                usageModeString = R.string.airplay_usage_mode_media_priority;
                break;
            default:
                throw new UnhandledStateException();
        }
        int usageModeNote;
        switch (airplayUsageMode.ordinal()) {
            case 0:
                usageModeNote = R.string.settings_airplay_usage_mode_pointer_note;
                break;
            case 1:
                usageModeNote = R.string.settings_airplay_usage_mode_media_note;
                break;
            default:
                throw new UnhandledStateException();
        }
        // The mode label is formatted into both the switch text and its accessibility description.
        // The switch's checked state is pointerPriority itself.
        String string2 = getString(usageModeString);
        Switch lowLatencySwitch = (Switch) findViewById(R.id.toggle_low_latency_interaction);
        lowLatencySwitch.setText(getString(R.string.setting_airplay_usage_mode_format, string2));
        CastingSettings castingSettings8 = this.settings;
        if (castingSettings8 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        lowLatencySwitch.setChecked(castingSettings8.pointerPriority);
        lowLatencySwitch.setContentDescription(getString(R.string.setting_airplay_usage_mode_accessibility, string2));
        ((TextView) findViewById(R.id.settings_airplay_usage_mode_note)).setText(usageModeNote);
        TextView syncView = (TextView) findViewById(R.id.action_airplay_av_sync);
        CastingSettings castingSettings9 = this.settings;
        if (castingSettings9 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        // The sign of the offset chooses the wording. A positive value shows a video delay of that
        // many units, a negative value shows a video advance of its magnitude, and zero shows
        // automatic. For example, -40 is shown as an advance of 40.
        int avSyncOffset = castingSettings9.avSyncOffset;
        String syncText;
        if (avSyncOffset > 0) {
            syncText = getString(R.string.setting_airplay_av_sync_video_delay, Integer.valueOf(avSyncOffset));
        } else {
            syncText = avSyncOffset < 0 ? getString(R.string.setting_airplay_av_sync_video_advance, Integer.valueOf(-avSyncOffset)) : getString(R.string.setting_airplay_av_sync_automatic);
        }
        syncView.setText(syncText);
        // This store is used only for the device name shown below.
        PreferencesStore repository = new PreferencesStore(this, 0);
        CastNetUtils evaluator = CastNetUtils.ENTITLEMENTS;
        long now = System.currentTimeMillis();
        Context context = getApplicationContext();
        // The cached entitlement is looked up for the current time. With no cache entry, info is
        // null and the state is UNVERIFIED.
        VerifiedEntitlement cached = new CommerceRepository(context).getCachedEntitlement(now);
        EntitlementInfo info = cached != null ? cached.value : null;
        long evaluatedAt = System.currentTimeMillis();
        ExpiryResult expiry;
        if (info == null) {
            expiry = new ExpiryResult(ExpiryState.UNVERIFIED, null);
        } else {
            ProductType product = info.product;
            // Maps the entitlement status ordinal to an ExpiryResult. For ordinal 3, the product
            // decides: ordinal 0 is unverified, 1 is a trial and 3 is a subscription, both with an
            // expiry from resolveExpiry, and 2 is perpetual with no date. For ordinal 4, only
            // SUBSCRIPTION gets the grace-period state. For ordinal 5, info.expiry, which may be
            // null, becomes the EXPIRED date.
            switch (info.status.ordinal()) {
                case 0:
                    expiry = new ExpiryResult(ExpiryState.UNVERIFIED, null);
                    break;
                case 1:
                    expiry = new ExpiryResult(ExpiryState.TRIAL_AVAILABLE, null);
                    break;
                case 2:
                    expiry = new ExpiryResult(ExpiryState.PURCHASE_PENDING, null);
                    break;
                case 3:
                    switch (product.ordinal()) {
                        case 0:
                            expiry = new ExpiryResult(ExpiryState.UNVERIFIED, null);
                            break;
                        case 1:
                            expiry = evaluator.resolveExpiry(info, evaluatedAt, ExpiryState.TRIAL_ACTIVE);
                            break;
                        case 2:
                            expiry = new ExpiryResult(ExpiryState.PERPETUAL_ACTIVE, null);
                            break;
                        case 3:
                            expiry = evaluator.resolveExpiry(info, evaluatedAt, ExpiryState.SUBSCRIPTION_ACTIVE);
                            break;
                        default:
                            throw new UnhandledStateException();
                    }
                    break;
                case 4:
                    expiry = product == ProductType.SUBSCRIPTION ? evaluator.resolveExpiry(info, evaluatedAt, ExpiryState.SUBSCRIPTION_GRACE_PERIOD) : new ExpiryResult(ExpiryState.UNVERIFIED, null);
                    break;
                case 5:
                    Long expiryTimeMillis = info.expiry;
                    expiry = new ExpiryResult(ExpiryState.EXPIRED, expiryTimeMillis);
                    break;
                case 6:
                    expiry = new ExpiryResult(ExpiryState.REVOKED, null);
                    break;
                default:
                    throw new UnhandledStateException();
            }
        }
        int entitlementString;
        // Maps each of the nine ExpiryState ordinals to its label. An ordinal outside 0 to 8
        // throws.
        switch (expiry.state.ordinal()) {
            case 0:
                entitlementString = R.string.settings_entitlement_trial_active;
                break;
            case 1:
                entitlementString = R.string.settings_entitlement_subscription_active;
                break;
            case 2:
                entitlementString = R.string.settings_entitlement_subscription_grace_period;
                break;
            case 3:
                entitlementString = R.string.settings_entitlement_perpetual_active;
                break;
            case 4:
                entitlementString = R.string.settings_entitlement_trial_available;
                break;
            case 5:
                entitlementString = R.string.settings_entitlement_purchase_pending;
                break;
            case 6:
                entitlementString = R.string.settings_entitlement_expired;
                break;
            case 7:
                entitlementString = R.string.settings_entitlement_revoked;
                break;
            case 8:
                entitlementString = R.string.entitlement_unverified;
                break;
            default:
                throw new UnhandledStateException();
        }
        String string3 = getString(entitlementString);
        // A known validUntilMillis is formatted as a long-style date, so an EXPIRED result with a
        // stored expiry shows that date. Without a date, PERPETUAL_ACTIVE gets its own text and
        // every other state shows the unavailable text.
        String str = expiry.validUntilMillis != null ? DateFormat.getDateInstance(1).format(new Date(expiry.validUntilMillis)) : expiry.state == ExpiryState.PERPETUAL_ACTIVE ? getString(R.string.settings_entitlement_expiry_perpetual) : getString(R.string.settings_entitlement_expiry_unavailable);
        TextView deviceInfo = (TextView) findViewById(R.id.settings_device_info);
        String deviceName = repository.getDeviceName();
        // With no local address, the unknown-IP text takes its place in the device info.
        String localAddress = CastController.getLocalAddress();
        if (localAddress == null) {
            String stringFallback = getString(R.string.ip_address_unknown);
            localAddress = stringFallback;
        }
        // One formatted string carries the device name, address, entitlement label, expiry text
        // and app version.
        deviceInfo.setText(getString(R.string.settings_device_info_format, deviceName, localAddress, string3, str, "1.0.1"));
        TextView installationView = (TextView) findViewById(R.id.settings_installation_info);
        Context context2 = getApplicationContext();
        // The fixed string is split on commas into at most the given number of fields. Each field
        // is trimmed, blanks are dropped and the rest are sorted in place.
        Iterable originParts = StringUtils.splitFields("receiver.example", new char[]{0x2C}, 0, 6);
        int partCount = CollectionUtils.sizeOf(originParts);
        ArrayList<String> trimmedParts = new ArrayList<>(partCount);
        for (String part : (Iterable<String>) originParts) {
            trimmedParts.add(StringUtils.trim(part).toString());
        }
        ArrayList<String> origins = new ArrayList<>();
        for (String part : trimmedParts) {
            if (!StringUtils.isBlank(part)) {
                origins.add(part);
            }
        }
        Lists.sortInPlace(origins);
        CredentialStore installationStore = new CredentialStore(context2);
        context2.getSharedPreferences("ralsatro_entitlement_cache", 0);
        new LegalConsentStore(context2);
        Object channelPattern = CommerceApiClient.CHANNEL_PATTERN;
        context2.getApplicationContext();
        // Without stored installation credentials, or with a null id, the unavailable text is
        // shown instead.
        InstallationCredentials installation = installationStore.readInstallation();
        String installationId = installation != null ? installation.id : null;
        if (installationId == null) {
            installationId = getString(R.string.settings_installation_id_unavailable);
        }
        installationView.setText(getString(R.string.settings_installation_id_format, installationId));
        TextView windowsPinView = (TextView) findViewById(R.id.windows_pairing_pin);
        // A null sourceLabel shows the pairing-PIN-unavailable text; otherwise the value is
        // formatted into the PIN line.
        String pairingPin = MediaHelper.sourceLabel;
        String text = pairingPin != null ? getString(R.string.windows_pairing_pin_format, pairingPin) : null;
        if (text == null) {
            text = getString(R.string.windows_pairing_pin_unavailable);
        }
        windowsPinView.setText(text);
        // The overlay mode is AUTOMATIC only when the system reports the draw-over-apps permission
        // as granted, and FOREGROUND_ONLY otherwise. The state text, result text, action text and
        // accessibility text all follow from that single boolean.
        boolean overlayAllowed = Settings.canDrawOverlays(this);
        OverlayMode overlayMode = overlayAllowed ? OverlayMode.AUTOMATIC : OverlayMode.FOREGROUND_ONLY;
        boolean automatic = overlayMode == OverlayMode.AUTOMATIC;
        int permissionStatusStringRes = automatic ? R.string.settings_overlay_permission_allowed : R.string.settings_overlay_permission_not_allowed;
        int actionStringRes = automatic ? R.string.settings_overlay_permission_allowed_result : R.string.settings_overlay_permission_not_allowed_result;
        ((TextView) findViewById(R.id.settings_overlay_permission_state)).setText(permissionStatusStringRes);
        ((TextView) findViewById(R.id.settings_overlay_permission_result)).setText(actionStringRes);
        TextView overlayActionView = (TextView) findViewById(R.id.action_overlay_permission);
        int overlayActionStringRes = automatic ? R.string.action_manage_overlay_permission : R.string.action_allow_overlay_permission;
        overlayActionView.setText(overlayActionStringRes);
        String permissionStatus = getString(permissionStatusStringRes);
        // The accessibility description combines the permission status with the expected result,
        // so a screen reader hears both parts together.
        overlayActionView.setContentDescription(getString(R.string.settings_overlay_action_accessibility, permissionStatus, getString(actionStringRes)));
        CastingSettings castingSettings10 = this.settings;
        if (castingSettings10 == null) {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
        int approvalModeString;
        // Approval mode ordinal 0 gives the first-time label and ordinal 1 gives the every-time
        // label. Any other ordinal throws.
        switch (castingSettings10.approvalMode.ordinal()) {
            case 0:
                approvalModeString = R.string.casting_approval_mode_first;
                break;
            case 1:
                approvalModeString = R.string.casting_approval_mode_every;
                break;
            default:
                throw new UnhandledStateException();
        }
        String approvalMode = getString(approvalModeString);
        // The trusted-sender count picks the plural form and is also formatted into the text. For
        // example, 1 and 3 select different quantity strings.
        int approved = new PreferencesStore(this, 1).getTrustedSenders().size();
        ((TextView) findViewById(R.id.action_casting_approval)).setText(getResources().getQuantityString(R.plurals.action_casting_approval_summary, approved, approvalMode, Integer.valueOf(approved)));
        TextView sourceCodeView = (TextView) findViewById(R.id.action_source_code);
        // The source-code row is enabled only when the configured address is non-blank. A disabled
        // row also drops out of the focus chain built below.
        boolean sourceConfigured = !StringUtils.isBlank("https://receiver.example/source/android-tv/1.0.1/");
        sourceCodeView.setEnabled(sourceConfigured);
        sourceCodeView.setText(getString(sourceConfigured ? R.string.action_source_code : R.string.action_source_code_unconfigured));
        TextView legalCenterView = (TextView) findViewById(R.id.action_legal_center);
        String filing = StringUtils.trim("\u7ca4ICP\u59070000000000\u53f7-1").toString();
        // A blank filing text after trimming gives null, which selects the plain legal-center
        // label instead of the label with the filing.
        String filingLabel = StringUtils.isBlank(filing) ? null : filing;
        String text2 = filingLabel != null ? getString(R.string.action_legal_center_with_filing, filingLabel) : null;
        if (text2 == null) {
            text2 = getString(R.string.action_legal_center);
        }
        legalCenterView.setText(text2);
        if (FeatureFlags.updatesEnabled) {
            TextView updateView = (TextView) findViewById(R.id.action_check_update);
            Context context3 = getApplicationContext();
            SharedPreferences sharedPreferencesPrefs = context3.getApplicationContext().getSharedPreferences("ralsatro_update_check", 0);
            // A checked_at value of 0 or less means no check has been stored, so there is no
            // summary and the row shows the plain check-for-update label.
            long checkedAt = sharedPreferencesPrefs.getLong("checked_at", 0L);
            CachedUpdateSummary cachedUpdateSummary;
            if (checkedAt <= 0L) {
                cachedUpdateSummary = null;
            } else {
                String decisionName = sharedPreferencesPrefs.getString("decision", null);
                if (decisionName != null) {
                    Object parsed;
                    // The decision is stored as an enum name. An unrecognised name makes valueOf
                    // throw; this is caught and treated like a missing decision, so the stale
                    // value does not crash the screen.
                    try {
                        parsed = UpdateStatus.valueOf(decisionName);
                    } catch (Throwable th) {
                        parsed = new Failure(th);
                    }
                    UpdateStatus decision = (UpdateStatus) (parsed instanceof Failure ? null : parsed);
                    if (decision != null) {
                        int versionCode = sharedPreferencesPrefs.getInt("version_code", 0);
                        String versionName = sharedPreferencesPrefs.getString("version_name", null);
                        cachedUpdateSummary = new CachedUpdateSummary(decision, versionCode, versionName == null ? "" : versionName, checkedAt);
                    } else {
                        cachedUpdateSummary = null;
                    }
                } else {
                    cachedUpdateSummary = null;
                }
            }
            UpdateStatus checkedDecision = cachedUpdateSummary != null ? cachedUpdateSummary.decision : null;
            // With no decision, the index is -1. Mapped indexes 1 and 2 switch the label to
            // update-available; every other value keeps the plain label.
            int decisionIndex = checkedDecision == null ? -1 : WhenMappings.$EnumSwitchMapping$4[checkedDecision.ordinal()];
            updateView.setText(getString(decisionIndex != 1 && decisionIndex != 2 ? R.string.action_check_update : R.string.action_check_update_available));
        }
        // Chain up/down focus between the enabled items of each category.
        Iterator categories = SettingsCategory.entries.iterator();
        while (true) {
            if (!categories.hasNext()) {
                // The method returns here, after the focus links for the last category have been
                // set.
                return;
            }
            SettingsCategory category = (SettingsCategory) categories.next();
            int[] itemIds = category.itemIds;
            ArrayList<View> itemViews = new ArrayList<>(itemIds.length);
            for (int itemId : itemIds) {
                itemViews.add(findViewById(itemId));
            }
            // Only enabled items are linked, so disabled or hidden rows are skipped by up/down
            // navigation. Their own focus links are not touched in this pass.
            ArrayList<View> enabledViews = new ArrayList<>();
            for (View itemView : itemViews) {
                if (itemView.isEnabled()) {
                    enabledViews.add(itemView);
                }
            }
            int index = 0;
            for (View focusView : enabledViews) {
                int next = index + 1;
                // A guard against the counter wrapping past Integer.MAX_VALUE.
                if (index < 0) {
                    ArrayUtils.throwIndexOverflow();
                    throw null;
                }
                // Left always returns to the category's tab. Up and down go to the neighbouring
                // enabled items, and the ends point to themselves. For example, with enabled [A,
                // B, C], A's up is A, B's up is A and down is C, and C's down is C, so vertical
                // focus stays inside the section.
                focusView.setNextFocusLeftId(category.tabId);
                int previous = index - 1;
                View upView = previous >= 0 && previous < enabledViews.size() ? enabledViews.get(previous) : focusView;
                focusView.setNextFocusUpId(upView.getId());
                View downView = next >= 0 && next < enabledViews.size() ? enabledViews.get(next) : focusView;
                focusView.setNextFocusDownId(downView.getId());
                index = next;
            }
        }
    }

    /**
     * Sets the label, checked state and enabled state of a Switch. The spoken description reports
     * enabled or disabled from checked, not from the enabled argument, so a greyed-out checked
     * switch is still announced as enabled.
     */
    public final void bindToggle(int viewId, int labelId, boolean checked, boolean enabled) {
        int stateLabel;
        Switch switchView = (Switch) findViewById(viewId);
        switchView.setText(getString(labelId));
        switchView.setChecked(checked);
        switchView.setEnabled(enabled);
        stateLabel = checked ? R.string.setting_enabled : R.string.setting_disabled;
        switchView.setContentDescription(getString(R.string.setting_toggle_format, getString(labelId), getString(stateLabel)));
    }

    /**
     * Any action passed here runs on a plain click through a ClickListenerFactory.
     */
    public final void setClickAction(int viewId, Function0 action) {
        ((TextView) findViewById(viewId)).setOnClickListener(new ClickListenerFactory(3, action));
    }

    /**
     * Persists the current settings and then redraws every view from them. Either field being null
     * throws before anything is saved.
     */
    public final void saveAndRefresh() {
        PreferencesStore repository = this.repository;
        if (repository == null) {
            MediaUtil.throwUninitialized("repository");
            throw null;
        }
        CastingSettings settings = this.settings;
        if (settings != null) {
            repository.saveSettings(settings);
            refreshViews();
        } else {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
    }

    /**
     * Shows only the chosen category's section and hides the rest (visibility 0 is VISIBLE, 8 is
     * GONE). It marks the chosen tab as activated and rewrites each tab's accessibility
     * description to say whether it is selected.
     */
    public final void showSection(SettingsCategory category, boolean requestedFocus) {
        boolean categorySwitched = this.currentCategory != category;
        this.currentCategory = category;
        EnumEntryList entries = SettingsCategory.entries;
        WrappedIterator categories = new WrappedIterator(0, entries);
        while (categories.hasNext()) {
            SettingsCategory settingsCategory = (SettingsCategory) categories.next();
            findViewById(settingsCategory.sectionId).setVisibility(settingsCategory == category ? 0 : 8);
            TextView categoryView = (TextView) findViewById(settingsCategory.tabId);
            categoryView.setActivated(settingsCategory == category);
            int selectionLabel = settingsCategory == category ? R.string.settings_category_selected : R.string.settings_category_not_selected;
            categoryView.setContentDescription(getString(R.string.settings_category_accessibility, categoryView.getText(), getString(selectionLabel)));
        }
        ((TextView) findViewById(R.id.settings_section_title)).setText(category.titleRes);
        ((TextView) findViewById(R.id.settings_section_description)).setText(category.descriptionRes);
        // The scroll resets to the top only on a real switch, so showing the current category
        // again keeps the scroll position.
        if (categorySwitched) {
            ((ScrollView) findViewById(R.id.settings_content_scroll)).scrollTo(0, 0);
        }
        // When focus is requested, the first enabled item in the category's itemIds order takes
        // it. An empty list, or one where every item is disabled, leaves focus where it is.
        if (requestedFocus) {
            int[] itemIds = category.itemIds;
            Iterable candidates;
            if (itemIds.length == 0) {
                candidates = EmptyLists.EMPTY;
            } else {
                candidates = ArraysKt.asIterable(itemIds);
            }
            Iterator candidateIds = candidates.iterator();
            View firstEnabledFocus;
            do {
                if (!candidateIds.hasNext()) {
                    firstEnabledFocus = null;
                    break;
                }
                firstEnabledFocus = findViewById((Integer) candidateIds.next());
            } while (!firstEnabledFocus.isEnabled());
            if (firstEnabledFocus != null) {
                firstEnabledFocus.requestFocus();
            }
        }
    }

    public final void setAvSyncOffset(int videoDelayMs) {
        MirrorPlayback player = MirrorPlayback.INSTANCE;
        // The value returned by MirrorPlayback is stored instead of the requested one, so any
        // adjustment it makes is what gets saved and shown.
        int effective = MirrorPlayback.setAvSyncOffset(videoDelayMs);
        CastingSettings settings = this.settings;
        if (settings != null) {
            this.settings = CastingSettings.copy(settings, false, false, effective, null, false, null, null, null, 999);
            // Low latency is switched off on the player before the new settings are saved and the
            // views are redrawn.
            MirrorPlayback.setLowLatency(false);
            saveAndRefresh();
        } else {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
    }

    /**
     * A protocol change is confirmed first; confirming applies it through applyPolicyChange, and
     * cancelling leaves the settings as they are. The switch has already flipped on the click, so
     * the views are redrawn from the settings whenever the dialog closes.
     */
    public final void showDialog(RecordLambda change) {
        CastNetUtils.showChoiceDialog(this, R.string.settings_protocol_change_title, R.string.settings_protocol_change_message,
                new DialogButton(R.string.settings_protocol_change_confirm, () -> {
                    applyPolicyChange(change);
                    return null;
                }),
                new DialogButton(R.string.action_cancel, () -> null), null, DialogFocus.SECONDARY, () -> {
                    refreshViews();
                    return Unit.INSTANCE;
                });
    }

    public final void applyPolicyChange(Function1 policyMapper) {
        CastingSettings settings = this.settings;
        if (settings != null) {
            // policyMapper turns the current ProtocolFlags into the new set, which goes into a
            // copy of the settings. Saving happens before any restart.
            this.settings = CastingSettings.copy(settings, false, false, 0, null, false, (ProtocolFlags) policyMapper.invoke(settings.protocols), null, null, 895);
            saveAndRefresh();
            CopyOnWriteArraySet listeners = CastState.listeners;
            // The receiver is restarted only when its status is not STOPPED, so changing a
            // protocol while the receiver is off does not start it.
            if (CastState.status != CastStatus.STOPPED) {
                ExecutorService actionExecutor = ReceiverService.backgroundExecutor;
                ReceiverService.restart(this);
            }
        } else {
            MediaUtil.throwUninitialized("settings");
            throw null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Integer grantResult;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 201 is handled here; results for other codes are ignored.
        if (requestCode == 201) {
            // An empty grantResults array, as happens when the request is interrupted, is treated
            // like a denial. Only a first result of 0 (PERMISSION_GRANTED) applies the Miracast
            // policy change; a denial is only logged and leaves the settings unchanged.
            grantResult = grantResults.length == 0 ? null : grantResults[0];
            if (grantResult == null || grantResult.intValue() != 0) {
                AppLogger.d("Settings", "Miracast discovery permission was denied");
            } else {
                applyPolicyChange(new RecordLambda(9));
            }
        }
    }
}
