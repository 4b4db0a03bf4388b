/*
 * Abstracts ALPN on TLS sockets: offer protocols for a host, then read back the one chosen.
 */
package app.core;

import java.util.List;

import javax.net.ssl.SSLSocket;

public interface AlpnProvider {
    String getSelectedProtocol(SSLSocket socket);

    boolean isAlpnSupported(SSLSocket socket);

    boolean isSupported();

    void configureProtocols(SSLSocket socket, String host, List protocols);
}
