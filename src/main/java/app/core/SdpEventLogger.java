/*
 * Adapts a one-argument Kotlin callback into a session restart. invoke takes the failure reason
 * string and slugs it with ReceiverSession.toSlug. It adds the remote-sdp-, create-answer- or
 * local-sdp- prefix picked by mode and passes the result to restartOnFailure. Any mode other than
 * 0 or 1 uses the local-sdp- prefix, and invoke always returns Unit.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Passes the failure reason of an SDP negotiation step to the session, prefixed with the step
 * selected by {@code mode}.
 */
public final class SdpEventLogger implements Function1 {
    /**
     * Fixed at construction; selects which prefix every later invoke uses.
     */
    public final int mode;
    public final ReceiverSession observer;

    public SdpEventLogger(ReceiverSession observer, int mode) {
        this.mode = mode;
        this.observer = observer;
    }

    @Override
    public Object invoke(Object raw) {
        switch (mode) {
            case 0: {
                // A non-String argument fails at the cast with ClassCastException before this
                // check runs.
                MediaUtil.checkParameterNotNull((String) raw, "reason");
                this.observer.restartOnFailure("remote-sdp-".concat(ReceiverSession.toSlug((String) raw)));
                return Unit.INSTANCE;
            }
            case 1: {
                MediaUtil.checkParameterNotNull((String) raw, "reason");
                this.observer.restartOnFailure("create-answer-".concat(ReceiverSession.toSlug((String) raw)));
                return Unit.INSTANCE;
            }
            default: {
                MediaUtil.checkParameterNotNull((String) raw, "reason");
                this.observer.restartOnFailure("local-sdp-".concat(ReceiverSession.toSlug((String) raw)));
                return Unit.INSTANCE;
            }
        }
    }
}
