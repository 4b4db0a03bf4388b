// Stand-in for the licence/commerce API server, which can't be had: it refuses every request with an error answer.
package com.ralsatro.receiver.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers every request on loopback with the given HTTP status and the server's error JSON
 * ({"code": ..., "request_id": ...}); it never grants, registers or signs anything.
 */
public final class LicenceServerStandIn implements Closeable {
    public final int status;
    public final String code;
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer server;

    public LicenceServerStandIn() throws IOException {
        this(403, "ACCESS_DENIED");
    }

    public LicenceServerStandIn(int status, String code) throws IOException {
        this.status = status;
        this.code = code;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] json = ("{\"code\":\"" + this.code + "\",\"request_id\":\"standin-" + this.counter.incrementAndGet() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(this.status, json.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(json);
            }
        });
        this.server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
