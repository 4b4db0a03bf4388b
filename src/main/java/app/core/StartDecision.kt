package app.core

/**
 * Outcome of deciding which protocols the receiver may start: allowed with the protocols to start,
 * or refused with a reason.
 */
data class StartDecision(
    val allowed: Boolean,
    val protocols: Set<CastProtocol> = emptySet(),
    val reason: String? = null,
)
