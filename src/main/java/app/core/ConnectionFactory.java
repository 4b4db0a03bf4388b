package app.core;

import kotlin.jvm.functions.Function0;

/**
 * Kinds 0, 1 and 2 tell whether the RAOP, AirPlay control or mirror servers may take a new
 * connection (the receiver's gate and the protocol's gate are both open). Kind 3 gives the
 * current CastingSource of an AirPlay sender.
 */
public final class ConnectionFactory implements Function0 {
    public final Object owner;
    public final Object target;
    public final int kind;

    public ConnectionFactory(ProtocolCoordinator coordinator, PeerSelector gate, int kind) {
        this.owner = coordinator;
        this.target = gate;
        this.kind = kind;
    }

    public ConnectionFactory(SenderIdentity identity, String address) {
        this.owner = identity;
        this.target = address;
        this.kind = 3;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 3:
                return ((SenderIdentity) owner).castingSource(CastProtocol.AIRPLAY, (String) target);
            default:
                return Boolean.valueOf(((ProtocolCoordinator) owner).allowsDevice((PeerSelector) target));
        }
    }
}
