package app.core;

import java.util.UUID;
import kotlin.jvm.functions.Function1;

/**
 * Takes the audio parameters of a SETUP. They are kept for a mirror approval still to come; when
 * audio is already admitted the playback is configured at once, otherwise an AirPlay audio
 * session is opened through AcceptTask and admission. Returns the Admission.
 */
public final class SessionRelay implements Function1 {
    public final Object lock;
    public final ActionHandler actionHandler;
    public final RaopPlayback raopPlayback;
    public final RegexPattern announce;
    public final DialogFlag audioActive;
    public volatile String sessionId;

    public SessionRelay(Object lock, ActionHandler actionHandler, RaopPlayback raopPlayback, RegexPattern announce, DialogFlag audioActive) {
        this.lock = lock;
        this.actionHandler = actionHandler;
        this.raopPlayback = raopPlayback;
        this.announce = announce;
        this.audioActive = audioActive;
    }

    @Override
    public final Object invoke(Object params) {
        AnnounceParams announceParams = (AnnounceParams) params;
        boolean active;
        synchronized (this.lock) {
            this.announce.pattern = announceParams;
            active = this.audioActive.value;
        }
        if (active) {
            this.raopPlayback.configure(announceParams);
            return Admission.ACCEPTED;
        }
        String id = "airplay-audio-" + UUID.randomUUID();
        AdmissionLaunch status = new AdmissionLaunch();
        SessionInfo session = new SessionInfo(id, CastProtocol.AIRPLAY, MediaType.AUDIO);
        boolean ran = (Boolean) this.actionHandler.invoke(new AcceptTask(session, this.actionHandler.store, status, this.raopPlayback, announceParams));
        if (!ran || status.status == null) {
            return Admission.DENIED;
        }
        if (status.status == Admission.ACCEPTED) {
            synchronized (this.lock) {
                this.audioActive.value = true;
            }
            this.sessionId = id;
        }
        return status.status;
    }
}
