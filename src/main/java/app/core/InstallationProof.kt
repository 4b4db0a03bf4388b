package app.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * The installation's proof of possession: an EC P-256 key kept in the Android keystore that signs
 * the registration and runtime requests, the formats their fields must have, and the encoding of
 * proof segments.
 */
object InstallationProof {
    const val KEY_ALIAS = "ralsatro_installation_proof_v2"

    @JvmField val INSTALLATION_ID_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9_-]{7,127}")
    @JvmField val APP_VERSION_PATTERN = Regex("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")
    @JvmField val CHANNEL_PATTERN = Regex("[A-Za-z0-9_-]{1,80}")
    @JvmField val HEX_DIGEST_PATTERN = Regex("[0-9a-f]{64}")
    @JvmField val CHALLENGE_ID_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")
    @JvmField val NONCE_PATTERN = Regex("[A-Za-z0-9_-]{32,128}")

    // The names the runtime authorization checks the same fields under.
    @JvmField val installationIdFormat = INSTALLATION_ID_PATTERN
    @JvmField val versionNameFormat = APP_VERSION_PATTERN
    @JvmField val channelFormat = CHANNEL_PATTERN
    @JvmField val signingCertFormat = HEX_DIGEST_PATTERN
    @JvmField val challengeIdFormat = CHALLENGE_ID_PATTERN
    @JvmField val nonceFormat = NONCE_PATTERN

    /** The Android keystore, with the proof key made on first use. */
    @JvmStatic
    fun keyStore(): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            generator.generateKeyPair()
        }
        return keyStore
    }

    /** Base64url without padding. */
    @JvmStatic
    fun encodeSegment(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @JvmStatic
    fun encode(bytes: ByteArray): String = encodeSegment(bytes)
}
