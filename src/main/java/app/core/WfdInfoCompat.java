package app.core;

import android.net.wifi.p2p.WifiP2pWfdInfo;

/**
 * Builds the Wi-Fi Display info of a primary sink (WFD 1.0): RTSP control on port 7236, up to
 * 50 Mbit/s, no content protection and no coupled sink.
 */
public final class WfdInfoCompat {
    public static final int CONTROL_PORT = 7236;
    public static final int MAX_THROUGHPUT_MBPS = 50;

    private WfdInfoCompat() {
    }

    public static WifiP2pWfdInfo newInfo() {
        return new WifiP2pWfdInfo();
    }

    public static void configureDeviceType(WifiP2pWfdInfo info) {
        info.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
    }

    public static void configureControlPort(WifiP2pWfdInfo info) {
        info.setControlPort(CONTROL_PORT);
    }

    public static void configureMaxThroughput(WifiP2pWfdInfo info) {
        info.setMaxThroughput(MAX_THROUGHPUT_MBPS);
    }

    public static void configureSessionFlags(WifiP2pWfdInfo info) {
        info.setContentProtectionSupported(false);
        info.setCoupledSinkSupportAtSink(false);
    }
}
