/*
 * Runs one of several unrelated jobs, chosen by handlerId, and reads server and listener as
 * different types in each case. The jobs are accept loops for the control, TLS and HTTP servers, a
 * datagram timing responder, UI steps on several activities, and a drain of queued subscription
 * events. Each accept loop tracks an accepted socket in its server's client set and hands it to
 * the pool through tryExecute. It releases the socket when no worker takes it, so only sockets a
 * worker owns stay tracked. Case 19 decodes off the main thread and posts a new instance with id
 * 20 to the UI thread.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralsatro.receiver.R
import com.ralsatro.receiver.legal.LegalConsentActivity
import com.ralsatro.receiver.ui.BrowserCastActivity
import com.ralsatro.receiver.ui.CastWebActivity
import com.ralsatro.receiver.ui.ImageDisplayActivity
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

/**
 * Runnable that performs one of several small tasks, selected by [handlerId].
 */
open class AcceptLoop(
    val server: Any?,
    val listener: Any?,
    val handlerId: Int,
) : Runnable {

    /**
     * There is no else branch, so an unknown handlerId does nothing. If server or listener has the
     * wrong type for the chosen case, the cast throws ClassCastException.
     */
    override fun run() {
        when (handlerId) {
            0 -> { // control server accept loop
                val server = this.server as RtspControlServer
                val listener = this.listener as ServerSocket
                val clients = server.stopLock
                // Closing the listener from another thread makes accept throw SocketException.
                // That is logged only while running is still true, and the loop ends once running
                // reads false.
                while (server.running.get()) {
                    try {
                        val socket = listener.accept()
                        // requestHandler is called once per connection, and its Boolean result
                        // decides admission. A rejected socket is closed before it is tracked, so
                        // it never needs a release.
                        if (!(server.requestHandler.invoke() as Boolean)) {
                            socket.close()
                            continue
                        }
                        // The timeout is set before handoff, so a worker's reads give up after
                        // idleTimeoutMs of silence.
                        socket.soTimeout = server.idleTimeoutMs
                        clients.track(socket)
                        val pool = server.clientPool
                        if (pool != null && pool.tryExecute(SocketTask(server, socket, 0))) {
                            continue
                        }
                        // Reached when there is no pool or tryExecute returns false. The socket
                        // gives back the slot that track took.
                        clients.release(socket)
                    } catch (e: SocketException) {
                        if (server.running.get()) {
                            AppLog.warn("AirPlayControlServer", "Control socket closed unexpectedly")
                        }
                    } catch (e: Exception) {
                        AppLog.warn("AirPlayControlServer", "Accept failed: ${e.javaClass.simpleName}")
                    }
                }
            }

            1 -> { // timing server receive loop
                val server = this.server as TimingServer
                val listener = this.listener as DatagramSocket
                // One 256-byte buffer is reused. A new packet is built on each pass because
                // receive shrinks a packet's length to the size of the last datagram.
                val buf = ByteArray(256)
                while (server.running.get()) {
                    try {
                        val packet = DatagramPacket(buf, 256)
                        listener.receive(packet)
                        // Datagrams shorter than 48 bytes get no reply. Each reply is exactly 48
                        // bytes and goes back to the sender's address and port.
                        if (packet.length >= 48) {
                            val nowMs = System.currentTimeMillis()
                            val response = TimingServer.buildTimingResponse(nowMs, packet.offset, packet.data)
                            listener.send(DatagramPacket(response, 48, packet.address, packet.port))
                        }
                    } catch (e: SocketException) {
                        // Any SocketException, such as one from closing the socket, ends the loop
                        // whatever the running flag says. Other throwables are logged and the loop
                        // goes on.
                        break
                    } catch (t: Throwable) {
                        if (server.running.get()) AppLog.warnWithCause("AirPlayTiming", "Timing response failed", t)
                    }
                }
            }

            5 -> { // BrowserCastActivity: move focus from the renderer to the given view
                val activity = server as BrowserCastActivity
                // The step acts only while the connection panel is shown. The renderer drops focus
                // first so the target can take it. requestFocusFromTouch covers touch mode, where
                // requestFocus returns false for views not focusable in touch mode.
                if (!activity.isFinishing && activity.connectionPanel.visibility == View.VISIBLE) {
                    activity.renderer.clearFocus()
                    val target = listener as View
                    if (!target.requestFocus()) {
                        target.requestFocusFromTouch()
                    }
                }
            }

            6 -> { // CastTlsServer accept loop (TLS)
                val server = this.server as CastTlsServer
                val listener = this.listener as SSLServerSocket
                val clients = server.activeClients
                // Holds the SocketException that ended the loop. It is logged after the loop only
                // if running is still set, which marks an unexpected close.
                var fatal: SocketException? = null
                while (server.running.get()) {
                    val socket = try {
                        (listener.accept() as SSLSocket).also { clients.track(it) }
                    } catch (t: SocketException) {
                        fatal = t
                        break
                    } catch (t: Exception) {
                        if (server.running.get()) AppLog.warn("CastTlsServer", "Accept failed: ${t.javaClass.simpleName}")
                        continue
                    }
                    try {
                        // isRunning() is checked for each accepted socket. When it is false, the
                        // socket gives back its slot and is dropped.
                        if (!server.isRunning()) {
                            clients.release(socket)
                            continue
                        }
                        val pool = server.clientExecutor
                        if (pool != null && pool.tryExecute(MultiTask(server, socket, 1))) {
                            continue
                        }
                        clients.release(socket)
                    } catch (e: Exception) {
                        // A socket that never reaches its worker gives its slot back before the failure is handled.
                        try {
                            clients.release(socket)
                            // Rethrowing sends e to the clauses below. For example, a
                            // SocketException from tryExecute releases the slot, sets fatal and
                            // ends the loop, just like an accept failure.
                            throw e
                        } catch (t: SocketException) {
                            fatal = t
                            break
                        } catch (t: Exception) {
                            if (server.running.get()) AppLog.warn("CastTlsServer", "Accept failed: ${t.javaClass.simpleName}")
                        }
                    }
                }
                if (server.running.get() && fatal != null) {
                    AppLog.warn("CastTlsServer", "Accept failed: ${fatal.javaClass.simpleName}")
                }
            }

            7 -> { // CastWebActivity: remote-stop teardown
                val activity = server as CastWebActivity?
                if (activity != null) {
                    val sessionId = listener as String
                    // A stop carrying an older session id leaves a newer session's activity open.
                    if (activity.sessionId == sessionId && !activity.isFinishing) {
                        activity.finish()
                    }
                }
            }

            12 -> { // DlnaEventManager: send pending events while the subscription is current
                val command = listener as Subscription
                // queued is only cleared here, in the finally block.
                val sending = command.queued
                val pending = command.pending
                val sid = command.sid
                val manager = server as DlnaEventManager
                val subscriptions = manager.subscriptions
                try {
                    // The check compares object identity. If the subscription is replaced or
                    // removed under the same sid, sending stops even when a status is still
                    // pending.
                    while (subscriptions[sid] === command) {
                        // getAndSet takes the pending status and empties the slot in one step, so
                        // each stored status is sent at most once.
                        val missed = pending.getAndSet(null) as PlaybackStatus?

                        if (missed == null) break

                        manager.notifySubscriber(command, missed)
                    }
                } finally {
                    // An event queued after the flag was cleared needs another run.
                    sending.set(false)
                    // The identity check keeps a removed or replaced subscription from being
                    // queued again.
                    if (pending.get() != null && subscriptions[sid] === command) {
                        manager.queueNotification(command)
                    }
                }
            }

            13 -> { // DlnaHttpServer accept loop
                val server = this.server as DlnaHttpServer
                val listener = this.listener as ServerSocket
                val clients = server.activeClients
                // Both SocketException and IOException from accept go back to the loop check, so
                // the loop ends only when running turns false.
                while (server.running.get()) {
                    val socket = try {
                        listener.accept().also { clients.track(it) }
                    } catch (e: SocketException) {
                        if (server.running.get()) AppLog.warn("DlnaHttpServer", "HTTP socket closed unexpectedly")
                        continue
                    } catch (e: IOException) {
                        if (server.running.get()) AppLog.warn("DlnaHttpServer", "Accept failed: ${e.javaClass.simpleName}")
                        continue
                    }
                    try {
                        // Admission is checked after tracking, so a refused socket must be
                        // released here.
                        if (!server.isAdmitted()) {
                            clients.release(socket)
                            continue
                        }
                        // A 30-second read timeout applies to each admitted HTTP client.
                        socket.soTimeout = 30_000
                        val pool = server.clientPool
                        if (pool != null && pool.tryExecute(MultiTask(server, socket, 4))) {
                            continue
                        }
                        clients.release(socket)
                    } catch (e: Exception) {
                        try {
                            clients.release(socket)
                            throw e
                        } catch (closed: SocketException) {
                            if (server.running.get()) AppLog.warn("DlnaHttpServer", "HTTP socket closed unexpectedly")
                        } catch (failure: IOException) {
                            if (server.running.get()) AppLog.warn("DlnaHttpServer", "Accept failed: ${failure.javaClass.simpleName}")
                        }
                    }
                }
            }

            19 -> { // background decode BitmapFactory.decodeByteArray
                val bytes = server as ByteArray
                // This runs on the caller's thread. decodeByteArray returns null for bytes it
                // cannot decode, and that null goes on to case 20.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val activity = listener as ImageDisplayActivity
                // Views are only changed on the UI thread, so the result is posted as case 20.
                activity.runOnUiThread(AcceptLoop(bmp, activity, 20))
            }

            20 -> { // main thread — set ImageView bitmap or show error
                val bmp = server as Bitmap?
                val activity = listener as ImageDisplayActivity
                if (bmp == null) {
                    AppLog.warn("ImageDisplay", "Unable to decode incoming image")
                    // A null bitmap shows the error text instead of an image.
                    activity.findViewById<TextView>(R.id.image_status).setText(R.string.image_status_error)
                    activity.findViewById<TextView>(R.id.image_status).visibility = View.VISIBLE
                } else {
                    activity.findViewById<ImageView>(R.id.image_content).setImageBitmap(bmp)
                    // On success the status text is hidden, so a stale error does not sit over the
                    // image.
                    activity.findViewById<TextView>(R.id.image_status).visibility = View.GONE
                }
            }

            21 -> { // ImageDisplayActivity: remote-stop teardown
                val activity = server as ImageDisplayActivity?
                if (activity != null) {
                    val sessionId = listener as String
                    if (activity.sessionId == sessionId && !activity.isFinishing) {
                        activity.finish()
                    }
                }
            }

            22 -> { // withdraw worker completion
                val activity = server as LegalConsentActivity
                // The busy flag is cleared before the lifecycle check, so it is reset even when
                // the activity is finishing or destroyed.
                activity.busyFlag.set(false)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.setActionsEnabled(true)
                    // listener holds the worker's outcome. Only a Failure counts as failure; any
                    // other value, null included, takes the success branch.
                    if (listener is Failure) {
                        activity.findViewById<TextView>(R.id.legal_status)
                            .setText(R.string.legal_withdraw_failed)
                    } else {
                        // Success leaves settings mode and refreshes the labels before the
                        // completion message is shown.
                        activity.settingsMode = false
                        activity.refreshLabels()
                        activity.findViewById<TextView>(R.id.legal_status)
                            .setText(R.string.legal_withdraw_complete)
                    }
                }
            }

        }
    }
}
