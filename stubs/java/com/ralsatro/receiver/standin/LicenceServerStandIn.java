// Stand-in for the licence/commerce API server, which can't be had: it refuses every request with an error answer.
package com.ralsatro.receiver.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers every request with the given HTTP status and the server's error JSON
 * ({"code": ..., "request_id": ...}); it never grants, registers or signs anything.
 */
public final class LicenceServerStandIn extends LoopbackHttpServer {
    public final int status;
    public final String code;
    /** "METHOD path" of each request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int counter;

    public LicenceServerStandIn() throws IOException {
        this(403, "ACCESS_DENIED");
    }

    public LicenceServerStandIn(int status, String code) throws IOException {
        super("licence-server-stand-in");
        this.status = status;
        this.code = code;
    }

    @Override
    protected Response respond(Request request) {
        this.requests.add(request.method + " " + request.path);
        String requestId;
        synchronized (this) {
            requestId = "standin-" + (++this.counter);
        }
        String json = "{\"code\":\"" + this.code + "\",\"request_id\":\"" + requestId + "\"}";
        return new Response(this.status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
