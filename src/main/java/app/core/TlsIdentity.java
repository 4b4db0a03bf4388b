/*
 * Value pair of a private key and its X.509 certificate, with equality, hashing and a string form
 * all built from both fields.
 */
package app.core;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public final class TlsIdentity {
    public final PrivateKey privateKey;
    public final X509Certificate certificate;

    public TlsIdentity(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TlsIdentity)) {
            return false;
        }
        TlsIdentity that = (TlsIdentity) other;
        // Both fields are compared through MediaUtil.objectsEqual, and both must match for the
        // identities to be equal.
        if (!MediaUtil.objectsEqual(this.privateKey, that.privateKey)) {
            return false;
        }
        if (!MediaUtil.objectsEqual(this.certificate, that.certificate)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Calls hashCode on both fields directly, so either field being null throws
        // NullPointerException here.
        int hc = this.privateKey.hashCode();
        return (hc * 31) + this.certificate.hashCode();
    }

    @Override
    public String toString() {
        return "CastTlsIdentity(privateKey=" + this.privateKey + ", certificate=" + this.certificate + ')';
    }
}
