/*
 * Dispatches one of four unrelated callbacks through a single function object: kind selects the
 * branch, and owner and payload are cast to whatever that branch needs. Kind 0 runs runtime
 * authorization. It fetches a server challenge, signs a colon-joined proof with a keystore EC key
 * and posts it, then verifies the returned RS256 lease against the values it sent and stored,
 * installing it natively and in CastNetUtils under its lock. Kind 1 applies a WebRTC local answer,
 * kind 2 cancels a pending approval, and any other kind builds a cast channel handler for a fresh
 * session. Each branch relies on the types its casts name, and a mismatch throws
 * ClassCastException.
 */
package app.core

import android.os.SystemClock
import com.ralsatro.receiver.gpl.GplNativeBridge
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import app.core.AnchoredLease as VerifiedLease
import app.core.AppSignature as EvidenceLocker
import app.core.CommerceApiClient as ApiClient
import app.core.EntitlementState as EntitlementStatus
import app.core.IllegalSessionStateException as RuntimeIntegrityException
import app.core.LicenseInfo as VerifiedRuntimeAccess
import app.core.LicenseState as RuntimeDecision
import app.core.ProductType as EntitlementKind
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * The invoke input is also cast per branch: InstallationCredentials for kind 0, a
 * SessionDescription for kind 1, a session id String for kind 2 and an address String otherwise.
 * The result is the verified access, Unit, or the new CastChannelHandler.
 */
class ReceiverTask(@JvmField val owner: Any?, @JvmField val payload: Any?, @JvmField val kind: Int) : (Any?) -> Any? {
    private fun cancelSession(input: Any?): Any {
        val manager = owner as MirrorApprovalManager
        val admittedMirror = payload as MirrorStream
        val cancelledSessionId = input as String
        // Only a transport still waiting for approval is dropped; an approved one keeps running.
        val transport = manager.cancelPending(cancelledSessionId)
        // A null from cancelPending means no pending transport exists for the id; if the id is the
        // active session, the close is only logged and the admitted mirror keeps running.
        if (transport == null) {
            if (manager.isActiveSession(cancelledSessionId)) {
                AppLogger.info("ProtocolCoordinator", "Approved AirPlay control closed; keeping admitted media until TEARDOWN or replacement")
            }
        } else {
            // The dropped transport's request key is removed from ApprovalStore before the session
            // is finished.
            val requestKey = transport.requestKey
            ApprovalStore.remove(requestKey)
            ProtocolCoordinator.finishSession(admittedMirror, transport, false)
        }
        return Unit
    }

