/*
 * Serves as a one-argument predicate whose test depends on mode. Modes 0 and 2 and the default
 * compare a socket's remote host address string with expected. Modes 1 and 3 check whether any
 * MIME type supported by a MediaCodecInfo matches expected through StringMatcher. Passing the
 * wrong argument type for a mode fails with a ClassCastException at the cast.
 */
package app.core;

import android.media.MediaCodecInfo;

import java.net.InetAddress;
import java.net.Socket;
import kotlin.jvm.functions.Function1;

public final class PredicateFilter implements Function1 {
    public final String expected;
    public final int mode;

    public PredicateFilter(String expected, int mode) {
        this.mode = mode;
        this.expected = expected;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                Socket socket0 = (Socket) obj;
                Intrinsics.checkParameterNotNull(socket0, "socket");
                InetAddress inetAddress0 = socket0.getInetAddress();
                // A socket with no remote address contributes null to the comparison.
                return Intrinsics.objectsEqual(inetAddress0 != null ? inetAddress0.getHostAddress() : null, this.expected);
            case 1:
                String[] supportedTypes = ((MediaCodecInfo) obj).getSupportedTypes();
                Intrinsics.checkNotNullNamed(supportedTypes, "getSupportedTypes(...)");
                boolean hasType = false;
                // Stops at the first match. A codec with no supported types gives false.
                for (String type : supportedTypes) {
                    if (StringMatcher.matches(type, this.expected)) {
                        hasType = true;
                        break;
                    }
                }
                return hasType;
            case 2:
                Socket socket = (Socket) obj;
                Intrinsics.checkParameterNotNull(socket, "socket");
                InetAddress inetAddress = socket.getInetAddress();
                return Intrinsics.objectsEqual(inetAddress != null ? inetAddress.getHostAddress() : null, this.expected);
            case 3:
                String[] supportedTypes3 = ((MediaCodecInfo) obj).getSupportedTypes();
                Intrinsics.checkNotNullNamed(supportedTypes3, "getSupportedTypes(...)");
                boolean hasType3 = false;
                // Same search as mode 1: true at the first matching type, and false for an empty
                // array.
                for (String type3 : supportedTypes3) {
                    if (StringMatcher.matches(type3, this.expected)) {
                        hasType3 = true;
                        break;
                    }
                }
                return hasType3;
            default:
                Socket socket2 = (Socket) obj;
                Intrinsics.checkParameterNotNull(socket2, "socket");
                InetAddress inetAddress2 = socket2.getInetAddress();
                return Intrinsics.objectsEqual(inetAddress2 != null ? inetAddress2.getHostAddress() : null, this.expected);
        }
    }
}
