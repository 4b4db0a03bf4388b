package app.core;

import java.util.Map;

/** The _airplay._tcp record (its status flags are under "flags"). */
public final class AirPlayDeviceInfo extends ServiceRecord {
    public AirPlayDeviceInfo(int port, String serviceName, Map<String, String> attributes) {
        super(port, serviceName, attributes);
    }

    @Override
    protected ServiceRecord withAttributes(Map<String, String> attributes) {
        return new AirPlayDeviceInfo(port, serviceName, attributes);
    }
}
