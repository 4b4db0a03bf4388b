/*
 * Adapts BouncyCastle JSSE sockets to the AlpnProvider interface. It reads the negotiated
 * application protocol back from a BCSSLSocket. When the socket check passes, it writes the
 * offered protocol names into the socket's parameters. Each socket method casts to BCSSLSocket, so
 * a plain SSLSocket fails with ClassCastException.
 */
package app.core;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.jsse.BCSSLParameters;
import org.bouncycastle.jsse.BCSSLSocket;

public final class BcAlpnHandler implements AlpnProvider {
    public static final BcAlpnHandlerFactory defaultSelector = new BcAlpnHandlerFactory();

    @Override
    public final boolean isAlpnSupported(SSLSocket sSLSocket) {
        // Returns false for every socket, so configureProtocols stops after its null check.
        return false;
    }

    @Override
    public final String getSelectedProtocol(SSLSocket sSLSocket) {
        String applicationProtocol = ((BCSSLSocket) sSLSocket).getApplicationProtocol();
        // Null and the empty string both mean no protocol was agreed, and callers get null for
        // either.
        if (applicationProtocol == null || MediaUtil.objectsEqual(applicationProtocol, "")) {
            return null;
        }
        return applicationProtocol;
    }

    @Override
    public final boolean isSupported() {
        return FeatureFlags.supported;
    }

    @Override
    public final void configureProtocols(SSLSocket sSLSocket, String str, List list) {
        // Runs before the support test, so a null list fails even when nothing would be set.
        MediaUtil.checkParameterNotNull(list, "protocols");
        if (isAlpnSupported(sSLSocket)) {
            BCSSLSocket bCSSLSocket = (BCSSLSocket) sSLSocket;
            BCSSLParameters bCSSLParameters = bCSSLSocket.getParameters();
            Platforms platforms = Platforms.INSTANCE;
            // The names are turned into a String array for the parameters object, and the change
            // takes effect only once setParameters writes it back.
            bCSSLParameters.setApplicationProtocols((String[]) DeviceNames.alpnProtocolNames(list).toArray(new String[0]));
            bCSSLSocket.setParameters(bCSSLParameters);
        }
    }
}
