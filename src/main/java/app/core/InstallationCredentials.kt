package app.core

/**
 * The installation id and bearer token the commerce server issued to this installation.
 */
data class InstallationCredentials(
    @JvmField val installationId: String,
    @JvmField val token: String,
) {
    /** The installation id, under the name the settings screen reads. */
    @JvmField val id: String = installationId
}
