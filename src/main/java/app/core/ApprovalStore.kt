package app.core

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.ralsatro.receiver.approval.CastingApprovalActivity
import java.util.concurrent.CountDownLatch

/**
 * Per-sender casting approval. One request is on the prompt at a time; it ends approved,
 * rejected, cancelled or timed out, and exactly one of its two tasks runs. In FIRST_CONNECTION
 * mode a sender with an identity is remembered once approved and not asked again; EVERY_SESSION
 * asks each time. DLNA senders carry no identity, so dlna_allow_all decides for them. Requests
 * are refused while the receiver is not [active].
 */
object ApprovalStore {
    @JvmField val instance: ApprovalStore = this
    @JvmField val lock: Any = this
    @JvmField var active = false
    @JvmField var pending: PendingApproval? = null

    fun requestApproval(
        context: Context,
        source: CastingSource,
        requestKey: String,
        onApproved: () -> Any?,
        onCancelled: () -> Any?,
        timeoutMs: Long,
    ): Boolean {
        val settings = PreferencesStore(context, 2).loadSettings()
        val trustedSenders = PreferencesStore(context, 1)
        val trusted =
            if (source.protocol == CastProtocol.DLNA) {
                settings.dlnaAllowAll
            } else {
                settings.approvalMode == ApprovalMode.FIRST_CONNECTION && trustedSenders.isTrustedSender(source)
            }
        if (trusted) {
            if (!synchronized(lock) { active }) return false
            trustedSenders.recordIfTrusted(source)
            AppLogger.info("CastingApproval", "Trusted sender admitted without prompt protocol=${source.protocol}")
            onApproved.invoke()
            return true
        }
        val name = source.sanitizedDeviceName.ifBlank { source.address }
        if (!submit(ApprovalRequest(requestKey, source, name, SystemClock.elapsedRealtime() + timeoutMs), onApproved, onCancelled, timeoutMs)) {
            return false
        }
        PlaybackLauncher.mainHandler.post(ActionRunnable(context, source, requestKey, 1))
        return true
    }

    /**
     * Asks the user and waits for the answer on the calling thread (never the main thread); true
     * when approved.
     */
    fun requestUserApproval(
        context: Context,
        displayName: String,
        requestKey: String,
        onApproved: () -> Any?,
        onCancelled: () -> Any?,
        timeoutMs: Long,
    ): Boolean {
        val answered = CountDownLatch(1)
        var approved = false
        val approve =
            object : () -> Any? {
                override fun invoke(): Any? {
                    approved = true
                    try {
                        return onApproved.invoke()
                    } finally {
                        answered.countDown()
                    }
                }
            }
        val cancel =
            object : () -> Any? {
                override fun invoke(): Any? {
                    try {
                        return onCancelled.invoke()
                    } finally {
                        answered.countDown()
                    }
                }
            }
        if (!submit(ApprovalRequest(requestKey, null, displayName, SystemClock.elapsedRealtime() + timeoutMs), approve, cancel, timeoutMs)) {
            return false
        }
        val intent =
            Intent(context, CastingApprovalActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("casting_approval_request_key", requestKey)
        if (!PlaybackLauncher.launchPlayback(context, intent, CastProtocol.AIRPLAY.name)) {
            reject(requestKey)
        }
        answered.await()
        return approved
    }

    private fun submit(
        request: ApprovalRequest,
        onApproved: () -> Any?,
        onCancelled: () -> Any?,
        timeoutMs: Long,
    ): Boolean {
        val timeout = TaskRunner2(4, request.requestKey)
        synchronized(lock) {
            if (!active || pending != null) return false
            pending = PendingApproval(request, onApproved, onCancelled, timeout)
        }
        PlaybackLauncher.mainHandler.postDelayed(timeout, timeoutMs)
        return true
    }

    fun findPending(requestKey: String?): ApprovalRequest? =
        synchronized(lock) { pending?.request?.takeIf { it.requestKey == requestKey } }

    /** Takes the request off the prompt without running either task. */
    fun remove(requestKey: String): PendingApproval? {
        val taken =
            synchronized(lock) {
                pending?.takeIf { it.request.requestKey == requestKey }?.also { pending = null }
            } ?: return null
        PlaybackLauncher.mainHandler.removeCallbacks(taken.timeout)
        return taken
    }

    fun approve(
        context: Context,
        requestKey: String,
    ) {
        val taken = remove(requestKey) ?: return
        val source = taken.request.source
        // Only FIRST_CONNECTION remembers the sender; a source without identity is never stored.
        if (source != null && PreferencesStore(context, 2).loadSettings().approvalMode == ApprovalMode.FIRST_CONNECTION) {
            PreferencesStore(context, 1).recordSender(source)
        }
        AppLogger.info("CastingApproval", "Casting request approved")
        taken.onApproved.invoke()
    }

    fun reject(requestKey: String) {
        val taken = remove(requestKey) ?: return
        AppLogger.info("CastingApproval", "Casting request rejected")
        taken.onCancelled.invoke()
    }

    fun cancel(requestKey: String) {
        remove(requestKey)?.onCancelled?.invoke()
    }
}
