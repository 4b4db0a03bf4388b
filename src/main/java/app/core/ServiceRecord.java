/*
 * A DNS-SD record value whose main logic is refreshedConfig: it rewrites the hex status-flag TXT
 * entry from the current SessionRegistry state. It returns a new record through withAttributes,
 * which a subclass can override to keep its own type. equals requires the exact same class, so a
 * subclass record never equals a base record with the same fields.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** One DNS-SD service to advertise: port, service name and TXT attributes in order. */
public class ServiceRecord {
    public final int port;
    public final String serviceName;
    public final Map<String, String> attributes;

    public ServiceRecord(int port, String serviceName, Map<String, String> attributes) {
        this.port = port;
        this.serviceName = serviceName;
        this.attributes = attributes;
    }

    /**
     * The same record with its status flags ("flags" for AirPlay, "sf" for RAOP) telling whether a
     * receiver session is active (bit 0x20000), as GET /info reports them.
     */
    public final ServiceRecord refreshedConfig() {
        // "sf" is chosen whenever "flags" is missing, even if "sf" is missing too; the value is
        // then null and the record is returned unchanged.
        String key = attributes.containsKey("flags") ? "flags" : "sf";
        String value = attributes.get(key);
        if (value == null || !value.startsWith("0x")) {
            return this;
        }
        // For example, "0x44" with a session active becomes 0x20044 and is written as "0x20044";
        // with no session, "0x20044" becomes "0x44". A tail after 0x that is not hex makes
        // parseLong throw NumberFormatException.
        long flags = Long.parseLong(value.substring(2), 16);
        boolean sessionActive = SessionRegistry.INSTANCE.currentSession() != null;
        flags = sessionActive ? flags | 0x20000L : flags & ~0x20000L;
        // The copy keeps this record's map unchanged and keeps the TXT key order.
        LinkedHashMap<String, String> txt = new LinkedHashMap<>(attributes);
        txt.put(key, "0x" + Long.toString(flags, 16).toUpperCase(java.util.Locale.ROOT));
        return withAttributes(txt);
    }

    protected ServiceRecord withAttributes(Map<String, String> attributes) {
        return new ServiceRecord(port, serviceName, attributes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ServiceRecord other = (ServiceRecord) obj;
        return port == other.port && serviceName.equals(other.serviceName) && attributes.equals(other.attributes);
    }

    @Override
    public int hashCode() {
        return (port * 31 + serviceName.hashCode()) * 31 + attributes.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(port=" + port + ", serviceName=" + serviceName + ", attributes=" + attributes + ")";
    }
}
