package app.core;

/**
 * What an AirPlay sender says about itself on its control connection (device name and id headers)
 * and, once pair-verify has passed, its verified key; together they make its CastingSource.
 */
public final class SenderIdentity {
    public final PairingSession pairingSession;
    public volatile String deviceName;
    public volatile String reportedIdentity;

    public SenderIdentity(PairingSession pairingSession) {
        this.pairingSession = pairingSession;
    }

    /** Keeps the latest name and id headers the sender sent. */
    public final void recordRequest(RtspRequest request) {
        String name = request.getHeader("x-apple-client-name");
        if (name == null) {
            name = request.getHeader("x-apple-device-name");
        }
        if (name != null && !name.trim().isEmpty()) {
            this.deviceName = name.trim();
        }
        String id = request.getHeader("x-apple-device-id");
        if (id == null) {
            id = request.getHeader("dacp-id");
        }
        if (id != null && !id.trim().isEmpty()) {
            this.reportedIdentity = id.trim();
        }
    }

    /** The name to show for the sender in an approval prompt: its device name, else its address. */
    public final String displayName(CastProtocol protocol, String address) {
        String name = castingSource(protocol, address).sanitizedDeviceName;
        return name.isEmpty() ? address : name;
    }

    public final CastingSource castingSource(CastProtocol protocol, String address) {
        PairingSession session = this.pairingSession;
        return new CastingSource(protocol, address, session == null ? null : session.sessionKey, deviceName, reportedIdentity);
    }
}
