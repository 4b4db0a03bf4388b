/*
 * Configures and reads TLS application-protocol negotiation (ALPN) on Android sockets through the
 * platform SSLSockets and SSLParameters APIs. isSupported gates use on a device check and API
 * level 29 or later. configureProtocols writes the offered list into the socket's parameters, and
 * getSelectedProtocol reads back the protocol that was negotiated.
 */
package app.core;

import android.net.ssl.SSLSockets;
import android.os.Build;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Android 10+ native ALPN support via SSLSockets.
 */
public final class AndroidAlpnSupport implements AlpnProvider {

    @Override
    public final boolean isAlpnSupported(SSLSocket sslSocket) {
        return SSLSockets.isSupportedSocket(sslSocket);
    }

    @Override
    public final String getSelectedProtocol(SSLSocket sslSocket) {
        String protocol = sslSocket.getApplicationProtocol();
        // Null and an empty string both mean no protocol was negotiated, and both are reported as
        // null.
        if (protocol == null ? true: protocol.equals("")) {
            return null;
        }
        return protocol;
    }

    @Override
    public final boolean isSupported() {
        PlatformInfo platform = PlatformInfo.INSTANCE;
        return DeviceNames.isSupportedDevice() && Build.VERSION.SDK_INT >= 29;
    }

    @Override
    public final void configureProtocols(SSLSocket sslSocket, String hostname, List protocols) {
        try {
            MediaUtil.checkParameterNotNull(protocols, "protocols");
            try {
                PlatformCompat.enableSessionTickets(sslSocket);
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                PlatformInfo platform = PlatformInfo.INSTANCE;
                // The list goes through DeviceNames.normalizeProtocols before becoming an array;
                // the edited parameters take effect only when set back on the socket in the next
                // step.
                sslParameters.setApplicationProtocols((String[])DeviceNames.normalizeProtocols(protocols).toArray(new String[0]));
                sslSocket.setSSLParameters(sslParameters);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the platform surfaces to callers as an
                // IOException.
                throw new IOException("Android internal error", e);
            }
        } catch (Throwable thrown) {
            // Any throwable, including that checked IOException, is rethrown unchanged even though
            // the method declares no exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
