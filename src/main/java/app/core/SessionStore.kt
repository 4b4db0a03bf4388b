package app.core

/**
 * The receiver shows one session at a time. A session is registered with the callback that
 * ends its screen; while it is registered, any other session id gets an [ActiveSession] handle
 * and is not registered. [remove] ends a session from outside and runs that callback;
 * [release] is what the screen calls when it ends the session itself. Subscribers hear every
 * change as (previous, current), outside the lock.
 */
abstract class SessionStore {
    private var current: SessionInfo? = null
    private var endCallback: Any? = null

    /** Subscribers by id; the handle subscribe returns removes its entry when closed. */
    @JvmField val entries = LinkedHashMap<Long, Function2<Any?, Any?, Any?>>()
    private var nextListenerId = 0L

    fun currentSession(): SessionInfo? = synchronized(this) { current }

    fun isActive(sessionId: String): Boolean = synchronized(this) { current?.sessionId == sessionId }

    fun register(info: SessionInfo, onEnd: (Any?) -> Any?): SessionHandle = add(info, onEnd)

    fun open(info: SessionInfo, onEnd: () -> Any?): SessionHandle = add(info, onEnd)

    private fun add(info: SessionInfo, onEnd: Any): SessionHandle {
        val previous: SessionInfo?
        synchronized(this) {
            previous = current
            if (previous != null && previous.sessionId != info.sessionId) return ActiveSession(previous)
            current = info
            endCallback = onEnd
        }
        if (previous != info) notifyListeners(previous, info)
        return AlreadyActive(info)
    }

    /** Ends the session and runs its end callback; false when it was not the current one. */
    fun remove(sessionId: String): Boolean {
        val ended = take(sessionId) ?: return false
        when (val callback = ended.second) {
            is Function0<*> -> callback.invoke()
            is Function1<*, *> -> @Suppress("UNCHECKED_CAST") (callback as (Any?) -> Any?).invoke(ended.first)
        }
        return true
    }

    /** Ends the current session, if any, running its end callback. */
    fun endAll() {
        val info = currentSession() ?: return
        remove(info.sessionId)
    }

    /** Drops the session without its end callback. */
    fun release(sessionId: String) {
        take(sessionId)
    }

    private fun take(sessionId: String): kotlin.Pair<SessionInfo, Any?>? {
        val ended: SessionInfo
        val callback: Any?
        synchronized(this) {
            ended = current?.takeIf { it.sessionId == sessionId } ?: return null
            callback = endCallback
            current = null
            endCallback = null
        }
        notifyListeners(ended, null)
        return kotlin.Pair(ended, callback)
    }

    fun subscribe(listener: Function2<Any?, Any?, Any?>): TaskExecutor {
        val id = TimeValue()
        synchronized(this) {
            id.value = nextListenerId++
            entries[id.value] = listener
        }
        return TaskExecutor(this, id)
    }

    private fun notifyListeners(previous: SessionInfo?, info: SessionInfo?) {
        val snapshot = synchronized(this) { ArrayList(entries.values) }
        for (listener in snapshot) listener.invoke(previous, info)
    }
}

object SessionRegistry : SessionStore() {
    @JvmField val instance: SessionRegistry = this
    @JvmField val store: SessionStore = this

    init {
        subscribe(Combiner(1))
    }
}
