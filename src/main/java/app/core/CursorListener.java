package app.core;

import kotlin.jvm.functions.Function0;

/**
 * A method reference: kind 3 is CursorView.update, given each cursor state; kind 2 is
 * PeerSelector.runIfOpen, given the task that opens an approved Windows stream.
 */
public final class CursorListener extends BaseTask implements ReceiverListener {
    public final int kind;

    public CursorListener(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    public final void onCursorState(CursorState state) {
        ((CursorView) this.receiver).update(state);
    }

    /** Runs task only while the receiver accepts sessions; true when it ran. */
    public final boolean dispatch(Function0 task) {
        return ((PeerSelector) this.receiver).runIfOpen(task);
    }
}
