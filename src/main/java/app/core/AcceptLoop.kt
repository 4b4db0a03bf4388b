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
import org.webrtc.EglRenderer

/**
 * Runnable that performs one of several small tasks, selected by [handlerId].
 */
class AcceptLoop(
    val server: Any?,
    val listener: Any?,
    val handlerId: Int,
) : Runnable {

    // The token is not used; the task only runs the given runnable.
    constructor(host: TaskHost, token: TaskTag, task: Runnable) : this(host, task, 28)

    /**
     * Each branch casts server and listener to the types its handlerId expects; a mismatch throws
     * ClassCastException, and any id not listed falls to the status branch.
     */
    override fun run() {
        when (handlerId) {
            0 -> { // control server accept loop
                val server = this.server as RtspControlServer
                val listener = this.listener as ServerSocket
                val clients = server.activeClients
                while (server.running.get()) {
                    try {
                        val socket = listener.accept()
                        // When the request handler flag is false, the connection is closed at
                        // once.
                        if (!(server.requestHandler.get() as Boolean)) {
                            socket.close()
                            continue
                        }
                        // The idle timeout is set before handing off, so the worker's reads on
                        // this socket time out.
                        socket.soTimeout = server.idleTimeoutMs
                        clients.track(socket)
                        val pool = server.clientPool
                        if (pool != null && pool.tryExecute(ConnectionTask(server, socket, 0))) {
                            continue
                        }
                        // Reached when there is no pool or it refuses the task; the socket is
                        // untracked here.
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
                val buf = ByteArray(256)
                while (server.running.get()) {
                    try {
                        // A fresh packet per receive resets the length to 256; receive shrinks a
                        // reused packet's length to the last datagram's size.
                        val packet = DatagramPacket(buf, 256)
                        listener.receive(packet)
                        // Datagrams shorter than 48 bytes get no reply; every reply is exactly 48
                        // bytes.
                        if (packet.length >= 48) {
                            val nowMs = System.currentTimeMillis()
                            val response = TimingServer.buildTimingResponse(nowMs, packet.offset, packet.data)
                            listener.send(DatagramPacket(response, 48, packet.address, packet.port))
                        }
                    } catch (e: SocketException) {
                        // A SocketException, as raised when the socket is closed, ends the loop.
                        break
                    } catch (t: Throwable) {
                        // Other errors are logged only while running and the loop keeps receiving.
                        if (server.running.get()) AppLog.warnWithCause("AirPlayTiming", "Timing response failed", t)
                    }
                }
            }

            2 -> { // look up the AudioManager, then signal that it is ready
                val context = server as Context
                PlaybackUtil.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                (listener as ReadySignal).open()
            }

            3 -> { // report a released audio decoder to analytics
                val dispatcher = server as AudioEventDispatcher
                val analytics = dispatcher.listener.player.analytics
                val eventTime = analytics.readingPeriodEventTime()
                analytics.sendEvent(eventTime, 1012, AnalyticsEvent(eventTime, listener as String, 29))
            }

            4 -> { // apply a state update and post it while the handler thread is alive
                val holder = server as StateHolder
                val state = holder.state
                val updated = (listener as StateUpdate).apply(state)
                holder.state = updated
                val task = StateTask(holder, updated, 1)
                val wrapper = holder.handlerWrapper as PlaybackHandler
                // The state is stored even when the handler thread has died; only the post is
                // skipped.
                if (wrapper.handler.looper.thread.isAlive) {
                    wrapper.post(task)
                }
            }

            5 -> { // BrowserCastActivity: move focus from the renderer to the given view
                val activity = server as BrowserCastActivity
                if (!activity.isFinishing && activity.connectionPanel.visibility == View.VISIBLE) {
                    activity.renderer.clearFocus()
                    val target = listener as View
                    // requestFocus can fail in touch mode; requestFocusFromTouch leaves touch mode
                    // and tries again.
                    if (!target.requestFocus()) {
                        target.requestFocusFromTouch()
                    }
                }
            }

            6 -> { // CastTlsServer accept loop (TLS)
                val server = this.server as CastTlsServer
                val listener = this.listener as SSLServerSocket
                val clients = server.activeClients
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
                        // A socket accepted after the server stopped is released instead of being
                        // handed to a worker.
                        if (!server.isRunning()) {
                            clients.release(socket)
                            continue
                        }
                        val pool = server.clientExecutor
                        if (pool != null && pool.tryExecute(MultiTask(server, socket, 1))) {
                            continue
                        }
                        // Reached when there is no executor or it refuses the task.
                        clients.release(socket)
                    } catch (e: Exception) {
                        // A socket that never reaches its worker gives its slot back before the failure is handled.
                        try {
                            clients.release(socket)
                            // Rethrowing after the release sends the failure through the same
                            // rules as accept: a SocketException ends the loop, any other
                            // exception is logged and the loop goes on.
                            throw e
                        } catch (t: SocketException) {
                            fatal = t
                            break
                        } catch (t: Exception) {
                            if (server.running.get()) AppLog.warn("CastTlsServer", "Accept failed: ${t.javaClass.simpleName}")
                        }
                    }
                }
                // A SocketException ends the loop; it is logged only if the server still counts as
                // running, so closing the socket on stop stays silent.
                if (server.running.get() && fatal != null) {
                    AppLog.warn("CastTlsServer", "Accept failed: ${fatal.javaClass.simpleName}")
                }
            }

            7 -> { // CastWebActivity: remote-stop teardown
                val activity = server as CastWebActivity?
                if (activity != null) {
                    val sessionId = listener as String
                    // The session id must match, so a stop for an older session never closes a
                    // newer one.
                    if (activity.sessionId == sessionId && !activity.isFinishing) {
                        activity.finish()
                    }
                }
            }

            8 -> { // post an audio track event on the dispatcher's handler
                val config = listener as AudioTrackConfig
                val dispatcher = ((server as OwnerRef).owner as AudioRenderer).audioEventDispatcher
                val handler = dispatcher.handler
                // With no handler the event is dropped.
                handler?.post(AudioEventTask(dispatcher, config, 1))
            }

            9 -> { // acquire a session for this reference unless it was released
                val subscription = server as HandlerBoundRelease
                val manager = subscription.host
                if (manager.prepareCount != 0 && !subscription.released) {
                    // Throws if no playback looper is set while prepareCount is non-zero.
                    val looper = manager.playbackLooper!!
                    val format = listener as MediaFormat
                    subscription.callback = manager.acquireSession(looper, subscription.listener, format, false)
                    manager.sessionReferences.add(subscription)
                }
            }

            10 -> { // load the playlist now
                val loader = server as PlaylistLoader
                // The pending flag is cleared before loading so a new load can be scheduled during
                // this one.
                loader.loadPending = false
                loader.loadPlaylistImmediately(listener as Uri)
            }

            11 -> { // hand the event to the component's sink
                val component = (server as ComponentHolder).component as EventSource
                component.sink.onEvent(listener as PlaybackEvent)
            }

            12 -> { // DlnaEventManager: send pending events while the subscription is current
                val command = listener as SubscriberState
                val sending = command.sending
                val pending = command.pendingEvent
                val sid = command.sid
                val manager = server as DlnaEventManager
                val subscriptions = manager.subscriptions
                try {
                    // The identity check stops sending once this subscription is removed or
                    // replaced under the same sid.
                    while (subscriptions[sid] === command) {
                        // Each pass takes and clears the single pending slot, so an event stored
                        // while notifySubscriber runs is picked up by the next pass.
                        val missed = pending.getAndSet(null) as PendingEvent?

                        if (missed == null) break

                        manager.notifySubscriber(command, missed)
                    }
                } finally {
                    // An event queued after the flag was cleared needs another run.
                    sending.set(false)
                    if (pending.get() != null && subscriptions[sid] === command) {
                        manager.queueNotification(command)
                    }
                }
            }

            13 -> { // DlnaHttpServer accept loop
                val server = this.server as DlnaHttpServer
                val listener = this.listener as ServerSocket
                val clients = server.activeClients
                while (server.running.get()) {
                    val socket = try {
                        listener.accept().also { clients.track(it) }
                    } catch (e: SocketException) {
                        if (server.running.get()) AppLog.warn("DlnaHttpServer", "HTTP socket closed unexpectedly")
                        // A SocketException here does not stop the loop; the running flag decides.
                        continue
                    } catch (e: IOException) {
                        if (server.running.get()) AppLog.warn("DlnaHttpServer", "Accept failed: ${e.javaClass.simpleName}")
                        continue
                    }
                    try {
                        // Sockets refused admission are released without reaching a worker.
                        if (!server.isAdmitted()) {
                            clients.release(socket)
                            continue
                        }
                        // Admitted clients get a 30-second read timeout.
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

            14 -> { // webRTC EglRenderer task with a runnable
                EglRenderer.a(server as EglRenderer, listener as Runnable)
            }

            15 -> { // webRTC EglRenderer task with a latch
                val latch = listener as CountDownLatch
                EglRenderer.d(server as EglRenderer, latch)
            }

            16 -> { // apply a playback info update once all pending operations are acknowledged
                val engine = server as PlaybackEngine
                val update = listener as PlaybackInfoUpdate

                // Acknowledged operations are subtracted first; the update is applied only when
                // the count reaches zero, and a discontinuity seen earlier is carried until then
                // in pendingValue and pendingFlag.
                engine.pendingCount -= update.operationAcks
                val pendingOperations = engine.pendingCount

                if (update.positionDiscontinuity) {
                    engine.pendingValue = update.discontinuityReason
                    engine.pendingFlag = true
                }

                if (pendingOperations == 0) {
                    val info = update.playbackInfo as PlaybackInfo
                    val timeline = info.timeline
                    // Moving from a non-empty timeline to an empty one drops the masked window
                    // index and position.
                    if (!engine.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        engine.maskingWindowIndex = -1
                        engine.maskingPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        val timelines = (timeline as PlaylistTimeline).timelines.asList()
                        // The playlist timeline must hold exactly one child timeline per queue
                        // entry, in queue order.
                        PlaybackUtil.checkState(timelines.size == engine.queue.size)
                        for (i in timelines.indices) {
                            (engine.queue[i] as MediaSourceSnapshot).timeline = timelines[i] as MediaTimeline
                        }
                    }
                    var discontinuity = true
                    val positionUs: Long
                    if (engine.pendingFlag) {
                        // A discontinuity is not reported when the period and start position match
                        // the current ones.
                        if (info.mediaPeriodId == engine.playbackInfo.mediaPeriodId &&
                            info.ts == engine.playbackInfo.discontinuityStartPositionUs
                        ) {
                            discontinuity = false
                        }
                        positionUs = if (discontinuity) {
                            // For a non-ad period the position becomes window-relative: a ts of
                            // 2,000,000 us in a period starting 500,000 us into the window gives
                            // 2,500,000 us.
                            if (!timeline.isEmpty() && !info.mediaPeriodId.isAd()) {
                                val start = info.ts
                                val period = engine.period
                                timeline.getPeriodByUid(info.mediaPeriodId.periodUid, period)
                                start + period.positionInWindowUs
                            } else {
                                info.ts
                            }
                        } else {
                            -9223372036854775807L
                        }
                    } else {
                        // -9223372036854775807 is Long.MIN_VALUE + 1, passed here whenever no
                        // discontinuity position is reported.
                        positionUs = -9223372036854775807L
                        discontinuity = false
                    }
                    // The flag is cleared so the next batch of acknowledgements starts without a
                    // pending discontinuity.
                    engine.pendingFlag = false
                    engine.updatePlaybackInfo(info, 1, discontinuity, engine.pendingValue, positionUs, -1, false)
                }
            }

            17 -> { // deliver a single message on the sender's thread
                val message = listener as TargetMessage
                server as InternalPlayer
                try {
                    // Entering and leaving the message's monitor with an empty block makes
                    // delivery wait until any thread holding that lock lets go of it.
                    synchronized(message) { }
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        // The message is marked processed even when handleMessage throws, so a
                        // caller waiting on it is not left blocked.
                        message.markAsProcessed(true)
                    }
                } catch (ld: PlaybackFailure) {
                    PlayerLog.error(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        ld,
                    )
                    // The failure is logged, then rethrown unchecked because run() cannot declare
                    // it.
                    throw RuntimeException(ld)
                }
            }

            18 -> { // reload the playlist for the entry's key
                val ownerRef = (server as PlaylistCallback).ownerRef
                val entry = listener as PlaylistEntry
                ((ownerRef.owner as PlaylistTracker).state.loaders[entry.key] as PlaylistLoader).loadPlaylist(true)
            }

            19 -> { // background decode BitmapFactory.decodeByteArray
                val bytes = server as ByteArray
                // decodeByteArray returns null for bytes it cannot decode; case 20 shows the error
                // text for that.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val activity = listener as ImageDisplayActivity
                // Decoding runs off the UI thread; the result is posted back as case 20.
                activity.runOnUiThread(AcceptLoop(bmp, activity, 20))
            }

            20 -> { // main thread — set ImageView bitmap or show error
                val bmp = server as Bitmap?
                val activity = listener as ImageDisplayActivity
                if (bmp == null) {
                    AppLog.warn("ImageDisplay", "Unable to decode incoming image")
                    activity.findViewById<TextView>(R.id.image_status).setText(R.string.image_status_error)
                } else {
                    activity.findViewById<ImageView>(R.id.image_content).setImageBitmap(bmp)
                    activity.findViewById<TextView>(R.id.image_status).visibility = View.GONE
                }
            }

            21 -> { // ImageDisplayActivity: remote-stop teardown
                val activity = server as ImageDisplayActivity?
                if (activity != null) {
                    val sessionId = listener as String
                    // The session id must match, so a stop for an older session never closes a
                    // newer one.
                    if (activity.sessionId == sessionId && !activity.isFinishing) {
                        activity.finish()
                    }
                }
            }

            22 -> { // withdraw worker completion
                val activity = server as LegalConsentActivity
                // The busy flag is cleared even when the activity is finishing or destroyed, so it
                // is never left set.
                activity.busyFlag.set(false)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.setActionsEnabled(true)
                    // Any Failure result shows the failure text and leaves settings mode as it
                    // was.
                    if (listener is Failure) {
                        activity.findViewById<TextView>(R.id.legal_status)
                            .setText(R.string.legal_withdraw_failed)
                    } else {
                        activity.settingsMode = false
                        activity.refreshLabels()
                        activity.findViewById<TextView>(R.id.legal_status)
                            .setText(R.string.legal_withdraw_complete)
                    }
                }
            }

            23 -> { // TrackChangeEvent — forward to the PlaybackSession
                (server as MetricsReporter).playbackSession.reportTrackChangeEvent(listener as TrackChangeEvent)
            }

            24 -> { // NetworkEvent — forward to the PlaybackSession
                (server as MetricsReporter).playbackSession.reportNetworkEvent(listener as NetworkEvent)
            }

            25 -> { // PlaybackErrorEvent — forward to the PlaybackSession
                (server as MetricsReporter).playbackSession.reportPlaybackErrorEvent(listener as PlaybackErrorEvent)
            }

            26 -> { // PlaybackMetrics — forward to the PlaybackSession
                (server as MetricsReporter).playbackSession.reportPlaybackMetrics(listener as PlaybackMetrics)
            }

            27 -> { // PlaybackStateEvent — forward to the PlaybackSession
                (server as MetricsReporter).playbackSession.reportPlaybackStateEvent(listener as PlaybackStateEvent)
            }

            28 -> { // run the wrapped runnable
                server as TaskHost
                (listener as Runnable).run()
            }

            else -> { // 29: pass the host's status to the callback
                val status = (server as TaskHost).queryStatus()
                (listener as StatusCallback).onStatus(status)
            }
        }
    }
}
