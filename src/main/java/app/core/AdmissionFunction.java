/*
 * Wraps a call to ProtocolCoordinator.acceptRequest as a one-argument function. invoke casts its
 * argument to a String remote address, checks it against null, and passes it to that call with the
 * three gates captured at construction. The super call records arity 1 and a name and signature
 * string for the function it refers to.
 */
package app.core;

import kotlin.jvm.functions.Function1;

/**
 * appleClientAdmission 함수 참조.
 */
public final class AdmissionFunction extends BaseTask implements Function1 {

    public final int variant;
    public final MirrorApprovalManager mirrorGate;
    public final ProtocolCoordinator coordinator;
    public final PeerSelector admissionGate;

    public AdmissionFunction(MirrorApprovalManager mirrorGate, ProtocolCoordinator coordinator, PeerSelector admissionGate, int variant) {
        super(1, ArrayUtils.class, "appleClientAdmission", "startAirPlayMedia$lambda$56$appleClientAdmission(Lcom/ralsatro/receiver/function/airplay/AirPlayMirrorAdmissionGate;Lcom/ralsatro/receiver/service/ReceiverProtocolCoordinator;Lcom/ralsatro/receiver/service/ReceiverAdmissionGate;Ljava/lang/String;)Lcom/ralsatro/receiver/function/airplay/AirPlaySessionAdmission;", 0);
        this.variant = variant;
        this.mirrorGate = mirrorGate;
        this.coordinator = coordinator;
        this.admissionGate = admissionGate;
    }

    @Override
    public Object invoke(Object p0) {
        // Both branches make the same call, so variant never changes the result.
        switch (variant) {
            case 0: {
                String remoteAddress = (String) p0;
                // The address is checked against null before acceptRequest sees it.
                MediaUtil.checkParameterNotNull(remoteAddress, "p0");
                return ProtocolCoordinator.acceptRequest(mirrorGate, coordinator, admissionGate, remoteAddress);
            }
            default: {
                String remoteAddress = (String) p0;
                MediaUtil.checkParameterNotNull(remoteAddress, "p0");
                return ProtocolCoordinator.acceptRequest(mirrorGate, coordinator, admissionGate, remoteAddress);
            }
        }
    }
}
