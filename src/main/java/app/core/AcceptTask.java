package app.core;

import kotlin.jvm.functions.Function0;

/**
 * Opens the audio session, gives the {@link PlaybackAdmission} registry the chance to claim the speaker,
 * and records the outcome (ACCEPTED / BUSY) in the status holder.
 */
public final class AcceptTask implements Function0 {

    /**
     * Output slot that invoke() fills with ACCEPTED or BUSY.
     */
    public final AdmissionLaunch status;

    public AcceptTask(SessionInfo launch, ProtocolCoordinator config, AdmissionLaunch status, RaopPlayback rtpReceiver, AnnounceParams announceInfo) {
        this.launch = launch;
        this.config = config;
        this.status = status;
        this.rtpReceiver = rtpReceiver;
        this.announceInfo = announceInfo;
    }

    @Override
    public final Object invoke() {
        // The session is opened before admission is tried, so tryAdmit receives a live handle
        // whichever outcome it returns.
        SessionHandle handle = SessionRegistry.INSTANCE.open(this.launch, new IndexedAction(7, rtpReceiver));
        boolean admitted = PlaybackAdmission.INSTANCE.tryAdmit(this.config.receiverService, this.launch, handle, false);
        // The receiver is configured only once admitted; a BUSY result leaves it untouched.
        if (admitted) {
            status.status = Admission.ACCEPTED;
            this.rtpReceiver.configure(this.announceInfo);
        } else {
            status.status = Admission.BUSY;
        }
        return VoidResult.INSTANCE;
    }

    public final SessionInfo launch;
    public final ProtocolCoordinator config;
    public final RaopPlayback rtpReceiver;
    public final AnnounceParams announceInfo;
}
