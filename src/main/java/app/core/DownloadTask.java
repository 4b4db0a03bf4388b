package app.core;

import com.ralsatro.receiver.update.UpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;

/**
 * Downloads the APK a verified manifest names, with the installation's credentials, and keeps it
 * only when its size and SHA-256 are the manifest's.
 */
public final class DownloadTask implements Transform {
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
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CommerceHttpTransport.TIMEOUT_MS);
                connection.setReadTimeout(CommerceHttpTransport.TIMEOUT_MS);
                Map headers = this.checker.authHeaders((InstallationCredentials) credentials, this.manifest.url);
                Iterator it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry header = (Map.Entry) it.next();
                    connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
                }
                int statusCode = connection.getResponseCode();
                if (statusCode < 200 || statusCode >= 300) {
                    throw new UpdateHttpException(statusCode);
                }
                try (InputStream in = connection.getInputStream()) {
                    return writeVerifiedApk(in, this.target, this.manifest.size, this.manifest.sha256);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the stream to a temporary file beside target, stopping once it passes expectedSize,
     * and moves it to target only when its length is expectedSize and its lowercase hex SHA-256 is
     * expectedSha256. Anything else deletes the temporary file and throws.
     */
    public static File writeVerifiedApk(InputStream in, File target, long expectedSize, String expectedSha256) throws IOException {
        if (expectedSize <= 0L) {
            throw new IllegalArgumentException("Invalid update APK size");
        }
        File partial = new File(target.getParentFile(), target.getName() + ".part");
        boolean kept = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0L;
            try (OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    written += read;
                    if (written > expectedSize) {
                        throw new IllegalStateException("Update APK is larger than the manifest states");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            if (written != expectedSize) {
                throw new IllegalStateException("Update APK size mismatch");
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            if (!hex.toString().equals(expectedSha256)) {
                throw new IllegalStateException("Update APK digest mismatch");
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace the verified update APK");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to store the verified update APK");
            }
            kept = true;
            return target;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            if (!kept) {
                partial.delete();
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
