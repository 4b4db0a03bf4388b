package app.core

import android.content.Context
import java.security.KeyStore

/**
 * The installation's signing key; release forgets it, so a new installation proves itself with a
 * new key.
 */
class DeviceSigner(@JvmField val context: Context) {
    fun release() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(InstallationProof.KEY_ALIAS)) {
            keyStore.deleteEntry(InstallationProof.KEY_ALIAS)
        }
    }
}
