package app.core

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * What the receiver tells senders about this device: the display's refresh rate and the Cast
 * service record.
 */
object DeviceProfile {
    /** Refresh rate of the default display, 60 when it can't be read. */
    @JvmStatic
    fun refreshRate(context: Context): Float {
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        val rate = display?.refreshRate ?: 0f
        return if (rate > 0f) rate else 60f
    }

    /**
     * The _googlecast._tcp. record: id is the installation id without dashes, fn the device name,
     * ca the capabilities (video out, audio out), ve the protocol version, st 0 (no app running).
     */
    @JvmStatic
    fun castServiceInfo(port: Int, deviceName: String, installationId: String): ServiceRecord {
        val id = installationId.replace("-", "").lowercase()
        val attributes = linkedMapOf(
            "id" to id,
            "cd" to id.uppercase(),
            "rm" to "",
            "ve" to "05",
            "md" to "Receiver",
            "ic" to "/setup/icon.png",
            "fn" to deviceName,
            "ca" to "4101",
            "st" to "0",
            "nf" to "1",
            "rs" to "",
        )
        return ServiceRecord(port, deviceName, attributes)
    }
}
