package app.core;

import kotlin.jvm.functions.Function0;

/**
 * Whether a server may take a new connection: both the receiver's gate and the server's own gate
 * must be open. Kind 0 serves the Cast TLS server, kind 1 the DLNA server.
 */
public final class AdmissionPolicy implements Function0<Boolean> {
    public final ProtocolCoordinator coordinator;
    public final PeerSelector gate;
    public final int kind;

    public AdmissionPolicy(ProtocolCoordinator coordinator, PeerSelector gate, int kind) {
        this.coordinator = coordinator;
        this.gate = gate;
        this.kind = kind;
    }

    @Override
    public final Boolean invoke() {
        return coordinator.allowsDevice(gate);
    }

    public final Object evaluate() {
        return invoke();
    }
}
