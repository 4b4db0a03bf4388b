package app.core

/**
 * The user's stored acceptance of the legal texts: its client-made id, the scenario it was given
 * in (INITIAL_ONLINE_SERVICE or SETTINGS) and the UTC time of acceptance.
 */
data class LegalAcceptance(
    @JvmField val id: String,
    @JvmField val scenario: String,
    @JvmField val acceptedAt: String,
) {
    // The other names callers read the id under.
    @JvmField val acceptanceId: String = id
    @JvmField val clientAcceptanceId: String = id
}
