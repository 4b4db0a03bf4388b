/*
 * Each Wi-Fi P2P broadcast becomes one info line under the MiracastSink tag. Intents without an
 * action, or with any action other than the six handled, are ignored.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Logs the Wi-Fi P2P broadcasts of the Miracast sink: P2P on or off, discovery and listen state,
 * peers, connection and this device.
 */
public final class P2pStateReceiver extends BroadcastReceiver {
    public final MiracastSink sink;
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;

    public P2pStateReceiver(MiracastSink sink, WifiP2pManager manager, WifiP2pManager.Channel channel) {
        this.sink = sink;
        this.manager = manager;
        this.channel = channel;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a null string would throw NullPointerException, so intents without an action
        // return first.
        if (action == null) {
            return;
        }
        switch (action) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION: {
                // A missing extra reads as -1, which is not the enabled value, so it is logged as
                // disabled. Any state other than enabled is also logged as disabled.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                AppLogger.info("MiracastSink", "P2P " + (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED ? "enabled" : "disabled"));
                return;
            }
            case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION: {
                // The -1 default and any other non-started value are both logged as stopped.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                AppLogger.info("MiracastSink", "P2P discovery " + (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED ? "started" : "stopped"));
                return;
            }
            case WifiP2pManager.ACTION_WIFI_P2P_LISTEN_STATE_CHANGED: {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_LISTEN_STATE, -1);
                AppLogger.info("MiracastSink", "P2P listen " + (state == WifiP2pManager.WIFI_P2P_LISTEN_STARTED ? "started" : "stopped"));
                return;
            }
            // These three actions carry their details in extras that are not read here, so only
            // the event itself is logged.
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                AppLogger.info("MiracastSink", "P2P peers changed");
                return;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                AppLogger.info("MiracastSink", "P2P connection changed");
                return;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                AppLogger.info("MiracastSink", "P2P device changed");
                return;
            // Other actions fall through and log nothing.
            default:
        }
    }
}
