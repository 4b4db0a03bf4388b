/*
 * Runs a direct-sales licence flow on the device. It gets installation credentials from the
 * commerce server, stores and checks signed entitlements, and retries a request once when the
 * server rejects the installation token. The methods that call the server through the client first
 * require a recorded legal acceptance. Credentials are loaded or registered under the credential
 * store lock. The entitlement cache and its chain state are read and written together under the
 * entitlement store lock, so a rollback check and the write that follows it cannot interleave with
 * another thread. Suspension errors from wrapped requests clear the entitlement chain and the
 * runtime lease state.
 */
package app.core

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.ralsatro.receiver.gpl.GplNativeBridge
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import app.core.EntitlementStore as FormatHolder
import app.core.UnexpectedStateException as LegalAcceptanceRequiredException

class CommerceRepository(@JvmField val context: Context) {
    /**
     * The host list is split on commas, trimmed and stripped of blank entries, and the set drops
     * duplicates. This property must stay declared above client, because properties initialise in
     * declaration order and client reads config when it is built.
     */
    @JvmField val config: DirectSalesConfig =
        DirectSalesConfig(
            "receiver.example"
                .split(',')
                .map { host -> host.trim() }
                .filter { host -> !host.isBlank() }
                .toSet(),
        )

    /**
     * A non-null result from validate means the configuration is invalid, so this throws before
     * anything is loaded or sent. After the credentials are known, the acceptance is posted only
     * when the stored synced ids differ from the current pair. As a result, each installation and
     * acceptance pair is sent once.
     */
    fun getInstallationCredentials(): InstallationCredentials {
        val acceptance = requireLegalAcceptance()
        if (config.validate() != null) {
            throw IllegalStateException("Direct sales is not configured")
        }
        // Holding the lock across load, register and save stops two threads from both registering
        // a new installation when no credentials are stored yet.
        val credentials =
            synchronized(CredentialStore.lock) {
                credentialStore.load() ?: registerInstallation().also { credentialStore.save(it) }
            }
        val currentAcceptance = can.readAcceptance()
        if (currentAcceptance != null) {
            val preferences = can.preferences
            if (preferences.getString("synced_installation_id", null) != credentials.installationId ||
                preferences.getString("synced_acceptance_id", null) != currentAcceptance.id
            ) {
                client.request(
                    "POST",
                    "/v1/legal/acceptances",
                    credentials,
                    CommerceApiClient.jsonObjectOf(
                        "legal_acceptance" to CommerceApiClient.legalAcceptanceJson(acceptance),
                    ),
                )
                // This is marked only after the request returns. If the POST throws, the ids stay
                // unsynced and the next call tries again.
                can.markSynced(credentials.installationId, acceptance.id)
            }
        }
        return credentials
    }

