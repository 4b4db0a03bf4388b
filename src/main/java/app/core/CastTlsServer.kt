/*
 * Runs a TLS listener for cast clients and serves each connection as a message exchange. start
 * binds the socket, creates the client executor and hands the socket to an AcceptLoop on a
 * background thread; handleClient runs each connection through handshake, routing and read-respond
 * cycles. The running flag, together with runningCondition, is checked between every read and
 * write, so close only has to clear it to wind clients down. close must finish before start can be
 * called again.
 */
package app.core

import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

class CastTlsServer(
    private val port: Int,
    private val sslContext: SSLContext,
    private val clientRouter: (String) -> Any?,
    private val runningCondition: () -> Any?,
) : AutoCloseable {
    @JvmField val running = AtomicBoolean(false)
    @JvmField val activeClients = ClientTracker()
    private var serverSocket: SSLServerSocket? = null
    @JvmField var clientExecutor: TaskExecutor? = null
    private var acceptThread: Thread? = null

    @Synchronized
    fun start(): Int {
        // A second start without an intervening close throws IllegalStateException.
        check(serverSocket == null) { "Cast TLS server is already running" }

        // With port 0 the system picks a free port, which is why the method reports
        // socket.localPort rather than port.
        val socket = sslContext.serverSocketFactory.createServerSocket(port) as SSLServerSocket
        socket.reuseAddress = true
        socket.needClientAuth = false
        // Keeps only TLS 1.2 and 1.3, e.g. supported TLSv1, TLSv1.1, TLSv1.2, TLSv1.3 leaves
        // TLSv1.2 and TLSv1.3 enabled.
        socket.enabledProtocols = socket.supportedProtocols.filter { protocol ->
            protocol == "TLSv1.2" || protocol == "TLSv1.3"
        }.toTypedArray()
        serverSocket = socket
        clientExecutor = TaskExecutor("example-cast-client", 8)
        // Set before the accept thread starts so its first isRunning check already passes.
        running.set(true)

        val thread = Thread(AcceptLoop(this, socket, 6), "example-cast-accept").apply {
            isDaemon = true
            start()
        }
        acceptThread = thread

        AppLogger.info("CastTlsServer", "TLS server listening on port ${socket.localPort}")
        return socket.localPort
    }

    @Synchronized
    override fun close() {
        // Cleared first so client loops stop at their next isRunning check and handleClient no
        // longer logs their closing errors.
        running.set(false)
        // Closing the listener unblocks a pending accept on the accept thread.
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread?.interrupt()
        // Skips the join when close runs on the accept thread itself, which would otherwise wait
        // on itself.
        if (acceptThread != null && acceptThread !== Thread.currentThread()) {
            try {
                acceptThread?.join(1_000)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt()
            }
        }
        acceptThread = null
        // Clients are awaited before their executor is closed.
        if (!activeClients.awaitIdle()) {
            AppLogger.warn("CastTlsServer", "Timed out waiting for TLS clients to stop")
        }
        clientExecutor?.close()
        clientExecutor = null
        AppLogger.info("CastTlsServer", "TLS server stopped")
    }

    fun handleClient(socket: SSLSocket) {
        socket.use {
            val closeReason = runCatching {
                socket.useClientMode = false
                // Blocking reads end after 45 s of silence with SocketTimeoutException, which ends
                // the connection without a warning.
                socket.soTimeout = 45_000
                socket.startHandshake()

                if (isRunning()) {
                    // A null host address routes as an empty string; a router result that is not a
                    // CastChannelHandler throws ClassCastException, which is logged below.
                    val session = clientRouter(socket.inetAddress.hostAddress.orEmpty()) as CastChannelHandler
                    messages@ while (isRunning() && !socket.isClosed) {
                        // A null message ends the connection.
                        val message = readCastMessage(socket.getInputStream()) ?: break
                        if (!isRunning()) {
                            break
                        }
                        // One message may yield zero or more responses, and sending stops partway
                        // if the server stops.
                        for (response in session.handleMessage(message)) {
                            if (!isRunning()) {
                                break@messages
                            }
                            writeCastMessage(socket.getOutputStream(), response)
                        }
                    }
                }
            }.exceptionOrNull()

            // Read timeouts are an ordinary way for a client to go away.
            if (closeReason != null && closeReason !is SocketTimeoutException && running.get()) {
                // Flattens the message to one line of at most 160 characters.
                val reason = closeReason.message?.replace('\n', ' ')?.take(160).orEmpty()
                AppLogger.warn(
                    "CastTlsServer",
                    "Client closed after ${closeReason.javaClass.simpleName}${if (reason.isBlank()) "" else ": $reason"}",
                )
            }
        }
    }

    /**
     * A condition that throws or does not return a Boolean counts as not running.
     */
    fun isRunning(): Boolean = running.get() && runCatching { runningCondition() as Boolean }.getOrDefault(false)
}
