package app.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The receiver's view of the network: the LAN IPv4 address senders reach it on, under the names
 * its callers use, and the receiver's run status.
 */
public final class CastController {
    private CastController() {
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, preferring a site-local
     * one (10/8, 172.16/12, 192.168/16). Null when there is none.
     */
    public static String localIpAddress() {
        String fallback = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                    if (fallback == null) {
                        fallback = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warn("CastController", "Network interfaces unavailable: " + e.getMessage());
        }
        return fallback;
    }

    public static String getLocalAddress() {
        return localIpAddress();
    }

    public static String getIpAddress() {
        return localIpAddress();
    }

    public static String lanAddress() {
        return localIpAddress();
    }

    public static String currentIpv4Address() {
        return localIpAddress();
    }

    public static CastStatus status() {
        return CastState.status;
    }
}