    /**
     * Fetches a one-time challenge, signs a payload with the keystore key and posts it with the
     * legal acceptance. The credentials are returned but not saved here, because callers save them
     * inside the credential store lock.
     */
    fun registerInstallation(): InstallationCredentials {
        val acceptance = requireLegalAcceptance()
        val preferencesStore = PreferencesStore(context, 0)
        val installationId = preferencesStore.getInstallationId()
        // A null or blank ANDROID_ID falls back to the local installation id, so the trial proof
        // always has a non-empty subject.
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf(String::isNotBlank)
                ?: preferencesStore.getInstallationId()
        // The proof is a hash of the package name and device id, so it stays the same for as long
        // as both inputs do.
        val trialSubjectProof = proofOf("receiver-trial-v1:${context.packageName}:$androidId")
        val challenge =
            JsonValues.asObject(
                client.request("POST", "/v1/installations/challenge"),
            ) ?: throw IllegalStateException("Installation challenge response is not an object")
        val challengeId = CommerceApiClient.requireString("challenge_id", challenge)
        val nonce = CommerceApiClient.requireString("nonce", challenge)
        val certificate =
            AppSignature.certificateDigest(context)
                ?: throw IllegalStateException("App signing certificate verification failed")
        // Each field is checked against its pattern before signing. A mismatch throws
        // IllegalArgumentException after the challenge has been fetched but before the
        // installation is posted.
        require(InstallationProof.INSTALLATION_ID_PATTERN.matches(installationId)) { "Invalid local installation id" }
        require(InstallationProof.APP_VERSION_PATTERN.matches("1.0.1")) { "Invalid app version" }
        require(InstallationProof.CHANNEL_PATTERN.matches("cn_direct")) { "Invalid sales channel" }
        require(InstallationProof.HEX_DIGEST_PATTERN.matches(certificate)) { "Invalid App signing certificate" }
        require(InstallationProof.HEX_DIGEST_PATTERN.matches(trialSubjectProof)) { "Invalid trial subject proof" }
        require(InstallationProof.CHALLENGE_ID_PATTERN.matches(challengeId)) { "Invalid installation challenge id" }
        require(InstallationProof.NONCE_PATTERN.matches(nonce)) { "Invalid installation challenge nonce" }
        // The device proof is "v4.<public key>.<signed payload>.<signature>", signed with the keystore key.
        val signedPayload =
            listOf(
                "v4",
                installationId,
                "com.ralsatro.receiver",
                "1.0.1",
                "cn_direct",
                certificate,
                trialSubjectProof,
                challengeId,
                nonce,
            ).joinToString(":").toByteArray(Charsets.UTF_8)
        val keyStore = InstallationProof.keyStore()
        // getKey returns null when no key exists under the alias, and the cast of null to a
        // non-null type then throws.
        val privateKey = keyStore.getKey("ralsatro_installation_proof_v2", null) as PrivateKey
        val publicKey = keyStore.getCertificate("ralsatro_installation_proof_v2").publicKey.encoded
        // The exact bytes that were signed are also embedded in the device proof, so the receiver
        // can verify the signature against them with the embedded public key.
        val signature =
            Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                update(signedPayload)
                sign()
            }
        val deviceProof =
            listOf(
                "v4",
                InstallationProof.encodeSegment(publicKey),
                InstallationProof.encodeSegment(signedPayload),
                InstallationProof.encodeSegment(signature),
            ).joinToString(".")
        // A linked map keeps insertion order, so the JSON fields go out in this order, with
        // legal_acceptance added last.
        val installationFields =
            linkedMapOf<String, JsonValue>(
                "app_package" to JsonString("com.ralsatro.receiver"),
                "app_version" to JsonString("1.0.1"),
                "channel" to JsonString("cn_direct"),
                "device_proof" to JsonString(deviceProof),
                "trial_subject_proof" to JsonString(trialSubjectProof),
            )
        installationFields["legal_acceptance"] = CommerceApiClient.legalAcceptanceJson(acceptance)
        val installation =
            JsonValues.asObject(
                client.request(
                    "POST",
                    "/v1/installations",
                    null,
                    JsonObject(installationFields),
                ),
            ) ?: throw IllegalStateException("Installation response is not an object")
        val credentials =
            InstallationCredentials(
                CommerceApiClient.requireString("installation_id", installation),
                CommerceApiClient.requireString("installation_token", installation),
            )
        // Registration already carried this acceptance, so it is recorded as synced, and
        // getInstallationCredentials will not post it again.
        can.markSynced(credentials.installationId, acceptance.id)
        return credentials
    }

    /**
     * Each flag is true only when its field is present and matches. A missing field gives false,
     * and trial_invitation_mode must equal the exact string "required".
     */
    fun getBetaConfig(): BetaConfig {
        requireLegalAcceptance()
        if (config.validate() != null) throw IllegalStateException("Direct sales is not configured")
        val payload =
            JsonValues.asObject(client.request("GET", "/v1/beta/config"))
                ?: throw IllegalStateException("Beta configuration response is not an object")
        return BetaConfig(
            purchaseEnabled = payload["purchase_enabled"]?.let(JsonValues::asBoolean) == true,
            invitationRequired =
                payload["trial_invitation_mode"]?.let(JsonValues::asString) == "required",
            receiverAccessEnabled =
                payload["receiver_access_enabled"]?.let(JsonValues::asBoolean) == true,
            legalEnforcementEnabled =
                payload["legal_enforcement_enabled"]?.let(JsonValues::asBoolean) == true,
        )
    }

    /**
     * Returns null instead of throwing on every failure, including missing consent, invalid
     * configuration, no stored credentials, a wrong boot session, a failed signature check or a
     * rejected rollback.
     */
    fun getCachedEntitlement(activationThreshold: Long): VerifiedEntitlement? {
        if (!can.hasAcceptance()) return null
        if (config.validate() != null) return null
        val token = credentialStore.load() ?: return null
        val installationId = token.installationId
        // The clock and boot session are read before taking the lock. Elapsed realtime restarts at
        // boot, which is why the stored elapsed value is only usable in the same session.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val bootSessionId = entitlementStore.bootSessionId
        synchronized(FormatHolder.LOCK) {
            val preferences = entitlementStore.preferences
            val signedCache = preferences.getString("signed_cache", null) ?: return null
            val storedBootSessionId = preferences.getString("boot_session_id", null)
            val issuedAt = preferences.getLong("issued_at_epoch_millis", -1L)
            val elapsedAtIssue = preferences.getLong("elapsed_realtime_at_issue", -1L)
            // The cache is only trusted within the boot session it was written in,
            // and is checked at a time no earlier than the given threshold.
            val verificationTime =
                if (storedBootSessionId != null &&
                    issuedAt >= 0L &&
                    elapsedAtIssue >= 0L &&
                    bootSessionId == storedBootSessionId &&
                    elapsedRealtime - elapsedAtIssue >= 0L
                ) {
                    // The wall time at issue is advanced by the monotonic time since then. For
                    // example, with issuedAt 1,000,000, elapsedAtIssue 5,000 and now 65,000, the
                    // result is 1,060,000. A threshold of 1,100,000 would raise it to 1,100,000.
                    maxOf(activationThreshold, elapsedRealtime - elapsedAtIssue + issuedAt)
                } else {
                    null
                }
            if (verificationTime == null) return null
            // The signed issue time must equal the stored issued_at value, so a token cannot be
            // paired with another entry's timing fields.
            val entitlement =
                MediaUtil.verifyEntitlement(signedCache, installationId, verificationTime)
                    ?.takeIf { it.issuedAtEpochMillis == issuedAt }
            // A cache that fails verification also clears the chain, so later stores start without
            // a rollback floor from it.
            if (entitlement == null) {
                entitlementStore.resetChain()
                return null
            }
            val chainState =
                runCatching { entitlementStore.readChainState() }.getOrElse {
                    entitlementStore.resetChain()
                    return null
                }
            if (!EntitlementRollback.isAllowed(chainState, entitlement, installationId, issuedAt)) {
                entitlementStore.resetChain()
                return null
            }
            // The chain is rewritten only when it differs from the verified entitlement. commit
            // writes synchronously, and a failed write returns null instead of an unrecorded
            // entitlement.
            if (chainState !=
                EntitlementChainState(
                    installationId,
                    entitlement.sequence,
                    entitlement.issuedAtEpochMillis,
                    entitlement.entitlementId,
                )
            ) {
                val editor = preferences.edit()
                FormatHolder.writeChainState(editor, entitlement, installationId)
                if (!editor.commit()) return null
            }
            return entitlement
        }
    }

    fun resetOnError(error: ApiException) {
        // Only errors whose code is in the suspension set clear state. Every other error leaves
        // the cache and lease untouched.
        if (error.errorCode in ReceiverAccessChecker.suspensionCodes) {
            entitlementStore.resetChain()
            synchronized(CastNetUtils.legalLock) {
                CastNetUtils.leaseState = null
            }
            GplNativeBridge.releaseRuntimeLease()
            CastNetUtils.cachedLegalState = null
        }
    }

    fun storeEntitlement(
        credentials: InstallationCredentials,
        response: EntitlementResponse,
    ): VerifiedEntitlement {
        // The signature is checked against the current wall clock and this installation id. A null
        // result throws IllegalStateException with the message below.
        val verified =
            checkNotNull(
                MediaUtil.verifyEntitlement(
                    response.signedEntitlement,
                    credentials.installationId,
                    System.currentTimeMillis(),
                ),
            ) { "Server entitlement signature verification failed" }
        require(
            verified.entitlementId == response.entitlementId &&
                verified.sequence == response.sequence,
        ) { "Signed entitlement does not match response" }
        val signedEntitlement = response.signedEntitlement
        val installationId = credentials.installationId
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val bootSessionId = entitlementStore.bootSessionId
        synchronized(FormatHolder.LOCK) {
            // Blank inputs throw IllegalArgumentException before any preference is read.
            require(!signedEntitlement.isBlank())
            require(!installationId.isBlank())
            val preferences = entitlementStore.preferences
            val chainState = entitlementStore.readChainState()
            // Without a stored chain state, an older cache still sets the rollback floor.
            val cachedIssuedAt =
                if (chainState == null &&
                    preferences.contains("signed_cache") &&
                    preferences.contains("issued_at_epoch_millis")
                ) {
                    // The -1 default marks a missing value, and takeIf turns it into null.
                    preferences.getLong("issued_at_epoch_millis", -1L).takeIf { it >= 0L }
                } else {
                    null
                }
            require(EntitlementRollback.isAllowed(chainState, verified, installationId, cachedIssuedAt)) {
                "Entitlement cache rollback rejected"
            }
            // The cache fields and the chain state share one editor, so a single commit writes
            // them together or not at all.
            val editor =
                preferences.edit()
                    .putString("signed_cache", signedEntitlement)
                    .putLong("issued_at_epoch_millis", verified.issuedAtEpochMillis)
                    .putLong("elapsed_realtime_at_issue", elapsedRealtime)
                    .putString("boot_session_id", bootSessionId)
            FormatHolder.writeChainState(editor, verified, installationId)
            // A failed commit throws IllegalStateException, and the verified entitlement is not
            // returned.
            check(editor.commit()) { "Unable to persist entitlement cache" }
        }
        return verified
    }

    /**
     * Runs block with the current credentials and retries it once, after re-registering, when the
     * server answers 401 with a token error code. Any other ApiException, and any failure of the
     * retry, goes through resetOnError and is rethrown.
     */
    fun <T> withInstallation(block: (InstallationCredentials) -> T): T {
        val initialCredentials =
            try {
                getInstallationCredentials()
            } catch (error: ApiException) {
                resetOnError(error)
                throw error
            }
        try {
            return block(initialCredentials)
        } catch (error: ApiException) {
            if (error.statusCode != 401 || error.errorCode !in tokenErrorCodes) {
                resetOnError(error)
                throw error
            }
            return try {
                val credentials =
                    synchronized(CredentialStore.lock) {
                        val current = credentialStore.load()
                        // Only if the store still holds the credentials that failed, or none at
                        // all, are they cleared and replaced. Otherwise another caller has already
                        // refreshed them, and those are reused without registering again.
                        if (current == null || current == initialCredentials) {
                            credentialStore.clear()
                            registerInstallation().also { credentialStore.save(it) }
                        } else {
                            current
                        }
                    }
                // This second attempt is not retried. An ApiException from it, or from the
                // re-registration, reaches the catch below.
                block(credentials)
            } catch (refreshError: ApiException) {
                resetOnError(refreshError)
                throw refreshError
            }
        }
    }

    companion object {
        /**
         * Hashes the UTF-8 bytes with SHA-256 and formats each byte as two lowercase hex digits,
         * giving a 64-character string that matches the digest pattern checked in
         * registerInstallation.
         */
        private fun proofOf(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        /**
         * These codes are the only ones that trigger re-registration in withInstallation, and only
         * with status 401.
         */
        private val tokenErrorCodes =
            setOf(
                "INSTALLATION_UNAUTHORIZED",
                "INSTALLATION_REQUEST_PROOF_INVALID",
            )
    }

    @JvmField val credentialStore = CredentialStore(context)
    @JvmField val entitlementStore = FormatHolder(context)
    @JvmField val can = LegalConsentStore(context)
    /**
     * The client is built from config and the application context, and apiClient below refers to
     * this same instance.
     */
    @JvmField val client = CommerceApiClient(config, CommerceHttpTransport(context.applicationContext))
    @JvmField val apiClient = client

    /**
     * cachedEntitlement and currentSnapshot both delegate to getCachedEntitlement with the same
     * threshold.
     */
    fun cachedEntitlement(activationThreshold: Long): VerifiedEntitlement? = getCachedEntitlement(activationThreshold)

    fun currentSnapshot(activationThreshold: Long): VerifiedEntitlement? = getCachedEntitlement(activationThreshold)

    /** Runs a licence request once consent is on record and direct sales is configured. */
    fun <T> runRequest(block: () -> T): T {
        requireLegalAcceptance()
        check(config.validate() == null) { "Direct sales is not configured" }
        return block()
    }

    /** The signed runtime access for this installation and integrity report (ReceiverTask kind 0). */
    fun requestAccess(integrity: IntegrityReport): LicenseInfo =
        withInstallation { credentials -> ReceiverTask(this, integrity, 0).invoke(credentials) as LicenseInfo }

    /**
     * The thrown type is the import alias of UnexpectedStateException, so handlers catching that
     * class also catch a missing acceptance.
     */
    fun requireLegalAcceptance(): LegalAcceptance =
        can.readAcceptance() ?: throw LegalAcceptanceRequiredException("Current legal acceptance is required")
}
