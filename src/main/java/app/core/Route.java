/*
 * A value object for one connection route: address, proxy and socket address. equals compares all
 * three fields, and hashCode combines the same three, so equal routes hash alike.
 */
package app.core;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress inetSocketAddress) {
        Utilities.checkParameterNotNull(inetSocketAddress, "socketAddress");
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = inetSocketAddress;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Route) {
            Route route = (Route) obj;
            if (Utilities.objectsEqual(route.address, this.address) && Utilities.objectsEqual(route.proxy, this.proxy) && Utilities.objectsEqual(route.socketAddress, this.socketAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Expands to ((527 + address) * 31 + proxy) * 31 + socketAddress, built from the same
        // fields that equals compares.
        return this.socketAddress.hashCode() + ((this.proxy.hashCode() + ((this.address.hashCode() + 527) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Only the socket address appears in the text, so routes that differ only in proxy or
        // address print the same.
        return "Route{" + this.socketAddress + "}";
    }
}
