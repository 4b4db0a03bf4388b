package app.core

/**
 * Connects one Cast channel session to the receiver: a web page request opens the web receiver
 * (as web session "cast-web-<sessionId>", admitted through the coordinator like media), and a stop
 * ends that web session, which closes its screen.
 */
class SessionBinding(
    @JvmField val coordinator: ProtocolCoordinator,
    @JvmField val sessionId: String,
    @JvmField val source: CastingSource,
    @JvmField val actionHandler: ActionHandler,
) : CastEventListener {
    @JvmField val webSessionId = "cast-web-$sessionId"

    override fun dispatch(event: Signal2) {
        when (event) {
            is CastWebParams -> ProtocolTask(coordinator.receiverService, event, webSessionId, actionHandler, 0).invoke()
            is StopSignal -> SessionRegistry.remove(webSessionId)
        }
    }
}
