package app.core;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class PeerCertificatesLoader extends LambdaBase implements Task2 {
    public final int kind;
    public final Object source;

    /**
     * Kind 0 returns this list as given on every call.
     */
    public PeerCertificatesLoader(List list) {
        super(0);
        this.kind = 0;
        this.source = list;
    }

    public PeerCertificatesLoader(Task2 task) {
        super(0);
        this.kind = 1;
        // The task must also be a LambdaBase, or this cast throws.
        this.source = (LambdaBase) task;
    }

    @Override // app.core.Task2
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
                    list = (List) ((Task2) this.source).invoke();
                } catch (SSLPeerUnverifiedException e) {
                    list = DefaultValues.EMPTY_LIST;
                }
                return list;
        }
    }
}
