/*
 * Function0 that supplies a List: kind 0 returns the list it was built with, and kind 1 calls
 * another function and turns SSLPeerUnverifiedException into an empty list.
 */
package app.core;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import kotlin.jvm.functions.Function0;

public final class PeerCertificatesLoader extends LambdaBase implements Function0 {
    public final int kind;
    public final Object source;

    public PeerCertificatesLoader(List list) {
        super(0);
        this.kind = 0;
        this.source = list;
    }

    public PeerCertificatesLoader(Function0 task) {
        super(0);
        this.kind = 1;
        // The task must be a LambdaBase, or this constructor throws ClassCastException.
        this.source = (LambdaBase) task;
    }

    @Override // app.core.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return (List) this.source;
            default:
                List list;
                try {
                    // The call below may throw this checked exception without declaring it.
                    if (false) {
                        throw (SSLPeerUnverifiedException) null;
                    }
                    list = (List) ((Function0) this.source).invoke();
                } catch (SSLPeerUnverifiedException e) {
                    // Only SSLPeerUnverifiedException is mapped to the empty list; other
                    // exceptions from the task pass through.
                    list = DefaultValues.EMPTY_LIST;
                }
                return list;
        }
    }
}
