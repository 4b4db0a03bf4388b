/*
 * Publishes one DNS-SD registration for the record's name, port and TXT attributes while open.
 * start registers and keeps the listener, and close unregisters it. Both are synchronized on the
 * instance, so the listener field alone shows whether a registration is active.
 */
package app.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Advertises the Cast TLS server as _googlecast._tcp. over NSD until closed.
 */
class CastDiscovery(context: Context, private val record: ServiceRecord) : AutoCloseable {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: CastRegistrationListener? = null

    @Synchronized
    fun start() {
        // A second start while already registered does nothing.
        if (listener != null) return
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = record.serviceName
            serviceType = "_googlecast._tcp."
            port = record.port
            record.attributes.forEach { (key, value) -> setAttribute(key, value) }
        }
        val registrationListener = CastRegistrationListener()
        listener = registrationListener
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener)
    }

    @Synchronized
    override fun close() {
        val current = listener ?: return
        // Cleared before unregistering, so a failed unregister still leaves the object ready for a
        // new start; the failure is only logged.
        listener = null
        runCatching { nsdManager.unregisterService(current) }
            .onFailure { AppLogger.warn("CastDiscovery", "Unable to unregister: ${it.javaClass.simpleName}") }
    }
}
