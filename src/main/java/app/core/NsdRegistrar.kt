/*
 * Advertises the receiver as an _airplay._tcp. or _raop._tcp. DNS-SD service through Android's
 * NsdManager. Which secondary constructor ran fixes the service type. Public calls dispatch on
 * that mode to paired private routines that share one listener slot and two flags. request marks a
 * refresh as wanted and registers if nothing is registered. refresh unregisters, and
 * onListenerGone then registers again with the current config. close clears the pending flag
 * first, so its unregistration is not followed by a new registration.
 */
package app.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ralsatro.receiver.service.ReceiverService

internal class NsdRegistrar private constructor(
    service: ReceiverService,
    private val mode: Int,
    private var config: Any,
) : AutoCloseable {
    private val nsdManager = service.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Listener of the registration in flight, or null. A fresh instance per registration lets the
     * callbacks ignore an older one by identity.
     */
    private var listener: NsdManager.RegistrationListener? = null
    /**
     * True while an unregisterService call is outstanding, so the same listener is not
     * unregistered twice. It is cleared on a thrown failure, by onUnregisterFailed and by
     * onListenerGone.
     */
    private var unregistering = false
    /**
     * Set by request and cleared by close. refresh returns at once while it is false, and
     * onListenerGone re-registers only while it is true.
     */
    private var refreshPending = false

    constructor(service: ReceiverService, config: AirPlayDeviceInfo) :
        this(service, MODE_AIRPLAY, config)

    constructor(service: ReceiverService, config: ServiceRecord) :
        this(service, MODE_RAOP, config)

    fun register() {
        when (mode) {
            MODE_AIRPLAY -> registerAirPlay()
            else -> registerRaop()
        }
    }

    fun refresh() {
        when (mode) {
            MODE_AIRPLAY -> refreshAirPlay()
            else -> refreshRaop()
        }
    }

    /**
     * Valid in both modes. The service is re-advertised only when the
     * refreshed config differs.
     */
    @Synchronized
    fun updateConfig() {
        val record = config as ServiceRecord
        val refreshed = record.refreshedConfig()
        // Equality is ServiceRecord's own equals, so a refreshed config that compares equal leaves
        // the advertisement as it is.
        if (refreshed == record) return
        config = refreshed
        // refresh still returns early unless request set refreshPending, so after close the new
        // config is only stored.
        refresh()
    }

    fun request() {
        when (mode) {
            MODE_AIRPLAY -> requestAirPlay()
            else -> requestRaop()
        }
    }

    override fun close() {
        when (mode) {
            MODE_AIRPLAY -> unregisterAirPlay()
            else -> unregisterRaop()
        }
    }

    @Synchronized
    private fun unregisterAirPlay() {
        refreshPending = false
        val currentListener = listener as DiscoveryListener? ?: return
        if (unregistering) return
        unregistering = true
        runCatching {
            nsdManager.unregisterService(currentListener)
        }.onFailure {
            unregistering = false
            AppLogger.warn(
                "AirPlayDiscovery",
                "Unable to unregister: ${it.javaClass.simpleName}",
            )
        }
    }

    @Synchronized
    private fun unregisterRaop() {
        refreshPending = false
        val currentListener = listener as DiscoveryListener? ?: return
        if (unregistering) return
        unregistering = true
        runCatching {
            nsdManager.unregisterService(currentListener)
        }.onFailure {
            unregistering = false
            AppLogger.warn(
                "RaopDiscovery",
                "Unable to unregister RAOP: ${it.javaClass.simpleName}",
            )
        }
    }

    @Synchronized
    private fun registerAirPlay() {
        val registrationListener = DiscoveryListener(this, mode)
        val serviceInfo =
            NsdServiceInfo().apply {
                // Name, port and TXT attributes are read from config at each call, so every
                // re-registration uses whatever config holds then.
                serviceName = (config as AirPlayDeviceInfo).serviceName
                serviceType = "_airplay._tcp."
                port = (config as AirPlayDeviceInfo).port
                (config as AirPlayDeviceInfo).attributes.forEach { (key, value) ->
                    setAttribute(key, value)
                }
            }
        // Stored before registerService, so this instance is the one that the identity checks in
        // onListenerGone and onUnregisterFailed accept.
        listener = registrationListener
        nsdManager.registerService(
            serviceInfo,
            NsdManager.PROTOCOL_DNS_SD,
            registrationListener,
        )
    }

    @Synchronized
    private fun registerRaop() {
        val registrationListener = DiscoveryListener(this, mode)
        val serviceInfo =
            NsdServiceInfo().apply {
                serviceName = (config as ServiceRecord).serviceName
                serviceType = "_raop._tcp."
                port = (config as ServiceRecord).port
                (config as ServiceRecord).attributes.forEach { (key, value) ->
                    setAttribute(key, value)
                }
            }
        listener = registrationListener
        nsdManager.registerService(
            serviceInfo,
            NsdManager.PROTOCOL_DNS_SD,
            registrationListener,
        )
    }

    @Synchronized
    private fun refreshAirPlay() {
        if (!refreshPending) return
        val currentListener = listener as DiscoveryListener?
        if (currentListener == null) {
            register()
            return
        }
        // An unregistration already under way will reach onListenerGone, which re-registers
        // because refreshPending is set.
        if (unregistering) return
        unregistering = true
        runCatching {
            // Only unregisters; the new registration happens in onListenerGone.
            nsdManager.unregisterService(currentListener)
        }.onFailure {
            unregistering = false
            AppLogger.warn(
                "AirPlayDiscovery",
                "Unable to refresh AirPlay status: ${it.javaClass.simpleName}",
            )
        }
    }

    @Synchronized
    private fun refreshRaop() {
        if (!refreshPending) return
        val currentListener = listener as DiscoveryListener?
        if (currentListener == null) {
            register()
            return
        }
        if (unregistering) return
        unregistering = true
        runCatching {
            nsdManager.unregisterService(currentListener)
        }.onFailure {
            unregistering = false
            AppLogger.warn(
                "RaopDiscovery",
                "Unable to refresh RAOP status: ${it.javaClass.simpleName}",
            )
        }
    }

    @Synchronized
    private fun requestAirPlay() {
        refreshPending = true
        // An existing registration is kept, and the flag makes a later refresh re-advertise it.
        if (listener != null) return
        register()
    }

    @Synchronized
    private fun requestRaop() {
        refreshPending = true
        if (listener != null) return
        register()
    }
    /**
     * The listener's registration ended (unregistered, or registration failed). A refresh that
     * unregistered it registers again with the current config.
     */
    @Synchronized
    fun onListenerGone(gone: DiscoveryListener, unregistered: Boolean) {
        if (listener !== gone) return
        listener = null
        unregistering = false
        // After a failed registration (unregistered false) nothing is retried; the slot is simply
        // freed for the next request or refresh.
        if (unregistered && refreshPending) register()
    }

    @Synchronized
    fun onUnregisterFailed(failed: DiscoveryListener) {
        // Lets a later close or refresh retry. The listener stays stored, so that retry targets
        // the same registration.
        if (listener === failed) unregistering = false
    }

    companion object {
        private const val MODE_AIRPLAY = 0
        private const val MODE_RAOP = 1
    }
}
