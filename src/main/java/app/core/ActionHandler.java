/*
 * Adapts a store admission call to a Kotlin one-argument function. invoke casts its argument to a
 * zero-argument function and requires it to be non-null. It then hands it, with the held reducer,
 * to ProtocolCoordinator.tryAdmit and returns that result.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ActionHandler implements Function1 {
    public final int kind;
    public final ProtocolCoordinator store;
    public final PeerSelector reducer;

    public ActionHandler(ProtocolCoordinator store, PeerSelector reducer, int kind) {
        this.kind = kind;
        this.store = store;
        this.reducer = reducer;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Function0 action = (Function0) obj;
        // Every kind value takes this same path, including values other than 0 and 1, so kind does
        // not change the result here.
        switch (i) {
            case 0:
                MediaUtil.checkParameterNotNull(action, "action");
                return this.store.tryAdmit(this.reducer, action);
            case 1:
                MediaUtil.checkParameterNotNull(action, "action");
                return this.store.tryAdmit(this.reducer, action);
            default:
                MediaUtil.checkParameterNotNull(action, "action");
                return this.store.tryAdmit(this.reducer, action);
        }
    }
}
