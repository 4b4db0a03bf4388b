/*
 * Hosts the receiver's home screen: it gates entry on legal consent, can auto-start the receiver
 * service from a saved setting, and binds buttons to the receiver toggle and the other screens.
 * The display is rebuilt by refreshUi from the shared CastState status, the stop reason, the
 * device name and the cached commerce entitlement. CastState changes reach refreshUi through a
 * listener that is registered in onStart and removed in onStop. Back opens a leave dialog, which
 * can send the app to the launcher or close the task.
 */
package com.ralsatro.receiver

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.CastController
import app.core.CastNetUtils
import app.core.CastState
import app.core.CastStatus
import app.core.SubscriptionState as CastStopReason
import app.core.CommerceRepository
import app.core.DialogButton
import app.core.DialogFocus
import app.core.DirectSalesConfig
import app.core.EntitlementState
import app.core.FeatureFlags
import app.core.LegalConsentStore
import app.core.PreferencesStore
import app.core.ProductType
import app.core.AccessState as ReceiverStartResult
import app.core.StateListener
import com.ralsatro.receiver.commerce.PurchaseActivity
import com.ralsatro.receiver.legal.LegalConsentActivity
import com.ralsatro.receiver.service.ReceiverService
import com.ralsatro.receiver.settings.SettingsActivity
import com.ralsatro.receiver.ui.BrowserCastActivity
import com.ralsatro.receiver.ui.HelpActivity
import com.ralsatro.receiver.update.UpdateActivity

