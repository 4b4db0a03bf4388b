/*
 * Receives the results of registering and unregistering a service through Android's NsdManager and
 * writes each one to the app log under the "CastDiscovery" tag. The listener keeps no state and
 * only reports.
 */
package app.core;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class CastRegistrationListener implements NsdManager.RegistrationListener {
    /**
     * A failed registration is logged at error level with the platform error code, while a failed
     * unregistration below is only logged as a warning.
     */
    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Logger2 logger2 = AppLogger.buffer;
        AppLogger.error("CastDiscovery", "Registration failed code=" + errorCode);
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
        Logger2 logger2 = AppLogger.buffer;
        // The logged name is taken from the service info in the callback, which can differ from
        // the requested name when NsdManager resolves a name conflict.
        AppLogger.info("CastDiscovery", "Registered local Cast service as " + serviceInfo.getServiceName());
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        AppLogger.info("CastDiscovery", "Cast discovery unregistered");
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Logger2 logger2 = AppLogger.buffer;
        AppLogger.warn("CastDiscovery", "Unregistration failed code=" + errorCode);
    }
}
