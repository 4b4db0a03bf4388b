/*
 * Checks a server certificate chain for a host through Android's X509TrustManagerExtensions and
 * returns the chain that check gives back. A failed check surfaces as an
 * SSLPeerUnverifiedException. Two instances are equal when they wrap the same trust manager
 * object, and hashCode matches by using its identity hash.
 */
package app.core;

import android.net.http.X509TrustManagerExtensions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerCertChainCleaner extends CertChainCleaner {
    public final X509TrustManagerExtensions extensions;
    public final X509TrustManager trustManager;

    public TrustManagerCertChainCleaner(X509TrustManager trustManager, X509TrustManagerExtensions extensions) {
        this.trustManager = trustManager;
        this.extensions = extensions;
    }

    @Override
    public final boolean equals(Object other) {
        Object object = other;
        // Compares trust managers by reference, not with equals, in line with identityHashCode
        // below.
        return object instanceof TrustManagerCertChainCleaner && ((TrustManagerCertChainCleaner) object).trustManager == this.trustManager;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this.trustManager);
    }

    @Override
    public final List clean(List certificates, String host) {
        // The list is copied into an array because checkServerTrusted takes an array, and the
        // check passes "RSA" as the auth type.
        X509Certificate[] chain = (X509Certificate[]) certificates.toArray(new X509Certificate[0]);
        try {
            List<X509Certificate> trusted = this.extensions.checkServerTrusted(chain, "RSA", host);
            return trusted;
        } catch (CertificateException e) {
            // The CertificateException becomes the cause of an SSLPeerUnverifiedException carrying
            // the same message, which is thrown without a throws clause.
            SSLPeerUnverifiedException e2 = new SSLPeerUnverifiedException(e.getMessage());
            e2.initCause(e);
            throw sneakyThrow(e2);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // With T erased, the cast does nothing at runtime, so the exception is thrown exactly as
        // passed.
        throw (T) thrown;
    }
}
