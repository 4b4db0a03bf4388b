package app.core;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Logs the outcome of one Wi-Fi P2P request: the message on success, the operation and the
 * reason code on failure.
 */
public final class P2pActionListener implements WifiP2pManager.ActionListener {
    public final String message;
    public final String operation;

    public P2pActionListener(String message, String operation) {
        this.message = message;
        this.operation = operation;
    }

    @Override
    public final void onSuccess() {
        AppLogger.info("MiracastSink", this.message);
    }

    @Override
    public final void onFailure(int reason) {
        AppLogger.warn("MiracastSink", this.operation + " failed reason=" + reason);
    }
}
