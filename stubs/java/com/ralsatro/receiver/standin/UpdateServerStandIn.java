// Stand-in for the update server, which can't be had: it serves a manifest and an APK from a folder.
package com.ralsatro.receiver.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET of the manifest path answers the folder's file "manifest" (the compact signed manifest);
 * GET /files/NAME answers the folder's file NAME. Everything else is 404.
 */
public final class UpdateServerStandIn extends LoopbackHttpServer {
    public static final String MANIFEST_PATH = "/v1/android-tv/channels/cn_direct/latest";
    public final File folder;

    public UpdateServerStandIn(File folder) throws IOException {
        super("update-server-stand-in");
        this.folder = folder;
    }

    @Override
    protected Response respond(Request request) throws IOException {
        File file = null;
        if ("GET".equals(request.method) && MANIFEST_PATH.equals(request.path)) {
            file = new File(this.folder, "manifest");
        } else if ("GET".equals(request.method) && request.path.startsWith("/files/")) {
            String name = request.path.substring("/files/".length());
            if (!name.contains("/") && !name.contains("..")) {
                file = new File(this.folder, name);
            }
        }
        if (file == null || !file.isFile()) {
            return new Response(404, "application/json", "{\"code\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8));
        }
        String type = file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/jwt";
        return new Response(200, type, Files.readAllBytes(file.toPath()));
    }
}
