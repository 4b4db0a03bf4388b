// Stand-in for the update server, which can't be had: it serves a manifest and an APK from a folder.
package com.ralsatro.receiver.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * On loopback, GET of the manifest path answers the folder's file "manifest" (the compact signed
 * manifest); GET /files/NAME answers the folder's file NAME. Everything else is 404.
 */
public final class UpdateServerStandIn implements Closeable {
    public static final String MANIFEST_PATH = "/v1/android-tv/channels/cn_direct/latest";
    public final File folder;
    private final HttpServer server;

    public UpdateServerStandIn(File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = null;
            if ("GET".equals(exchange.getRequestMethod()) && MANIFEST_PATH.equals(path)) {
                file = new File(this.folder, "manifest");
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                if (!name.contains("/") && !name.contains("..")) file = new File(this.folder, name);
            }
            boolean found = file != null && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "{\"code\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8);
            String type = !found ? "application/json"
                    : file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/jwt";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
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
