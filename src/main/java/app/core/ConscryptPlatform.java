/*
 * Supplies ALPN through Conscrypt: on sockets that Conscrypt owns, it enables session tickets,
 * sets the requested application protocols and reads back the negotiated one. Any other socket is
 * left unchanged and reports no protocol.
 */
package app.core;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptPlatform implements AlpnProvider {
    public static final ConscryptSocketAdapterFactory factory = new ConscryptSocketAdapterFactory();

    @Override
    public final boolean isAlpnSupported(SSLSocket socket) {
        return Conscrypt.isConscrypt(socket);
    }

    @Override
    public final String getSelectedProtocol(SSLSocket socket) {
        if (isAlpnSupported(socket)) {
            return Conscrypt.getApplicationProtocol(socket);
        }
        return null;
    }

    @Override
    public final boolean isSupported() {
        // Support depends on DebugFlags.enabled alone, not on the socket or on Conscrypt being
        // present.
        boolean enabled = DebugFlags.enabled;
        return DebugFlags.enabled;
    }

    @Override
    public final void configureProtocols(SSLSocket socket, String host, List list) {
        MediaUtil.checkParameterNotNull(list, "protocols");
        if (isAlpnSupported(socket)) {
            Conscrypt.setUseSessionTickets(socket, true);
            ProtocolDefaults protocolDefaults = ProtocolDefaults.DEFAULT;
            // The protocol list is turned into strings and passed as an array, in the order given.
            Conscrypt.setApplicationProtocols(socket, (String[]) DeviceNames.toStringList(list).toArray(new String[0]));
        }
    }
}
