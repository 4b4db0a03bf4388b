package app.core

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An SdpObserver made of callbacks: onCreate gets the created description, onSet runs when a
 * description was applied, onFailure gets the error text of either. A missing callback is skipped.
 */
class SdpObserverAdapter(
    private val onCreate: Function1<Any?, Any?>?,
    private val onSet: Function0<Any?>?,
    private val onFailure: Function1<Any?, Any?>?,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        onCreate?.invoke(sdp)
    }

    override fun onSetSuccess() {
        onSet?.invoke()
    }

    override fun onCreateFailure(error: String?) {
        onFailure?.invoke(error.orEmpty())
    }

    override fun onSetFailure(error: String?) {
        onFailure?.invoke(error.orEmpty())
    }
}
