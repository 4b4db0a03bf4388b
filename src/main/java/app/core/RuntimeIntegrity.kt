package app.core

/**
 * The integrity report the last runtime authorization was made with (the receiver's integrity
 * session), and the check that it and the device still show no blocking signal.
 */
object RuntimeIntegrity {
    @JvmField @Volatile var session: IntegrityReport? = null

    var lastReport: IntegrityReport?
        get() = session
        set(value) {
            session = value
        }

    @JvmStatic
    fun verify(): Boolean {
        val report = session ?: return false
        return !report.isRevoked() && DeviceFilter.filter(DeviceRegistry.current()).isEmpty()
    }
}
