package app.core

/**
 * Playback status per session id, with the command revision that wrote it. A change carrying an
 * older revision than the stored one is dropped, so a screen still finishing an earlier LOAD
 * cannot overwrite the status of a newer one. Each change is handed to the session's command
 * handler, if one is set, outside the lock.
 */
object PlaybackStatusRegistry {
    @JvmField val commandHandlers: MutableMap<String, (Any?) -> Any?> = HashMap()
    private val statuses = HashMap<String, PlaybackStatus>()
    private val revisions = HashMap<String, Long>()

    fun status(sessionId: String): PlaybackStatus = synchronized(this) { statuses[sessionId] } ?: PlaybackStatus()

    fun update(sessionId: String, revision: Long?, status: PlaybackStatus) = change(sessionId, revision, status, null)

    fun update(sessionId: String, revision: Long?, change: (Any?) -> Any?) = change(sessionId, revision, null, change)

    private fun change(sessionId: String, revision: Long?, status: PlaybackStatus?, change: ((Any?) -> Any?)?) {
        val updated: PlaybackStatus
        val handler: ((Any?) -> Any?)?
        synchronized(this) {
            val stored = revisions[sessionId]
            if (revision != null && stored != null && revision < stored) return
            updated = status ?: change!!.invoke(statuses[sessionId] ?: PlaybackStatus()) as PlaybackStatus
            statuses[sessionId] = updated
            if (revision != null) revisions[sessionId] = revision
            handler = commandHandlers[sessionId]
        }
        handler?.invoke(updated)
    }

    /**
     * Drops the session's status. With a revision, only when no newer revision wrote it.
     */
    fun reset(sessionId: String, revision: Long?) {
        val handler: ((Any?) -> Any?)?
        synchronized(this) {
            val stored = revisions[sessionId]
            if (revision != null && stored != null && revision < stored) return
            statuses.remove(sessionId)
            revisions.remove(sessionId)
            handler = commandHandlers[sessionId]
        }
        handler?.invoke(PlaybackStatus())
    }
}
