package app.core

/** A protocol's hold on the receiver's playback, given up when the protocol stops. */
interface Channel {
    fun release()
}
