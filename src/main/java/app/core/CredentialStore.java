package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the installation credentials the commerce server issued, in their own private file.
 */
public final class CredentialStore {
    /** Serialises load-or-register, so concurrent callers register one installation. */
    public static final Object lock = new Object();
    public final SharedPreferences preferences;

    public CredentialStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("ralsatro_secure_installation", 0);
    }

    /** The stored credentials, or null when none are stored or either part is blank. */
    public InstallationCredentials load() {
        String installationId = this.preferences.getString("installation_id", null);
        String token = this.preferences.getString("installation_token", null);
        if (installationId == null || token == null || StringUtils.isBlank(installationId) || StringUtils.isBlank(token)) {
            return null;
        }
        return new InstallationCredentials(installationId, token);
    }

    public InstallationCredentials readInstallation() {
        return load();
    }

    public InstallationCredentials currentCredentials() {
        return load();
    }

    /** commit() writes synchronously; a failed write throws. */
    public void save(InstallationCredentials credentials) {
        if (!this.preferences.edit().putString("installation_id", credentials.installationId)
                .putString("installation_token", credentials.token).commit()) {
            throw new IllegalStateException("Unable to persist installation credentials");
        }
    }

    public void clear() {
        if (!this.preferences.edit().clear().commit()) {
            throw new IllegalStateException("Unable to clear installation credentials");
        }
    }
}
