/*
 * Takes the result bundle that carries a media session's extra binder and stores it, along with a
 * session2 token read from the same bundle, in the controller's token. The controller is held
 * weakly, so a result that arrives after it was collected is dropped. The update runs under the
 * controller's lock and ends with onTokenUpdated.
 */
package app.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public final class MediaSessionResultReceiver extends ResultReceiver {
    public final WeakReference activityRef;

    public MediaSessionResultReceiver(SessionControllerImpl controller) {
        // With a null handler, onReceiveResult runs on an arbitrary thread, which is why the
        // controller's lock is taken.
        super(null);
        this.activityRef = new WeakReference(controller);
    }

    @Override // android.os.ResultReceiver
    public final void onReceiveResult(int resultCode, Bundle bundle) {
        SessionControllerImpl controller = (SessionControllerImpl) this.activityRef.get();
        // A missing controller or a null bundle ends the call without touching the token.
        if (controller == null || bundle == null) {
            return;
        }
        synchronized (controller.lock) {
            SessionToken token = controller.token;
            RemoteMediaSession session = null;
            IBinder binder = bundle.getBinder("android.support.v4.media.session.EXTRA_BINDER");
            int marker = MediaSessionStub.initMarker;
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("android.support.v4.media.session.IMediaSession");
                // A local interface of the expected type is used directly. Otherwise the raw
                // binder is kept in a new RemoteMediaSessionProxy.
                if (queryLocalInterface == null || !(queryLocalInterface instanceof RemoteMediaSession)) {
                    RemoteMediaSessionProxy proxy = new RemoteMediaSessionProxy();
                    proxy.remote = binder;
                    session = proxy;
                } else {
                    session = (RemoteMediaSession) queryLocalInterface;
                }
            }
            // When the bundle has no binder, setExtraBinder receives null.
            token.setExtraBinder(session);
            controller.token.setSession2Token(Ranges.readSession2Token(bundle));
            controller.onTokenUpdated();
        }
    }
}
