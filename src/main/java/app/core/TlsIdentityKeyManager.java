/*
 * Supplies a single fixed TLS identity for the server side of a handshake. Its alias is offered
 * only when the requested key type starts with EC, and client alias selection always gets null.
 * The key and chain are handed out only for a matching alias.
 */
package app.core;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.X509KeyManager;

public final class TlsIdentityKeyManager implements X509KeyManager {

    public final String alias;
    public final PrivateKey privateKey;
    public final X509Certificate[] certificateChain;

    public TlsIdentityKeyManager(
        String alias,
        PrivateKey privateKey,
        X509Certificate[] certificateChain
    ) {
        this.alias = alias;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    @Override
    public String chooseClientAlias(
        String[] keyTypes, Principal[] issuers, Socket socket
    ) {
        return null;
    }

    @Override
    public String chooseServerAlias(
        String keyType, Principal[] issuers, Socket socket
    ) {
        // Upper-casing with Locale.ROOT makes ec and EC match the same way under any default
        // locale; a type such as RSA is declined, and each decision is logged.
        boolean supported =
            keyType != null &&
                keyType.toUpperCase(Locale.ROOT).startsWith("EC");
        AppLogger.info(
            "CastTlsIdentity",
            "TLS server key type=" + (keyType != null ? keyType : "")
                + ", accepted=" + supported
        );
        return supported ? alias : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        boolean supported =
            keyType != null &&
                keyType.toUpperCase(Locale.ROOT).startsWith("EC");
        return supported ? new String[]{alias} : null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Hands out a copy of the array so callers cannot reorder or replace the stored chain; the
        // certificate objects themselves are shared.
        return MediaUtil.objectsEqual(alias, this.alias)
            ? Arrays.copyOf(certificateChain, certificateChain.length)
            : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return MediaUtil.objectsEqual(alias, this.alias) ? privateKey : null;
    }
}