    override fun invoke(input: Any?): Any {
        return when (kind) {
            0 -> {
                val repository = owner as CommerceRepository
                val integrity = payload as IntegrityReport
                val credentials = input as InstallationCredentials
                // Both challenge_id and nonce are read with requireString from the challenge
                // object before any proof is built.
                val challenge = repository.apiClient.request("POST", "/v1/runtime/challenge", credentials).objectValue()
                    ?: error("Runtime authorization challenge response is not an object")
                val challengeId = ApiClient.requireString("challenge_id", challenge)
                val requestNonce = ApiClient.requireString("nonce", challenge)
                // A null signing-certificate digest aborts authorization before the keystore is
                // touched.
                val signingCertSha256 = EvidenceLocker.currentSigningCertSha256(repository.context)
                    ?: error("App signing certificate verification failed")
                val installationId = credentials.installationId
                val apkSha256 = integrity.apkDigest
                val integritySignals = IntegritySignals.encode(integrity.integritySignals)
                // Every value that enters the proof is format-checked first; the version name and
                // channel are literals, so those two checks fail only if their patterns disagree
                // with the constants.
                require(InstallationProof.installationIdFormat.matches(installationId)) { "Invalid installation id" }
                require(InstallationProof.versionNameFormat.matches("1.0.1")) { "Invalid app version name" }
                require(InstallationProof.channelFormat.matches("cn_direct")) { "Invalid sales channel" }
                require(InstallationProof.signingCertFormat.matches(signingCertSha256)) { "Invalid App signing certificate" }
                require(IntegritySignals.apkDigestFormat.matches(apkSha256)) { "Invalid App APK digest" }
                require(IntegritySignals.isValid(integritySignals)) { "Invalid client integrity signals" }
                require(InstallationProof.challengeIdFormat.matches(challengeId)) { "Invalid runtime challenge id" }
                require(InstallationProof.nonceFormat.matches(requestNonce)) { "Invalid runtime request nonce" }
                // The proof payload joins eleven fields with ':' in a fixed order starting with
                // "v3"; the signature only verifies if the same string is rebuilt from the request
                // fields, so adding, removing or reordering fields here breaks verification.
                val proofPayload = listOf(
                    "v3", installationId, "com.ralsatro.receiver", 10046, "1.0.1", "cn_direct",
                    signingCertSha256, apkSha256, integritySignals, challengeId, requestNonce
                ).joinToString(":").toByteArray(Charsets.UTF_8)
                // KeyStore.getKey returns null for an absent alias, and the cast to PrivateKey
                // then throws, so a missing proof key fails authorization here.
                val proofKey = InstallationProof.keyStore().getKey("ralsatro_installation_proof_v2", null) as PrivateKey
                // The proof is "v3.<encoded payload>.<encoded signature>", where the SHA-256 ECDSA
                // signature covers the raw payload bytes, not their encoded form.
                val deviceRequestProof = listOf(
                    "v3",
                    InstallationProof.encode(proofPayload),
                    InstallationProof.encode(Signature.getInstance("SHA256withECDSA").run {
                        initSign(proofKey)
                        update(proofPayload)
                        sign()
                    })
                ).joinToString(".")
                // The body repeats the proof inputs as named fields so the signed payload can be
                // rebuilt; integrity signals are encoded again here, so encode must give the same
                // string for the same input as when the proof was built.
                val authorizationResponse = repository.apiClient.request(
                    "POST",
                    "/v1/runtime/authorize",
                    credentials,
                    ApiClient.jsonObject(
                        JsonField("app_package", JsonString("com.ralsatro.receiver")),
                        JsonField("app_version_code", JsonNumber(10046)),
                        JsonField("app_version_name", JsonString("1.0.1")),
                        JsonField("channel", JsonString("cn_direct")),
                        JsonField("app_signing_cert_sha256", JsonString(signingCertSha256)),
                        JsonField("app_apk_sha256", JsonString(integrity.apkDigest)),
                        JsonField("client_integrity_signals", JsonString(IntegritySignals.encode(integrity.integritySignals))),
                        JsonField("challenge_id", JsonString(challengeId)),
                        JsonField("request_nonce", JsonString(requestNonce)),
                        JsonField("device_request_proof", JsonString(deviceRequestProof))
                    )
                )
                val authorization = authorizationResponse.objectValue()
                    ?: error("Runtime authorization response is not an object")
                // The server entitlement is stored before the lease is verified, and the stored
                // result supplies the kind, status and revision the lease claims must match.
                val entitlement = ApiClient.entitlement(authorizationResponse)
                val protectedLease = ApiClient.requireString("runtime_lease", authorization)
                val expected = repository.storeEntitlement(credentials, entitlement)
                val expectedApkDigest = integrity.apkDigest
                val expectedIntegritySignals = IntegritySignals.encode(integrity.integritySignals)
                // A single wall-clock reading, taken after the authorize response, drives the skew
                // and expiry checks and is kept as verifiedAt.
                val currentTimeMillis = System.currentTimeMillis()
                // Any failure inside runCatching, including a failed require, a decoding error or
                // a parse error, becomes the one "Server runtime access signature verification
                // failed" error, so the specific messages never reach the caller.
                val access = runCatching {
                    require(RuntimeAccess.nonceFormat.matches(requestNonce)) { "Invalid runtime request nonce" }
                    require(RuntimeAccess.challengeIdFormat.matches(challengeId)) { "Invalid runtime challenge id" }
                    require(RuntimeAccess.signingCertFormat.matches(signingCertSha256)) { "Invalid App signing certificate" }
                    require(IntegritySignals.apkDigestFormat.matches(expectedApkDigest)) { "Invalid App APK digest" }
                    require(IntegritySignals.isValid(expectedIntegritySignals)) { "Invalid client integrity signals" }
                    // After trimming, the lease must split into exactly three dot-separated parts
                    // (header, claims, signature); "a.b" or "a.b.c.d" is rejected.
                    val parts = protectedLease.trim().split('.')
                    require(parts.size == 3) { "Invalid runtime access format" }
                    // Header: JSON object naming the signing algorithm and token type
                    val headerReader = StreamParser(MediaUtil.decodeBase64Utf8(parts[0]))
                    val headerValue = headerReader.readValue()
                    headerReader.skipWhitespace()
                    // Requiring end of input after one value rejects a header with extra content
                    // after its JSON object.
                    require(headerReader.isAtEnd()) { "Trailing JSON data" }
                    val header = headerValue.objectValue() ?: error("Invalid runtime access header")
                    require(header["alg"]?.stringValue() == "RS256") { "Unsupported runtime access algorithm" }
                    require(header["typ"]?.stringValue() == "RALSATRO-RUNTIME-ACCESS") { "Unsupported runtime access token type" }
                    // The verifying key comes from RuntimeAccess.publicKeyBytes, never from the
                    // token. The signature covers the ASCII bytes of the first two parts joined
                    // with '.', exactly as they appear in the lease.
                    val publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(X509EncodedKeySpec(RuntimeAccess.publicKeyBytes()))
                    val verifier = Signature.getInstance("SHA256withRSA")
                    verifier.initVerify(publicKey)
                    verifier.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                    require(verifier.verify(MediaUtil.decodeBase64(parts[2], true))) { "Invalid runtime access signature" }
                    // Claims are parsed only after the signature has verified.
                    val claimsReader = StreamParser(MediaUtil.decodeBase64Utf8(parts[1]))
                    val claimsValue = claimsReader.readValue()
                    claimsReader.skipWhitespace()
                    require(claimsReader.isAtEnd()) { "Trailing JSON data" }
                    val claims = claimsValue.objectValue() ?: error("Invalid runtime access payload")
                    // Each claim is pinned to what this client sent or stored: protocol,
                    // installation, package, version, channel, certificate, APK digest and
                    // integrity signals, plus the challenge id and nonce, which tie the lease to
                    // this single request.
                    require(RuntimeAccess.requireLong("protocol_version", claims) == 3L) { "Unsupported runtime access protocol" }
                    require(RuntimeAccess.requireString("installation_id", claims) == installationId) { "Runtime access installation mismatch" }
                    require(RuntimeAccess.requireString("app_package", claims) == "com.ralsatro.receiver") { "Runtime access package mismatch" }
                    require(RuntimeAccess.requireLong("app_version_code", claims) == 10046L) { "Runtime access version code mismatch" }
                    require(RuntimeAccess.requireString("app_version_name", claims) == "1.0.1") { "Runtime access version name mismatch" }
                    require(RuntimeAccess.requireString("channel", claims) == "cn_direct") { "Runtime access channel mismatch" }
                    require(RuntimeAccess.requireString("app_signing_cert_sha256", claims) == signingCertSha256) { "Runtime access App signing certificate mismatch" }
                    require(RuntimeAccess.requireString("app_apk_sha256", claims) == expectedApkDigest) { "Runtime access APK digest mismatch" }
                    require(RuntimeAccess.requireString("client_integrity_signals", claims) == expectedIntegritySignals) { "Runtime access integrity signals mismatch" }
                    require(RuntimeAccess.requireString("request_challenge_id", claims) == challengeId) { "Runtime access challenge mismatch" }
                    require(RuntimeAccess.requireString("request_nonce", claims) == requestNonce) { "Runtime access nonce mismatch" }
                    val kindName = RuntimeAccess.requireString("entitlement_kind", claims)
                    // Enum names must match exactly; an unknown or differently cased name fails
                    // rather than falling back to a default.
                    val entitlementKind = EntitlementKind.values().firstOrNull { it.name == kindName }
                        ?: error("Invalid runtime access field: entitlement_kind")
                    val statusName = RuntimeAccess.requireString("entitlement_status", claims)
                    val entitlementStatus = EntitlementStatus.values().firstOrNull { it.name == statusName }
                        ?: error("Invalid runtime access field: entitlement_status")
                    val revision = RuntimeAccess.requireLong("entitlement_revision", claims)
                    val expectedEntitlement = expected.entitlement
                    // Kind, status and revision must equal the entitlement just stored, so a lease
                    // carrying any other revision is rejected.
                    require(entitlementKind == expectedEntitlement.kind) { "Runtime access entitlement kind mismatch" }
                    require(entitlementStatus == expectedEntitlement.status) { "Runtime access entitlement status mismatch" }
                    require(revision == expected.revision) { "Runtime access entitlement revision mismatch" }
                    val issuedAt = RuntimeAccess.requireLong("issued_at_epoch_millis", claims)
                    val expiresAt = RuntimeAccess.requireLong("lease_expires_at_epoch_millis", claims)
                    // Allow ten minutes of clock skew without overflowing
                    val latestIssuance = if (currentTimeMillis > Long.MAX_VALUE - 600_000L) Long.MAX_VALUE else currentTimeMillis + 600_000L
                    require(issuedAt <= latestIssuance) { "Runtime access issuance is in the future" }
                    // The lease must end after it starts and last at most 21,600,000 ms, six
                    // hours: issuedAt 0 with expiresAt 21,600,001 fails.
                    require(expiresAt > issuedAt && expiresAt - issuedAt <= 21_600_000L) { "Invalid runtime access lease range" }
                    require(currentTimeMillis < expiresAt) { "Runtime access lease expired" }
                    val controlReason = RuntimeAccess.requireString("control_reason", claims)
                    require(RuntimeAccess.reasonFormat.matches(controlReason)) { "Invalid runtime access reason" }
                    val decisionName = RuntimeAccess.requireString("decision", claims)
                    val decision = RuntimeDecision.values().firstOrNull { it.name == decisionName }
                        ?: error("Invalid runtime access field: decision")
                    // The digest is lowercase hex SHA-256 of the trimmed lease, identifying the
                    // exact token later handed to the native lease.
                    val tokenDigest = MessageDigest.getInstance("SHA-256")
                        .digest(protectedLease.trim().toByteArray(Charsets.US_ASCII))
                        .joinToString("") { "%02x".format(it) }
                    VerifiedRuntimeAccess(
                        decision, controlReason, entitlementKind, entitlementStatus, revision,
                        issuedAt, expiresAt, currentTimeMillis, tokenDigest
                    )
                }.getOrNull() ?: error("Server runtime access signature verification failed")
                val decision = access.decision
                // UPDATE_REQUIRED and ACCESS_SUSPENDED skip the cross-check; every other decision
                // must agree with the state resolveAccessState derives from the stored entitlement
                // at issuedAt.
                if (decision !in setOf(RuntimeDecision.UPDATE_REQUIRED, RuntimeDecision.ACCESS_SUSPENDED)) {
                    // Ordinals 0 and 1 accept only STARTED, 2 only TRIAL_AVAILABLE, 3 only
                    // PURCHASE_PENDING and 4 only ENTITLEMENT_REQUIRED; ordinal 5 accepts nothing.
                    // These branches read ordinals, so reordering that enum changes the mapping.
                    val matchesEntitlement = when (MediaHelper.resolveAccessState(expected.entitlement, access.issuedAt).ordinal) {
                        0, 1 -> decision == RuntimeDecision.STARTED
                        2 -> decision == RuntimeDecision.TRIAL_AVAILABLE
                        3 -> decision == RuntimeDecision.PURCHASE_PENDING
                        4 -> decision == RuntimeDecision.ENTITLEMENT_REQUIRED
                        5 -> false
                        else -> throw NoWhenBranchMatchedException()
                    }
                    require(matchesEntitlement) { "Signed runtime access does not match entitlement" }
                }
                // lastReport is set before the native lease is installed and before verify runs
                // for a started decision.
                RuntimeIntegrity.lastReport = integrity
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // The native lease is installed only for STARTED while the bridge is available; an
                // exception or a false result counts as not installed, and every non-installed
                // case clears the native lease.
                val leaseInstalled = access.decision == RuntimeDecision.STARTED &&
                    GplNativeBridge.available &&
                    runCatching {
                        GplNativeBridge.nativeInstallRuntimeLease(
                            access.issuedAt, access.expiresAt, access.verifiedAt, access.revision, access.tokenDigest
                        )
                    }.getOrDefault(false)
                if (!leaseInstalled) {
                    GplNativeBridge.clearRuntimeLease()
                }
                // Under legalLock, leaseState gets a lease anchored to the elapsedRealtime read
                // before installation only if the decision is STARTED and the native install
                // succeeded; otherwise it is null. The flag returned reflects STARTED alone, so a
                // started decision without a native lease still reaches the integrity check.
                val started = synchronized(CastNetUtils.legalLock) {
                    val isStarted = access.decision == RuntimeDecision.STARTED
                    CastNetUtils.leaseState = if (isStarted && leaseInstalled) VerifiedLease(elapsedRealtime, access) else null
                    isStarted
                }
                // A started decision that fails RuntimeIntegrity.verify throws after leaseState
                // has already been written.
                if (started && !RuntimeIntegrity.verify()) {
                    throw RuntimeIntegrityException("Runtime integrity gate rejected signed access")
                }
                // The verified access is returned for every decision that passes the checks, not
                // only STARTED.
                access
            }
            1 -> {
                val answer = input as SessionDescription
                val receiverSession = owner as ReceiverSession
                val sourceConnection = payload as PeerConnection
                // The answer is applied only while the session still holds this exact peer
                // connection and is not closed, so an answer for a replaced or closed connection
                // is dropped.
                if (receiverSession.peerConnection === sourceConnection && !receiverSession.closed.get()) {
                    val observer = SdpObserverAdapter(
                        null,
                        {
                            // Both callbacks use the captured connection and answer, not whatever
                            // the session holds when they fire.
                            receiverSession.onLocalAnswerSet(sourceConnection, answer)
                        },
                        { error ->
                            receiverSession.logNative("warning", "Local SDP failed: $error")
                            // A failed local description is logged as a warning and also passed to
                            // an SdpEventLogger.
                            SdpEventLogger(receiverSession, 2).invoke(error)
                        }
                    )
                    sourceConnection.setLocalDescription(observer, answer)
                }
                Unit
            }
            2 -> cancelSession(input)
            else -> {
                val address = input as String
                // A new random id per call names the "cast-media-" session and is also given to
                // the handler and its SessionBinding, so all three share one id.
                val sessionId = UUID.randomUUID().toString()
                // The input address is the only source detail given; the remaining three
                // CastingSource fields are null.
                val source = CastingSource(CastProtocol.CAST, address, null, null, null)
                val coordinator = owner as ProtocolCoordinator
                val actionHandler = payload as ActionHandler
                CastChannelHandler(
                    PlaybackController(
                        coordinator.receiverService,
                        SessionInfo("cast-media-$sessionId", CastProtocol.CAST, MediaType.VIDEO),
                        source,
                        actionHandler
                    ),
                    sessionId,
                    SessionBinding(coordinator, sessionId, source, actionHandler)
                )
            }
        }
    }
}
