package app.core

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * The signed entitlement cache and its rollback chain, in their own private file. The cache is tied
 * to the boot it was written in.
 */
class EntitlementStore(context: Context) {
    @JvmField val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("ralsatro_entitlement_cache", Context.MODE_PRIVATE)

    /** The device's boot count, which changes with every boot. */
    @JvmField val bootSessionId: String =
        "boot-" + Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /** Throws when a stored chain is incomplete or unreadable; null when none is stored. */
    fun readChainState(): EntitlementChainState? {
        val installationId = preferences.getString("chain_installation_id", null) ?: return null
        val fields = checkNotNull(preferences.getString("chain_entitlement", null)) { "Incomplete entitlement chain" }.split('|')
        check(fields.size == 4) { "Invalid entitlement chain" }
        val info = EntitlementInfo(
            ProductType.valueOf(fields[0]),
            EntitlementState.valueOf(fields[1]),
            EntitlementSource.valueOf(fields[2]),
            fields[3].takeIf { it.isNotEmpty() }?.toLong(),
        )
        val sequence = preferences.getLong("chain_sequence", -1L)
        val issuedAt = preferences.getLong("chain_issued_at_epoch_millis", -1L)
        check(sequence >= 0L && issuedAt >= 0L) { "Invalid entitlement chain" }
        return EntitlementChainState(installationId, sequence, issuedAt, info)
    }

    /** Drops the cache and the chain; commit() so the reset is on disk before anything else runs. */
    fun resetChain() {
        preferences.edit().clear().commit()
    }

    companion object {
        @JvmField val LOCK = Any()

        @JvmStatic
        fun writeChainState(editor: SharedPreferences.Editor, entitlement: VerifiedEntitlement, installationId: String) {
            val info = entitlement.info
            editor.putString("chain_installation_id", installationId)
                .putLong("chain_sequence", entitlement.sequence)
                .putLong("chain_issued_at_epoch_millis", entitlement.issuedAtEpochMillis)
                .putString("chain_entitlement", "${info.productType.name}|${info.state.name}|${info.source.name}|${info.expiresAt ?: ""}")
        }
    }
}
