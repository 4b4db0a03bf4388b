package app.core

/**
 * The receiver's saved settings (other files call it ReceiverSettings). The constructor order is
 * the bit order of the copy masks that Java callers pass to the static copy.
 */
data class CastingSettings(
    @JvmField val enabled: Boolean,
    @JvmField val autoStart: Boolean,
    @JvmField val background: Boolean,
    @JvmField val lowLatency: Boolean,
    @JvmField val avSyncOffsetMs: Int,
    @JvmField val approvalMode: ApprovalMode,
    @JvmField val dlnaApprovalAll: Boolean,
    @JvmField val protocols: ProtocolFlags,
    @JvmField val ports: PortConfig,
    @JvmField val signalingUrl: String,
) {
    // The other names callers read the same values under.
    @JvmField val receiverEnabled: Boolean = enabled
    @JvmField val generalOptionEnabled: Boolean = autoStart
    @JvmField val pointerPriority: Boolean = lowLatency
    @JvmField val mirrorOptionEnabled: Boolean = lowLatency
    @JvmField val avSyncOffset: Int = avSyncOffsetMs
    @JvmField val syncOffsetMs: Int = avSyncOffsetMs
    @JvmField val dlnaAllowAll: Boolean = dlnaApprovalAll
    @JvmField val dlnaApproveAll: Boolean = dlnaApprovalAll
    @JvmField val protocolFlags: ProtocolFlags = protocols
    @JvmField val wifiSettings: ProtocolFlags = protocols
    @JvmField val endpointUrl: String = signalingUrl

    companion object {
        /**
         * Copy for Java callers: a set bit i of mask keeps field i of settings, a clear bit takes
         * the argument. Bits 0 (enabled) and 2 (background) always keep the stored value.
         */
        @JvmStatic
        fun copy(
            settings: CastingSettings,
            autoStart: Boolean,
            lowLatency: Boolean,
            avSyncOffsetMs: Int,
            approvalMode: ApprovalMode?,
            dlnaApprovalAll: Boolean,
            protocols: ProtocolFlags?,
            ports: PortConfig?,
            signalingUrl: String?,
            mask: Int,
        ): CastingSettings = settings.copy(
            autoStart = if (mask and 2 != 0) settings.autoStart else autoStart,
            lowLatency = if (mask and 8 != 0) settings.lowLatency else lowLatency,
            avSyncOffsetMs = if (mask and 16 != 0) settings.avSyncOffsetMs else avSyncOffsetMs,
            approvalMode = if (mask and 32 != 0) settings.approvalMode else approvalMode!!,
            dlnaApprovalAll = if (mask and 64 != 0) settings.dlnaApprovalAll else dlnaApprovalAll,
            protocols = if (mask and 128 != 0) settings.protocols else protocols!!,
            ports = if (mask and 256 != 0) settings.ports else ports!!,
            signalingUrl = if (mask and 512 != 0) settings.signalingUrl else signalingUrl!!,
        )
    }
}
