/*
 * Shows a read-only diagnostics screen with a status snapshot, permission states and the tail of
 * the app log. refreshDiagnostics rebuilds all three on create, on every resume and when the
 * refresh action is pressed. It gathers data from saved settings, shared CastState,
 * CastController's address, the active network, the media codec list and AppLogger's buffer. The
 * screen runs full screen in immersive mode, which is reapplied whenever the window regains focus.
 * It also sets up D-pad movement between the status scroll view, the log scroll view and the two
 * buttons.
 */
package com.ralsatro.receiver.ui

import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import app.core.AppLogger
import app.core.CastController
import app.core.CastState
import app.core.CastStatus
import core.DpadFocusListener
import core.DpadScrollListener
import app.core.PreferencesStore
import com.ralsatro.receiver.R

class TroubleshootActivity : Activity() {
    private lateinit var logScroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_troubleshoot)
        logScroll = findViewById(R.id.diagnostics_log_scroll)!!
        findViewById<TextView>(R.id.action_diagnostics_refresh)!!.setOnClickListener { refreshDiagnostics() }
        findViewById<TextView>(R.id.action_diagnostics_back)!!.setOnClickListener { finish() }
        val status = findViewById<ScrollView>(R.id.diagnostics_status_scroll)!!
        // Lets the D-pad scroll the status text while that view holds focus.
        status.setOnKeyListener(DpadScrollListener(status, this, 2))
        val refresh = findViewById<View>(R.id.action_diagnostics_refresh)!!
        val back = findViewById<View>(R.id.action_diagnostics_back)!!
        // Key handling on the log view hands focus to the refresh button or the status view
        // instead of relying on the default focus search.
        logScroll.setOnKeyListener(DpadFocusListener(this, refresh, status))
        refresh.nextFocusUpId = R.id.diagnostics_log_scroll
        // Down from either button points back at the same button, so focus does not leave the
        // bottom row.
        refresh.nextFocusDownId = R.id.action_diagnostics_refresh
        back.nextFocusUpId = R.id.diagnostics_log_scroll
        back.nextFocusDownId = R.id.action_diagnostics_back
        refreshDiagnostics()
        // The log view takes initial focus after the first refresh has filled it.
        logScroll.requestFocus()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onResume() {
        super.onResume()
        refreshDiagnostics()
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive flags can be cleared while the window is in the background, so they are
            // set again each time focus returns.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    private fun refreshDiagnostics() {
        // Settings are read from the store on every refresh, so protocol toggles changed elsewhere
        // appear after a resume or a refresh.
        val settings = PreferencesStore(this, 2).load()
        // Clients are joined with the default comma separator; an empty list, or one that gives
        // only blank text, shows "-".
        val clients = CastState.clients.joinToString { client -> client.describe(this) }.ifBlank { "-" }
        val protocolList = buildList {
            if (settings.protocols.airplay) add(getString(R.string.protocol_airplay))
            if (settings.protocols.dlna) add(getString(R.string.protocol_dlna))
            if (settings.protocols.cast) add(getString(R.string.protocol_cast))
            if (settings.protocols.miracast) add(getString(R.string.protocol_miracast))
            if (settings.protocols.windows) add(getString(R.string.protocol_windows))
        }
        val protocols = protocolList.joinToString(", ").ifBlank { "-" }
        val status = findViewById<TextView>(R.id.diagnostics_snapshot)!!
        val deviceName = PreferencesStore(this, 0).deviceName()
        val ip = CastController.getIpAddress() ?: getString(R.string.ip_address_unknown)
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks run in a fixed order, so a network that reports both Ethernet and Wi-Fi shows
        // Ethernet. No capabilities gives "-".
        val transport = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.let {
            when {
                it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                else -> "Other"
            }
        } ?: "-"
        status.text = getString(
            R.string.diagnostics_snapshot_format,
            deviceName,
            ip,
            transport,
            if (CastState.status == CastStatus.RUNNING) getString(R.string.status_running) else getString(R.string.status_stopped),
            protocols,
            clients,
            codecStatus(MediaFormat.MIMETYPE_VIDEO_AVC),
            codecStatus(MediaFormat.MIMETYPE_VIDEO_HEVC),
            Build.VERSION.SDK_INT,
            "1.0.1",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.versionName ?: getString(R.string.diagnostics_unknown) else getString(R.string.diagnostics_unknown)
        )
        findViewById<TextView>(R.id.diagnostics_permissions)!!.text = getString(
            R.string.diagnostics_permissions_format,
            permissionStatus(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.POST_NOTIFICATIONS else ""),
            permissionStatus(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.NEARBY_WIFI_DEVICES else android.Manifest.permission.ACCESS_FINE_LOCATION),
            permissionStatus("android.permission.NETWORK_SETTINGS"),
            permissionStatus("android.permission.CONFIGURE_WIFI_DISPLAY"),
            permissionStatus("android.permission.CONTROL_WIFI_DISPLAY")
        )
        val logBuffer = AppLogger.buffer
        // The entries are copied while holding the buffer's lock, so the log can keep writing
        // while the text is built from the copy.
        val snapshot = synchronized(logBuffer) { logBuffer.entries.toList() }
        // Only the last 60 entries are shown; fewer are shown as they are.
        val entries = snapshot.takeLast(60)
        findViewById<TextView>(R.id.diagnostics_logs)!!.text =
            if (entries.isEmpty()) getString(R.string.settings_logs_empty) else entries.joinToString("\n") { entry ->
                entry.toString()
            }
        // Posted so that scrolling to the bottom happens after the new text has been laid out.
        logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * A blank name means the permission does not apply on this release; any other name is checked
     * against this app's grants.
     */
    private fun permissionStatus(permission: String): String = when {
        permission.isBlank() -> getString(R.string.permission_not_required)
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED -> getString(R.string.permission_granted)
        else -> getString(R.string.permission_missing)
    }

    /**
     * Only decoders count, and MIME types are matched ignoring case. Any exception from reading
     * the codec list yields the unknown text.
     */
    private fun codecStatus(mime: String): String = runCatching {
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        if (codecs.any { codec -> !codec.isEncoder && codec.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) } }) {
            getString(R.string.diagnostics_supported)
        } else {
            getString(R.string.diagnostics_unsupported)
        }
    }.getOrDefault(getString(R.string.diagnostics_unknown))
}
