/*
 * Controls one cast session. startPlayback turns a sender's URI and DIDL-Lite metadata into a
 * request and checks admission. When a casting source is set but not yet matched, it waits for
 * approval through ApprovalStore before requestPlayback hands the request to the callbacks. Player
 * commands go out as intents to MediaPlaybackActivity, tagged with the session id and
 * commandRevision. The request, queued pause and seek, source key and now-playing fields are
 * guarded by the instance's monitor, while the approval, session and status stores are called
 * outside it.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.ralsatro.receiver.service.ReceiverService
import com.ralsatro.receiver.ui.MediaPlaybackActivity
import java.util.UUID
import kotlin.math.roundToInt

internal class PlaybackController(
    service: ReceiverService,
    @JvmField val session: SessionInfo,
    private var source: CastingSource? = null,
    private val callbacks: (Any?) -> Any?,
) : Channel {
    @JvmField val appContext: Context = service.applicationContext
    @JvmField val sessions: SessionStore = SessionRegistry
    @JvmField val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Load awaiting approval for the current source. While it is set, pause, play and seek only
     * update the fields below instead of sending intents.
     */
    @JvmField var currentRequest: PendingLoad? = null
    @JvmField var paused = false
    @JvmField var pendingSeek: Long? = null
    /**
     * Compared with the source's protocolAddressKey in startPlayback; a match while the session is
     * active skips approval.
     */
    @JvmField var currentSourceKey: String? = null
    /**
     * Revision sent with every player intent and stored in SessionState with a LOAD.
     */
    @JvmField var commandRevision = 0L
    /**
     * Token of the last built request, passed to buildRequestInfo as the fallback for a sender
     * that omits one.
     */
    private var lastToken: String? = null
    private var nowPlaying: NowPlaying? = null
    private var isLeboSender = false

    fun startPlayback(uri: String, token: String?): RequestResult {
        val request: RequestInfo
        val approved: Boolean
        synchronized(this) {
            request = buildRequestInfo(uri, token, lastToken)
            lastToken = request.token
            approved = isLeboSender
        }
        // A refusal drops any pending request and metadata, and BUSY is returned.
        if (!PlaybackAdmission.INSTANCE.checkAdmission(appContext, session, sessions.currentSession(), false)) {
            reset()
            return RequestResult.BUSY
        }
        val activeSource = synchronized(this) { source }
        if (activeSource == null) {
            // With no casting source there is no approval step.
            return requestPlayback(request, token, approved)
        }
        val sourceReady =
            synchronized(this) {
                currentSourceKey == activeSource.protocolAddressKey &&
                    sessions.isActive(session.sessionId)
            }
        if (sourceReady) return requestPlayback(request, token, approved)
        var pending: PendingLoad? = null
        var staleRequestKey: String? = null
        synchronized(this) {
            val current = currentRequest
            // A new URI for the same source address replaces the request inside the pending load
            // but keeps its key. The approval already requested then covers it, and ACCEPTED is
            // returned without requesting another.
            if (current != null && current.source.protocolAddressKey == activeSource.protocolAddressKey) {
                currentRequest =
                    PendingLoad(current.requestKey, current.source, request, token, approved)
            } else {
                staleRequestKey = current?.requestKey
                pending =
                    PendingLoad(
                        "${session.sessionId}-${UUID.randomUUID()}",
                        activeSource,
                        request,
                        token,
                        approved,
                    )
                currentRequest = pending
                paused = false
                pendingSeek = null
            }
        }
        val requestToSubmit = pending ?: return RequestResult.ACCEPTED
        staleRequestKey?.let(ApprovalStore::cancel)
        // Approval is awaited for up to 30 seconds, and the two tasks receive the load they were
        // created for.
        val submitted =
            ApprovalStore.requestApproval(
                context = appContext,
                source = activeSource,
                requestKey = requestToSubmit.requestKey,
                onApproved = PendingRequestTask(this, requestToSubmit, 0),
                onCancelled = PendingRequestTask(this, requestToSubmit, 1),
                timeoutMs = 30_000L,
            )
        if (!submitted) {
            // Clears only if that key is still current, leaving any newer load alone.
            clearRequest(requestToSubmit.requestKey)
            return RequestResult.REJECTED
        }
        return RequestResult.ACCEPTED
    }

    fun setSource(source: CastingSource) =
        synchronized(this) {
            this@PlaybackController.source = source
        }

    /**
     * The token is the sender's DIDL-Lite metadata. A request without one is built against the
     * token of the request it replaces. Title and MIME type are read from the metadata's
     * dc:title and the res element's protocolInfo.
     */
    fun buildRequestInfo(
        uri: String,
        token: String?,
        lastToken: String?,
    ): RequestInfo {
        // A blank token counts as absent. Example: token "" with lastToken L gives metadata L.
        val metadata = token?.takeUnless(String::isBlank) ?: lastToken
        // The first dc:title text, matched across line breaks, has its five XML entities decoded
        // with &amp; last, so "&amp;lt;" becomes "&lt;" rather than "<". A title that trims to
        // empty becomes null.
        val title =
            metadata?.let {
                Regex("<dc:title[^>]*>(.*?)</dc:title>", RegexOption.DOT_MATCHES_ALL).find(it)?.groupValues?.get(1)
            }?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")
                ?.replace("&amp;", "&")?.trim()?.takeUnless(String::isEmpty)
        // The third colon-separated protocolInfo field, which must be followed by a colon.
        // Example: protocolInfo="http-get:*:audio/mpeg:*" gives audio/mpeg.
        val mimeType =
            metadata?.let { Regex("protocolInfo=\"[^:\"]*:[^:\"]*:([^:\"]+):").find(it)?.groupValues?.get(1) }
        return RequestInfo(uri, mimeType, title, metadata)
    }

    /** Ends playback and drops this session's status handler; the protocol is stopping. */
    override fun release() {
        setRemoteStatus(null)
        stop()
    }

    /**
     * Case-insensitive, and a null name gives false. The result is passed on as the approved
     * argument of later requests.
     */
    fun setSenderName(name: String?) = synchronized(this) { isLeboSender = (name ?: "").contains("LEBODLNA", true) }

    fun requestPlayback(
        request: RequestInfo,
        authorization: String?,
        approved: Boolean,
    ): RequestResult {
        val handled = DialogFlag()
        val handledRequest =
            SessionLoadTask(this, handled, request, authorization, approved)
        // callbacks must return a Boolean for this task, or the cast throws ClassCastException.
        val approvedStatus = callbacks.invoke(handledRequest) as Boolean
        // handled is read after the callback returns. A false result or an unhandled task clears
        // all request state.
        if (!approvedStatus || !handled.value) reset()
        // Example: handled true gives ACCEPTED even if the callback returned false. Unhandled with
        // true gives BUSY, and unhandled with false gives REJECTED.
        return when {
            handled.value -> RequestResult.ACCEPTED
            approvedStatus -> RequestResult.BUSY
            else -> RequestResult.REJECTED
        }
    }

    fun pause() {
        val pending =
            synchronized(this) {
                // While a load awaits approval nothing is sent; only the paused flag changes.
                currentRequest ?: return@synchronized false
                paused = false
                true
            }
        if (!pending) sendCommand("com.ralsatro.receiver.playback.PAUSE", ActionDispatcher(9))
    }

    fun play() {
        val pending =
            synchronized(this) {
                currentRequest ?: return@synchronized false
                paused = true
                true
            }
        if (!pending) sendCommand("com.ralsatro.receiver.playback.PLAY", ActionDispatcher(9))
    }

    fun seek(milliseconds: Long) {
        val pending =
            synchronized(this) {
                currentRequest ?: return@synchronized false
                // Without a pending load the position goes straight to the player as a SEEK
                // intent; with one it is only stored.
                pendingSeek = milliseconds
                true
            }
        if (!pending) sendCommand("com.ralsatro.receiver.playback.SEEK", SeekCommand(milliseconds))
    }

    fun hasActiveSession() = synchronized(this) { currentRequest != null } || sessions.isActive(session.sessionId)

    fun isActive() = synchronized(this) { currentRequest != null }

    fun clearRequest(requestKey: String) {
        synchronized(this) {
            val current = currentRequest ?: return@synchronized
            if (current.requestKey != requestKey) return@synchronized
            currentRequest = null
            paused = false
            pendingSeek = null
        }
    }

    @Synchronized
    fun setNowPlaying(
        title: String?,
        artist: String?,
    ) {
        // A missing or blank title clears the metadata.
        val cleanTitle = title?.takeUnless(String::isBlank)
        nowPlaying = cleanTitle?.let { NowPlaying(it, artist) }
    }

    fun setRemoteStatus(callback: ActionTask?) {
        val key = session.sessionId
        val handler = callback?.let { CallbackFunction(0, it) }
        synchronized(PlaybackStatusRegistry) {
            if (handler == null) {
                PlaybackStatusRegistry.commandHandlers.remove(key)
            } else {
                PlaybackStatusRegistry.commandHandlers[key] = handler
            }
        }
    }

    fun setVolume(percent: Int) {
        if (!sessions.isActive(session.sessionId)) return
        // At least 1, so the scale is never zero. Example: max 15 and 50 percent give 7.5, rounded
        // to 8. Values outside 0..100 are clamped first.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (percent.coerceIn(0, 100) / 100.0 * maxVolume).roundToInt(),
            0,
        )
        PlaybackStatusRegistry.update(session.sessionId, null, CallbackFunction(1, this))
    }

    fun adjustVolume(mute: Boolean) {
        if (!sessions.isActive(session.sessionId)) return
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
            0,
        )
        PlaybackStatusRegistry.update(session.sessionId, null, VolumeCommand(0, mute))
    }

    fun getVolume(): Int {
        val maxVolume =
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Example: volume 8 of 15 gives 53.3, reported as 53, so a set-then-get round trip can
        // differ from the percent that was set.
        return (currentVolume * 100.0 / maxVolume).roundToInt().coerceIn(0, 100)
    }

    fun launchPlayer(
        action: String,
        commandRevision: Long,
        intentExtras: (Any?) -> Any?,
    ) {
        // NEW_TASK is required to start an activity from the application context. SINGLE_TOP lets
        // a running top instance receive the intent instead of a new one being created.
        val intent =
            Intent(
                appContext,
                MediaPlaybackActivity::class.java,
            ).setAction(action)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ).putExtra("playback_session_id", session.sessionId)
                .putExtra(
                    "playback_command_revision",
                    commandRevision,
                )
        intentExtras.invoke(intent)
        if (action == "com.ralsatro.receiver.playback.LOAD") {
            // A LOAD records its revision and session in SessionState before the launch, and the
            // failure path below clears that same pair.
            synchronized(SessionState.lock) {
                SessionState.session = PlaybackCommand(commandRevision, session.sessionId)
            }
        }
        val launched =
            if (action == "com.ralsatro.receiver.playback.LOAD") {
                PlaybackLauncher.launchPlayback(
                    appContext,
                    intent,
                    session.protocol.name,
                )
            } else {
                // Other actions use a plain startActivity, and any thrown exception counts as a
                // failed launch.
                runCatching {
                    appContext.startActivity(intent)
                }.isSuccess
            }
        if (!launched) {
            if (action == "com.ralsatro.receiver.playback.LOAD") {
                SessionState.clearSession(commandRevision, session.sessionId)
            }
            AppLogger.error("Playback", "Unable to open player")
            sessions.release(session.sessionId)
            PlaybackStatusRegistry.reset(session.sessionId, null)
        }
    }

    fun sendCommand(
        action: String,
        intentExtras: (Any?) -> Any?,
    ) {
        if (!sessions.isActive(session.sessionId)) return
        val revision = synchronized(this) { commandRevision }
        launchPlayer(action, revision, intentExtras)
    }

    fun stop() {
        val requestKey =
            synchronized(this) {
                val current = currentRequest
                currentRequest = null
                paused = false
                pendingSeek = null
                currentSourceKey = null
                nowPlaying = null
                current?.requestKey
            }
        requestKey?.let(ApprovalStore::cancel)
        // Status is reset only when the store reports the session was removed.
        if (sessions.remove(session.sessionId)) {
            PlaybackStatusRegistry.reset(session.sessionId, null)
        }
        synchronized(this) {
            // Cleared again after the unlocked calls, so a key set meanwhile does not survive
            // stop.
            currentSourceKey = null
        }
    }

    fun getStatus(): PlaybackStatus {
        val metadata = synchronized(this) { nowPlaying }
        // Title and artist come from this controller's metadata, not the registry. No metadata
        // gives a null title and an empty artist.
        return PlaybackStatusRegistry
            .status(session.sessionId)
            .copy(
                title = metadata?.title,
                artist = metadata?.subtitle.orEmpty(),
            )
    }

    @Synchronized
    fun reset() {
        // Unlike stop, this leaves the session store and status registry untouched and cancels the
        // approval while holding the monitor.
        currentRequest?.requestKey?.let(ApprovalStore::cancel)
        currentRequest = null
        paused = false
        pendingSeek = null
        nowPlaying = null
        currentSourceKey = null
    }
}
