package app.core;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** A Cast sender on loopback: trusts only the receiver's certificate and speaks framed CastMessages. */
public final class CastTestClient implements AutoCloseable {
    public final CastTlsServer server;
    private final SSLSocket socket;

    /** The server as ProtocolCoordinator.createPortServer builds it, begun past its running gate (the licence check). */
    public CastTestClient(Function1 router) throws Exception {
        this(new CastTlsServer(0, CastNetUtils.createServerSslContext(), router, () -> true));
    }

    private CastTestClient(CastTlsServer server) throws Exception {
        this(server, server.start());
    }

    /** A client of a server already listening on port (closed with the client when given). */
    public CastTestClient(CastTlsServer server, int port) throws Exception {
        this.server = server;
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("receiver", CastNetUtils.tlsIdentity.certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        socket.startHandshake();
    }

    public void post(String namespace, String json) throws Exception {
        CastMessageKt.writeCastMessage(socket.getOutputStream(),
                new CastMessage("sender-0", "receiver-0", namespace, PayloadType.STRING, json, null));
    }

    public JSONObject send(String namespace, String json) throws Exception {
        post(namespace, json);
        CastMessage reply = CastMessageKt.readCastMessage(socket.getInputStream());
        return new JSONObject(reply.payloadUtf8).put("namespace", reply.namespace);
    }

    @Override
    public void close() throws Exception {
        socket.close();
        if (server != null) server.close();
    }
}
