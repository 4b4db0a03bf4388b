package app.core;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Logs the loss of the Wi-Fi P2P framework channel.
 */
public final class P2pChannelListener implements WifiP2pManager.ChannelListener {
    @Override
    public final void onChannelDisconnected() {
        AppLogger.warn("MiracastSink", "WifiP2p channel disconnected");
    }
}
