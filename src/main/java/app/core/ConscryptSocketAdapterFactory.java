/*
 * Offers a Conscrypt adapter for a TLS socket only when ConscryptCheck reports Conscrypt enabled
 * and Conscrypt recognises the socket as its own; createSocketAdapter then returns a fresh
 * ConscryptAdapter.
 */
package app.core;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptSocketAdapterFactory implements SocketAdapterFactory {
    @Override // app.core.SocketAdapterFactory
    public final boolean isSupported(SSLSocket socket) {
        boolean enabled = DebugFlags.enabled;
        return ConscryptCheck.isEnabled() && Conscrypt.isConscrypt(socket);
    }

    @Override // app.core.SocketAdapterFactory
    public final SslSocketAdapter createSocketAdapter(SSLSocket socket) {
        return new ConscryptAdapter();
    }
}
