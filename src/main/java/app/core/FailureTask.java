/*
 * Reports a session failure to a ReceiverSession when invoked, with the reaction chosen by kind.
 */
package app.core;

import kotlin.jvm.functions.Function0;

public final class FailureTask implements Function0 {
    public final int kind;
    public final ReceiverSession owner;

    public FailureTask(ReceiverSession receiverSession, int kind) {
        this.kind = kind;
        this.owner = receiverSession;
    }

    @Override // app.core.Function0
    public final Object invoke() {
        // kind 0 restarts with "timeout", 1 resets the session instead, 2 restarts with
        // "ice-failed", and any other value restarts with "pc-failed". Every path returns
        // VoidResult.INSTANCE.
        int i = this.kind;
        if (i == 0) {
            this.owner.restartOnFailure("timeout");
            return VoidResult.INSTANCE;
        }
        if (i != 1) {
            if (i != 2) {
                this.owner.restartOnFailure("pc-failed");
            } else {
                this.owner.restartOnFailure("ice-failed");
            }
        } else {
            this.owner.resetSession();
        }
        return VoidResult.INSTANCE;
    }
}
