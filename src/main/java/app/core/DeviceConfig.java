/*
 * Immutable holder of what the receiver reports about itself; model and sourceVersion are the same
 * for every instance, and the rest come from the constructor.
 */
package app.core;

/** What GET /info reports about the receiver as an AirPlay device. */
public final class DeviceConfig {
    public final String name;
    public final String macAddress;
    public final String uuid;
    public final String publicKey;
    /**
     * refreshRate and maxFps are stored as given, with no range check here.
     */
    public final float refreshRate;
    public final float maxFps;
    public final String model = "AppleTV3,1";
    public final String sourceVersion = "220.68";

    public DeviceConfig(String name, String macAddress, String uuid, String publicKey, float refreshRate, float maxFps) {
        this.name = name;
        this.macAddress = macAddress;
        this.uuid = uuid;
        this.publicKey = publicKey;
        this.refreshRate = refreshRate;
        this.maxFps = maxFps;
    }
}
