/*
 * Adapts mirror-session teardown to a one-argument Kotlin function. The constructor captures every
 * object the teardown needs, and each call passes them on with the session id it is given.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Ends a mirror session by id through ProtocolCoordinator.tearDownSession. Kind 0 stops a running
 * session; kind 1 tears down only a session whose transport is still staged.
 */
public final class HandlerTask implements Function1 {
    public final MirrorApprovalManager approvalManager;
    public final Object lock;
    public final MirrorStream mirrorStream;
    public final RaopPlayback raopPlayback;
    public final DialogFlag audioActive;
    public final RegexPattern announce;
    public final int kind;

    public HandlerTask(MirrorApprovalManager approvalManager, Object lock, MirrorStream mirrorStream, RaopPlayback raopPlayback, DialogFlag audioActive, RegexPattern announce, int kind) {
        this.approvalManager = approvalManager;
        this.lock = lock;
        this.mirrorStream = mirrorStream;
        this.raopPlayback = raopPlayback;
        this.audioActive = audioActive;
        this.announce = announce;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object sessionId) {
        // The session id arrives as Object and is cast to String, so any other type throws. Only
        // kind 1 sets the staged-only flag; any other kind, not just 0, stops a running session.
        ProtocolCoordinator.tearDownSession(this.approvalManager, this.lock, this.mirrorStream, this.raopPlayback, this.audioActive, this.announce, (String) sessionId, this.kind == 1);
        // Function1 must return a value, so Unit stands in for none.
        return Unit.INSTANCE;
    }
}