class MainActivity : Activity() {
    /**
     * Held as one instance so that onStop removes the same object that onStart added to the shared
     * listener list.
     */
    val stateListener = StateListener { refreshUi() }
    /**
     * Non-null only while the leave dialog exists; its onDismiss callback resets it, and
     * onBackPressed reads it to avoid stacking dialogs.
     */
    var leaveDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The consent check runs before setContentView, and the method returns at once, so none of
        // the view lookups below run on an activity that is finishing.
        if (!LegalConsentStore(applicationContext).hasAcceptance()) {
            startActivity(Intent(this, LegalConsentActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.version_label).text = getString(R.string.version_label, "1.0.1".removeSuffix("-debug"))
        // Auto-start only when the saved setting is enabled and the receiver is fully stopped, so
        // a run that is already starting or running is not started twice.
        if (PreferencesStore(this, 2).loadSettings().enabled && CastState.status == CastStatus.STOPPED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The permission request does not block, so the service starts below whether or
                // not notifications are granted.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
            }
            ReceiverService.start(this) { }
            // The start result is ignored, so the UI is refreshed again after half a second to
            // pick up any status change that came in without a listener callback.
            findViewById<View>(R.id.status_chip).postDelayed({ refreshUi() }, 500)
        }
        bindClick(R.id.action_browser_cast) { startActivity(Intent(this, BrowserCastActivity::class.java)) }
        // When commerce is off, the panel stays hidden later too, because refreshUi only sets
        // license.visible true when FeatureFlags.commerceEnabled is set.
        if (FeatureFlags.commerceEnabled) bindClick(R.id.action_purchase) { startActivity(Intent(this, PurchaseActivity::class.java)) }
        else { findViewById<View>(R.id.commerce_panel).visibility = View.GONE; findViewById<View>(R.id.action_purchase).isEnabled = false }
        bindClick(R.id.action_receiver) {
            // STARTING counts as running here, so a press during startup stops the service. The
            // enabled flag is saved on both branches, so onCreate repeats this choice on the next
            // launch.
            if (CastState.status == CastStatus.RUNNING || CastState.status == CastStatus.STARTING) { stopService(Intent(this, ReceiverService::class.java)); PreferencesStore(this, 2).saveSettings(PreferencesStore(this, 2).loadSettings().copy(enabled = false)) }
            else { PreferencesStore(this, 2).saveSettings(PreferencesStore(this, 2).loadSettings().copy(enabled = true)); ReceiverService.start(this) { } }
            refreshUi()
        }
        bindClick(R.id.action_settings) { startActivity(Intent(this, SettingsActivity::class.java)) }
        bindClick(R.id.action_help) { startActivity(Intent(this, HelpActivity::class.java)) }
        findViewById<View>(R.id.action_receiver).requestFocus()
        // At large font scales, each capability body switches to its concise string on a single
        // ellipsized line, and the panel and card padding shrink. Only the first and third parts
        // of each Triple are used.
        if (resources.configuration.fontScale >= 1.15f) {
            listOf(
                Triple(R.id.capability_apple_body, R.id.capability_apple_card, R.string.capability_apple_body_concise),
                Triple(R.id.capability_video_body, R.id.capability_video_card, R.string.capability_video_body_concise),
                Triple(R.id.capability_media_body, R.id.capability_media_card, R.string.capability_media_body_concise),
                Triple(R.id.capability_adaptive_body, R.id.capability_adaptive_card, R.string.capability_adaptive_body_concise),
            ).forEach { (body, _, text) -> findViewById<TextView>(body).let { it.setText(text); it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END } }
            findViewById<View>(R.id.capabilities_panel).setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14))
            listOf(R.id.capability_apple_card, R.id.capability_video_card, R.id.capability_media_card, R.id.capability_adaptive_card)
                .forEach { findViewById<View>(it).run { setPaddingRelative(paddingStart, dpToPx(5), paddingEnd, dpToPx(5)); layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = dpToPx(4) } } }
        }
        CastNetUtils.scheduleAttemptIfDue(this)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    override fun onStart() { super.onStart(); CastState.listeners.add(stateListener); refreshUi() }
    override fun onResume() { super.onResume(); refreshUi() }
    override fun onStop() { CastState.listeners.remove(stateListener); super.onStop() }
    /**
     * Hiding the system bars again each time the window regains focus keeps them hidden after a
     * dialog or another window has taken focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY }

    fun handleStartResult(result: ReceiverStartResult) {
        // Ordinals 1-3 lead to the purchase screen, 6 to the update screen, 9 to legal consent.
        when (result.ordinal) {
            // The when has no else branch, so any ordinal not listed does nothing.
            0, 4, 5, 7, 8 -> refreshUi()
            1, 2, 3 -> if (FeatureFlags.commerceEnabled) startActivity(Intent(this, PurchaseActivity::class.java)) else refreshUi()
            6 -> if (FeatureFlags.updatesEnabled) startActivity(Intent(this, UpdateActivity::class.java)) else refreshUi()
            9 -> startActivity(Intent(this, LegalConsentActivity::class.java))
        }
    }

    /**
     * Reads only global state and stored values, so it is safe to call repeatedly. It is called
     * from the listener, onStart, onResume, the receiver toggle and the delayed post in onCreate.
     */
    fun refreshUi() {
        val running = CastState.status == CastStatus.RUNNING; val starting = CastState.status == CastStatus.STARTING
        val reason = CastState.reason; val deviceName = PreferencesStore(this, 0).getDeviceName(); val localIp = CastController.localIpAddress() ?: getString(R.string.ip_address_unknown)
        findViewById<TextView>(R.id.hero_title).text = deviceName
        findViewById<TextView>(R.id.hero_description).text = getString(
            R.string.receiver_summary_format,
            localIp,
        )
        findViewById<TextView>(R.id.status_chip).setText(if (running) R.string.status_receiver_running else R.string.status_receiver_stopped)
        // Starting and running are checked first, so a stop reason only shows while the receiver
        // is stopped. Reasons that are not listed fall through to the generic stopped text.
        findViewById<TextView>(R.id.receiver_note).setText(when {
            starting -> R.string.receiver_runtime_verifying
            running -> if (CastState.activeProtocols.isNotEmpty()) R.string.receiver_runtime_debug_protocols else R.string.receiver_runtime_protocol_pending
            reason == CastStopReason.ENTITLEMENT_REQUIRED -> R.string.receiver_runtime_entitlement_required
            reason == CastStopReason.PURCHASE_PENDING -> R.string.receiver_runtime_purchase_pending
            reason == CastStopReason.TRIAL_AVAILABLE -> R.string.receiver_runtime_trial_available
            reason == CastStopReason.NETWORK_UNAVAILABLE -> R.string.receiver_runtime_network_required
            reason == CastStopReason.SERVER_ERROR -> R.string.receiver_runtime_server_error
            reason == CastStopReason.UPDATE_REQUIRED -> R.string.receiver_runtime_update_required
            reason == CastStopReason.ACCESS_SUSPENDED -> R.string.receiver_runtime_access_suspended
            reason == CastStopReason.INTEGRITY_FAILED -> R.string.receiver_runtime_integrity_failed
            reason == CastStopReason.LEGAL_CONSENT_REQUIRED -> R.string.receiver_runtime_legal_required
            else -> R.string.receiver_runtime_stopped
        })
        findViewById<TextView>(R.id.receiver_note).setCompoundDrawablesRelativeWithIntrinsicBounds(if (running) R.drawable.dot_ready else R.drawable.dot_pending, 0, 0, 0)
        // The toggle is disabled during STARTING, which blocks repeat presses until the status
        // settles.
        findViewById<TextView>(R.id.action_receiver).apply { isEnabled = !starting; setText(if (starting) R.string.action_receiver_checking else if (running) R.string.action_receiver_stop else R.string.action_receiver_start) }
        val license = commerceLicenseStatus()
        findViewById<TextView>(R.id.license_status).text = license.status
        findViewById<View>(R.id.commerce_panel).visibility = if (license.visible) View.VISIBLE else View.GONE
        val compactAuthorization = license.visible && resources.getBoolean(R.bool.home_compact_layout)
        // On compact layouts the receiver note is hidden while the commerce panel shows, which
        // makes room for the panel.
        findViewById<View>(R.id.receiver_note).visibility = if (compactAuthorization) View.GONE else View.VISIBLE
        val purchase = findViewById<View>(R.id.action_purchase)
        val receiver = findViewById<View>(R.id.action_receiver)
        val browser = findViewById<View>(R.id.action_browser_cast)
        val settings = findViewById<View>(R.id.action_settings)
        // D-pad links route around the purchase button whenever it is hidden. Pointing the
        // receiver's up link at itself keeps focus from leaving the top of the screen.
        purchase.nextFocusUpId = R.id.action_receiver
        receiver.nextFocusDownId = if (license.visible) R.id.action_purchase else R.id.action_browser_cast
        receiver.nextFocusUpId = R.id.action_receiver
        settings.nextFocusLeftId = R.id.action_browser_cast
        settings.nextFocusUpId = if (license.visible) R.id.action_purchase else R.id.action_receiver
        browser.nextFocusUpId = if (license.visible) R.id.action_purchase else R.id.action_receiver
        // Focus moves to the browser button if the purchase button had it when the panel was
        // hidden, so focus never sits on a view that is gone.
        if (!license.visible && purchase.hasFocus()) browser.requestFocus()
    }

    fun commerceLicenseStatus(): LicenseStatus {
        val context = applicationContext
        // The host list is split on commas, trimmed, stripped of blanks and de-duplicated; for
        // example, "a, ,b,a" becomes {a, b}.
        val hosts = "vendor.example".split(',').map { it.trim() }.filter { !it.isBlank() }.toSet()
        val config = DirectSalesConfig(hosts)
        // Opens the commerce preference stores; the results are not used here.
        context.getSharedPreferences("ralsatro_secure_installation", Context.MODE_PRIVATE)
        context.getSharedPreferences("ralsatro_entitlement_cache", Context.MODE_PRIVATE)
        LegalConsentStore(context)
        context.applicationContext
        // A non-null validate result is treated as a configuration error, and no entitlement
        // lookup is made.
        if (config.validate() != null) {
            return LicenseStatus(visible = FeatureFlags.commerceEnabled, status = getString(R.string.main_license_unconfigured))
        }
        // A null cached entitlement is reported as unverified.
        val snapshot = CommerceRepository(applicationContext).cachedEntitlement(System.currentTimeMillis())
            ?: return LicenseStatus(visible = FeatureFlags.commerceEnabled, status = getString(R.string.main_license_unverified))
        val info = snapshot.info
        // Perpetual and subscription licences always hide the panel. Every other branch shows it
        // only when commerce is enabled.
        return when (info.productType) {
            ProductType.PERPETUAL -> LicenseStatus(visible = false, status = getString(R.string.main_license_perpetual))
            ProductType.TRIAL -> LicenseStatus(
                visible = FeatureFlags.commerceEnabled,
                status = if (info.state == EntitlementState.EXPIRED) {
                    getString(R.string.main_license_trial_expired)
                } else {
                    // The remaining time is measured from the snapshot's checkedAt, not from the
                    // current clock.
                    formatRemaining(info.expiresAt, trial = true, grace = false, snapshot.checkedAt)
                },
            )
            ProductType.SUBSCRIPTION -> LicenseStatus(
                visible = false,
                status = formatRemaining(info.expiresAt, trial = false, grace = info.state == EntitlementState.GRACE_PERIOD, snapshot.checkedAt),
            )
            else -> LicenseStatus(
                visible = FeatureFlags.commerceEnabled,
                status = getString(if (info.state == EntitlementState.TRIAL_AVAILABLE) R.string.main_license_trial_available else R.string.main_license_unverified),
            )
        }
    }

    /**
     * The result is rounded up to whole days when at least a day remains, and to whole hours
     * otherwise. A missing or past deadline gives the unverified text. Grace takes precedence over
     * trial when picking the plural resource.
     */
    fun formatRemaining(expiresAt: Long?, trial: Boolean, grace: Boolean, now: Long): String {
        val deadline = expiresAt ?: return getString(R.string.main_license_unverified)
        val remaining = deadline - now
        if (remaining <= 0L) return getString(R.string.main_license_unverified)
        val unit = when {
            grace && remaining >= 86_400_000L -> R.plurals.main_license_grace_days
            grace -> R.plurals.main_license_grace_hours
            trial && remaining >= 86_400_000L -> R.plurals.main_license_trial_days
            trial -> R.plurals.main_license_trial_hours
            remaining >= 86_400_000L -> R.plurals.main_license_subscription_days
            else -> R.plurals.main_license_subscription_hours
        }
        // Adding the divisor minus one before the integer division gives a ceiling. For example,
        // 90,000,000 ms (25 h) gives (90,000,000 + 86,399,999) / 86,400,000 = 2 days, and 1 ms
        // gives (1 + 3,599,999) / 3,600,000 = 1 hour.
        val value = (remaining + if (remaining >= 86_400_000L) 86_399_999L else 3_599_999L) /
            if (remaining >= 86_400_000L) 86_400_000L else 3_600_000L
        val display = value.coerceAtLeast(1L)
        return resources.getQuantityString(unit, display.toInt(), display)
    }

    /**
     * visible controls both the commerce panel and the focus routing in refreshUi, and status is
     * the text shown in the license label.
     */
    data class LicenseStatus(val visible: Boolean, val status: String)

    /**
     * The result is truncated toward zero; at a density of 1.5, for example, 14 dp becomes 21 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun goHome() {
        /**
         * If no launcher activity can be started, runCatching absorbs the exception and the task
         * is moved to the back instead. In both cases the task is then finished and removed from
         * recents.
         */
        val opened = runCatching {
            startActivity(Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }.isSuccess
        if (!opened) moveTaskToBack(true)
        finishAndRemoveTask()
    }

    override fun onBackPressed() {
        // Ignores back while the leave dialog is already showing, so repeated presses do not open
        // several dialogs.
        if (leaveDialog?.isShowing == true) return
        leaveDialog = CastNetUtils.showChoiceDialog(
            activity = this,
            titleRes = R.string.home_leave_title,
            messageRes = R.string.home_leave_message,
            primary = DialogButton(R.string.home_leave_background) { goHome() },
            secondary = DialogButton(R.string.home_leave_exit) { finishAffinity() },
            tertiary = DialogButton(R.string.action_cancel) { },
            defaultFocus = DialogFocus.PRIMARY,
            onDismiss = { leaveDialog = null },
        )
    }

    /**
     * The click handler just runs the given block, so the same view can be rebound with a
     * different action.
     */
    fun bindClick(id: Int, block: () -> Unit) { findViewById<TextView>(id).setOnClickListener { block() } }
}
