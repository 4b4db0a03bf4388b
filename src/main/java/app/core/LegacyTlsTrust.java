/*
 * Immutable pair of an SSL socket factory and a certificate trust manager with value semantics.
 * Two instances are equal when both components are equal. hashCode is 31 times the factory hash
 * plus the manager hash, which keeps it consistent with equals.
 */
package app.core;

import javax.net.ssl.SSLSocketFactory;

public final class LegacyTlsTrust {
    public final SSLSocketFactory socketFactory;
    public final CertTrustManager trustManager;

    public LegacyTlsTrust(SSLSocketFactory socketFactory, CertTrustManager trustManager) {
        this.socketFactory = socketFactory;
        this.trustManager = trustManager;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyTlsTrust)) {
            return false;
        }
        LegacyTlsTrust that = (LegacyTlsTrust) other;
        if (!socketFactory.equals(that.socketFactory)) {
            return false;
        }
        return trustManager.equals(that.trustManager);
    }

    @Override
    public final int hashCode() {
        return (socketFactory.hashCode() * 31) + trustManager.hashCode();
    }

    @Override
    public final String toString() {
        return "LegacyTlsTrust(socketFactory=" + socketFactory + ", trustManager=" + trustManager + ")";
    }
}
