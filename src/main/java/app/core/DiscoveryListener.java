/*
 * Receives the platform's service registration callbacks for one registrar and logs each under a
 * tag chosen by mode. Every outcome except a successful registration is handed back to the
 * registrar together with this listener, so the registrar can tell which registration ended.
 */
package app.core;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Registration callbacks of one NsdRegistrar (mode 0 AirPlay, 1 RAOP), handed back to it. */
public final class DiscoveryListener implements NsdManager.RegistrationListener {
    public final NsdRegistrar registrar;
    public final int mode;

    public DiscoveryListener(NsdRegistrar registrar, int mode) {
        this.registrar = registrar;
        this.mode = mode;
    }

    private String tag() {
        // Any mode other than 0 takes the second tag.
        return mode == 0 ? "AirPlayDiscovery" : "RaopDiscovery";
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        AppLogger.info(tag(), "Service registered");
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        AppLogger.warn(tag(), "Registration failed: " + errorCode);
        // false marks a registration that never took effect, unlike the true passed after a
        // completed unregistration.
        registrar.onListenerGone(this, false);
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        AppLogger.info(tag(), "Service unregistered");
        registrar.onListenerGone(this, true);
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        AppLogger.warn(tag(), "Unregistration failed: " + errorCode);
        // A failed unregistration goes to its own callback instead of onListenerGone.
        registrar.onUnregisterFailed(this);
    }
}
