/*
 * Opens the manifest URL, adds the authentication headers the checker builds from the credentials
 * passed to invoke, and streams a 2xx response body into the target file through
 * MediaUtil.writeVerifiedApk, returning that file. Exceptions leave invoke unchanged, and once
 * opened the connection is disconnected on every exit.
 */
package app.core;

import com.ralsatro.receiver.update.UpdateActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import kotlin.jvm.functions.Function1;

/**
 * Downloads the APK a verified manifest names, with the installation's credentials, and keeps it
 * only when its size and SHA-256 are the manifest's.
 */
public final class DownloadTask implements Function1 {
    public final SignedUpdateChecker checker;
    public final UpdateActivity activity;
    public final UpdateInfo manifest;
    public final File target;
    public final int kind;

    public DownloadTask(SignedUpdateChecker checker, UpdateActivity activity, UpdateInfo manifest, File target, int kind) {
        this.checker = checker;
        this.activity = activity;
        this.manifest = manifest;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object credentials) {
        try {
            HttpURLConnection connection = (HttpURLConnection) this.manifest.url.toURL().openConnection();
            try {
                // With redirects off, a 3xx answer such as 302 is not followed and fails the
                // status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CommerceHttpTransport.TIMEOUT_MS);
                connection.setReadTimeout(CommerceHttpTransport.TIMEOUT_MS);
                // The credentials argument must be an InstallationCredentials, or the cast throws
                // ClassCastException, which is rethrown as-is.
                Map headers = this.checker.authHeaders((InstallationCredentials) credentials, this.manifest.url);
                Iterator it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry header = (Map.Entry) it.next();
                    connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
                }
                int statusCode = connection.getResponseCode();
                // Only 200 through 299 pass; 404 or 301 throws UpdateHttpException carrying that
                // code.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new UpdateHttpException(statusCode);
                }
                try (InputStream in = connection.getInputStream()) {
                    MediaUtil.writeVerifiedApk(in, this.target, this.manifest.size, this.manifest.sha256);
                    return this.target;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Rethrows without wrapping, so callers see the original exception, including
            // UpdateHttpException.
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast lets a checked exception leave invoke, whose signature declares none; the
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
