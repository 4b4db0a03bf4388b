/*
 * Function0 that stores four arguments and, on invoke, casts them according to mode. Modes 0 and 1
 * wrap them in a SessionTask for an ActionHandler, and any mode above 3 does the same for a
 * CursorListener. Mode 2 clears a pattern under a lock and flushes playback when a flag is set.
 * Mode 3 activates a pending AirPlay mirror approval and then either approves it or cancels and
 * finishes the session. Every mode returns Unit.INSTANCE.
 */
package app.core;

import com.ralsatro.receiver.service.ReceiverService;

import java.io.Serializable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Task that runs one of several actions on its stored arguments, selected by {@link #mode}.
 */
public final class ProtocolTask implements Function0 {
    public final int mode;
    public final Object arg1;
    public final Object arg2;
    public final Serializable arg3;
    public final Object arg4;

    /**
     * The slots must hold the types the chosen mode casts to, otherwise invoke throws
     * ClassCastException; mode comes last.
     */
    public ProtocolTask(Object first, Object second, Serializable serializable, Object obj, int i) {
        this.mode = i;
        this.arg1 = first;
        this.arg2 = second;
        this.arg3 = serializable;
        this.arg4 = obj;
    }

    /**
     * Always mode 3. The argument slots are filled to match the casts in case 3 of invoke().
     */
    public ProtocolTask(String str, MirrorApprovalManager mirrorApprovalManager, ProtocolCoordinator protocolCoordinator, MirrorStream mirrorStream) {
        this.mode = 3;
        this.arg3 = str;
        this.arg1 = mirrorApprovalManager;
        this.arg2 = protocolCoordinator;
        this.arg4 = mirrorStream;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0: {
                String requestKey = (String) arg3;
                ReceiverService service = (ReceiverService) arg1;
                CastWebParams params = (CastWebParams) arg2;
                // Kind 0 carries the CastWebParams; case 1 below uses kind 1 with raw bytes.
                SessionTask task = new SessionTask(requestKey, service, params, 0);
                ((ActionHandler)arg4).invoke(task);
                break;
            }
            case 1: {
                String key = (String) arg3;
                ReceiverService svc = (ReceiverService) arg1;
                byte[] data = (byte[]) arg2;
                SessionTask cmd = new SessionTask(key, svc, data, 1);
                ((ActionHandler)arg4).invoke(cmd);
                break;
            }
            case 2: {
                Object mode = arg1;
                RaopPlayback manager = (RaopPlayback) arg2;
                RegexPattern strategy = (RegexPattern) arg3;
                DialogFlag flag = (DialogFlag) arg4;
                boolean needsReset;
                // Clearing the pattern and reading the flag happen together under the
                // caller-supplied lock, while the flush runs after the lock is released.
                synchronized (mode) {
                    strategy.pattern = null;
                    needsReset = flag.value;
                }
                if (needsReset) {
                    manager.flush();
                }
                break;
            }
            case 3: {
                final String requestKey = (String) arg3;
                final MirrorApprovalManager approvalManager = (MirrorApprovalManager) arg1;
                final ProtocolCoordinator protocolRouter = (ProtocolCoordinator) arg2;
                final MirrorStream stream = (MirrorStream) arg4;

                StagedTransport activationTarget = null;
                // Under the manager's lock, only a PENDING approval whose key matches is moved to
                // ACTIVATING and activated, so a repeat invoke for the same key finds it no longer
                // pending and does nothing.
                synchronized (approvalManager) {
                    // A null request key throws here before the queue is read.
                    MediaUtil.checkParameterNotNull(requestKey, "requestKey");
                    StagedApproval queue = approvalManager.pendingApproval;
                    StagedApproval itemMatchingRequestKey = null;
                    
                    if (queue != null) {
                        if (queue.state == ApprovalState2.PENDING && MediaUtil.objectsEqual(queue.item.requestKey, requestKey)) {
                            itemMatchingRequestKey = queue;
                        }
                        
                        if (itemMatchingRequestKey != null) {
                            queue.state = ApprovalState2.ACTIVATING;
                            activationTarget = queue.item.activate();
                        }
                    }
                }
                
                // Nothing happens when no pending approval matched.
                if (activationTarget != null) {
                    SessionInfo session = new SessionInfo(
                            activationTarget.descriptor.id,
                            CastProtocol.AIRPLAY,
                            MediaType.SCREEN_MIRROR
                    );
                    boolean canPlay = PlaybackAdmission.INSTANCE.checkAdmission(
                            protocolRouter.receiverService,
                            session,
                            SessionRegistry.instance.currentSession(),
                            false
                    );
                    
                    if (canPlay) {
                        // Holds the Boolean result, or a Failure wrapping the thrown error
                        Object activationSucceeded;
                        try {
                            // A null result fails at getClass(), and any throwable, including a
                            // failed cast, becomes a Failure instead of escaping invoke.
                            activationSucceeded = (Boolean) activationTarget.completion.invoke(Boolean.TRUE);
                            activationSucceeded.getClass();
                        } catch (Throwable e) {
                            activationSucceeded = new Failure(e);
                        }
                        
                        Throwable error = LambdaBase.asThrowable(activationSucceeded);
                        if (error != null) {
                            AppLogger.warnWithCause("ProtocolCoordinator", "Unable to activate approved AirPlay mirror", error);
                        }
                        
                        // A Failure counts as false, and the && skips approveRequest unless
                        // activation returned true.
                        boolean shouldStartActive = ((Boolean) (!(activationSucceeded instanceof Failure) ? activationSucceeded : Boolean.FALSE)) && 
                                approvalManager.approveRequest(requestKey, activationTarget.descriptor.source);
                                
                        if (shouldStartActive) {
                            AppLogger.info("ProtocolCoordinator", "Approved AirPlay mirror media transport");
                        } else {
                            // Cancels by key and finishes the session with the cancelled
                            // transport, or with the activation target when cancel returns none.
                            StagedTransport cancelledTransport = approvalManager.cancelByRequest(requestKey);
                            ProtocolCoordinator.finishSession(stream, cancelledTransport != null ? cancelledTransport : activationTarget, true);
                        }
                    } else {
                        // Admission refused: the same cancel-and-finish path is taken without
                        // invoking the completion.
                        StagedTransport cancelledTransport = approvalManager.cancelByRequest(requestKey);
                        ProtocolCoordinator.finishSession(stream, cancelledTransport != null ? cancelledTransport : activationTarget, true);
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                String requestKey = (String) arg3;
                ReceiverService service = (ReceiverService) arg1;
                StreamConfig payload = (StreamConfig) arg2;
                // Kind 6 is used for every mode above 3.
                SessionTask task = new SessionTask(requestKey, service, payload, 6);
                ((CursorListener) arg4).dispatch(task);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
