/*
 * A request is routed by method and by its path with the query removed. GET returns XML documents,
 * POST to a control path runs a SOAP action against the PlaybackController, and
 * SUBSCRIBE/UNSUBSCRIBE edit the DlnaEventManager's subscription map. The constructor links the
 * two both ways: the manager gets controller.getStatus as its status source, and the controller
 * gets a hook to the manager's requestDispatch. close removes that hook. currentUri,
 * currentMetadata and started are shared between actions under the object's lock:
 * SetAVTransportURI only stores a URI, and the next Play starts it.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

/**
 * Answers the DLNA renderer's HTTP requests: the device description and SCPD documents, SOAP
 * control actions on the playback controller, and GENA SUBSCRIBE / UNSUBSCRIBE.
 */
public final class RequestHandler implements AutoCloseable {
    private static final String TAG = "DlnaRequestHandler";
    /**
     * Returned as the Sink value of GetProtocolInfo, as comma-separated protocolInfo entries.
     */
    private static final String SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,http-get:*:video/webm:*,"
            + "http-get:*:video/mp2t:*,http-get:*:application/vnd.apple.mpegurl:*,http-get:*:application/x-mpegURL:*,"
            + "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/aac:*,http-get:*:audio/flac:*,"
            + "http-get:*:audio/wav:*,http-get:*:audio/ogg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*";

    public final DeviceDescription description;
    public final PlaybackController controller;
    public final DlnaEventManager eventManager;

    // The transport URI and metadata set by SetAVTransportURI; started tells whether Play has
    // already handed them to the controller.
    private String currentUri;
    private String currentMetadata;
    private boolean started;

    public RequestHandler(DeviceDescription description, PlaybackController controller) {
        this.description = description;
        this.controller = controller;
        // The event manager reads playback state through this task naming controller.getStatus.
        this.eventManager = new DlnaEventManager(new ActionTask(0, controller, PlaybackController.class, "getStatus", "getStatus()Lapp/core/PlaybackStatus;", 0, 13));
        // The controller calls back into the manager through this task. close sets it to null
        // before closing the manager.
        controller.setRemoteStatus(new ActionTask(0, eventManager, DlnaEventManager.class, "requestDispatch", "requestDispatch()V", 0, 14));
    }

    public final RtspResponse handle(RtspRequest request, CastingSource source) {
        String path = request.uri;
        // The query string is dropped, so "/device.xml?x=1" still matches.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String method = request.method;
        if (method.equals("GET")) {
            String body;
            if (path.equals("/device.xml") || path.equals("/")) {
                body = description.deviceXml();
            } else if (path.endsWith("/scpd.xml") && path.length() > "/scpd.xml".length() + 1) {
                body = DeviceDescription.scpd(path.substring(1, path.length() - "/scpd.xml".length()));
            } else {
                body = null;
            }
            // Any null body, whether from an unmatched path or from scpd, becomes a plain-text
            // 404.
            if (body == null) {
                return text(404, "Not Found", "Not found");
            }
            return xml(200, "OK", body);
        }
        // Only the suffix is checked, so the SOAPACTION header, not the path, decides which
        // service and action run.
        if (method.equals("POST") && path.endsWith("/control")) {
            return handleSoap(request, source);
        }
        if (method.equals("SUBSCRIBE") && path.endsWith("/event")) {
            return subscribe(request, eventType(path));
        }
        if (method.equals("UNSUBSCRIBE") && path.endsWith("/event")) {
            String sid = request.getHeader("sid");
            // Answers 412 when the SID header is missing, when the path is not one of the three
            // event paths, or when no subscription is stored under the trimmed SID. A valid
            // request has already removed its subscription by the time this test passes.
            if (sid == null || eventType(path) == null || eventManager.subscriptions.remove(sid.trim()) == null) {
                return new RtspResponse(412, "Precondition Failed", EmptyHeaders.EMPTY, new byte[0]);
            }
            return new RtspResponse(200, "OK", EmptyHeaders.EMPTY, new byte[0]);
        }
        // Every other method and path pair ends here, e.g. a POST whose path does not end in
        // /control.
        return text(405, "Method Not Allowed", "Method not allowed");
    }

    /**
     * Matches exact paths only, so a prefix or a trailing slash gives null.
     */
    private static EventType eventType(String path) {
        if (path.equals("/AVTransport/event")) return EventType.AVT;
        if (path.equals("/RenderingControl/event")) return EventType.RCS;
        if (path.equals("/ConnectionManager/event")) return EventType.CM;
        return null;
    }

    /** A SID renews that subscription; otherwise CALLBACK and NT: upnp:event make a new one. */
    private RtspResponse subscribe(RtspRequest request, EventType type) {
        if (type == null) {
            return text(404, "Not Found", "Not found");
        }
        // Stays 1800 when TIMEOUT is missing, not numeric, below 1, or "Second-infinite".
        // "Second-90.7" gives 90 through longValue, and "Second-100000" is capped at 86400.
        long timeoutSeconds = 1800L;
        String timeout = request.getHeader("timeout");
        // The prefix is compared case-insensitively, but the number is cut from the trimmed header
        // as it was sent.
        if (timeout != null && timeout.trim().toLowerCase(Locale.ROOT).startsWith("second-")) {
            Double seconds = StringsKt.toDoubleOrNull(timeout.trim().substring("second-".length()));
            if (seconds != null && seconds >= 1.0d) {
                timeoutSeconds = Math.min(seconds.longValue(), 86400L);
            }
        }
        long expiresAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
        String sid = request.getHeader("sid");
        Subscription subscription;
        // A SID means renewal, and renewal may not carry CALLBACK or NT. Either one gives 400.
        if (sid != null) {
            if (request.getHeader("callback") != null || request.getHeader("nt") != null) {
                return new RtspResponse(400, "Bad Request", EmptyHeaders.EMPTY, new byte[0]);
            }
            subscription = (Subscription) eventManager.subscriptions.get(sid.trim());
            // The SID must exist and belong to the same event service as the path, otherwise 412.
            if (subscription == null || subscription.eventType != type) {
                return new RtspResponse(412, "Precondition Failed", EmptyHeaders.EMPTY, new byte[0]);
            }
            // Renewal only moves the expiry time. No event is queued.
            subscription.expiresAt = expiresAt;
        } else {
            String nt = request.getHeader("nt");
            NotifyCallback callback = DlnaEventManager.parseCallbackUrl(request.getHeader("callback"));
            // A new subscription needs NT equal to exactly "upnp:event" after trimming, plus a
            // CALLBACK that parseCallbackUrl accepts.
            if (nt == null || !nt.trim().equals("upnp:event") || callback == null) {
                return new RtspResponse(412, "Precondition Failed", EmptyHeaders.EMPTY, new byte[0]);
            }
            subscription = new Subscription("uuid:" + UUID.randomUUID(), callback, type, expiresAt);
            // It is stored under its SID, which later renewals and UNSUBSCRIBE look up after
            // trimming.
            eventManager.subscriptions.put(subscription.sid, subscription);
            // The first event carries the current state; it is sent after this reply.
            subscription.pending.set((PlaybackStatus) eventManager.config.invoke());
            eventManager.queueNotification(subscription);
            AppLogger.info(TAG, "New event subscription for " + type.name());
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("SID", subscription.sid);
        // Echoes the granted time, e.g. "Second-86400" when more was asked for.
        headers.put("TIMEOUT", "Second-" + timeoutSeconds);
        return new RtspResponse(200, "OK", headers, new byte[0]);
    }

    private RtspResponse handleSoap(RtspRequest request, CastingSource source) {
        String soapAction = request.getHeader("soapaction");
        String body = new String(request.body, StandardCharsets.UTF_8);
        // A missing SOAPACTION header gives UPnP error 401 inside an HTTP 500 fault.
        if (soapAction == null) {
            return fault(401, "Invalid Action");
        }
        soapAction = soapAction.trim();
        // Removes one pair of surrounding quotes. The length test keeps a lone quote character,
        // which both starts and ends with a quote, from reaching substring(1, 0).
        if (soapAction.startsWith("\"") && soapAction.endsWith("\"") && soapAction.length() >= 2) {
            soapAction = soapAction.substring(1, soapAction.length() - 1);
        }
        int hash = soapAction.indexOf('#');
        if (hash < 0) {
            return fault(401, "Invalid Action");
        }
        // The text before '#' is echoed as the response namespace. It is not checked against the
        // request path.
        String serviceType = soapAction.substring(0, hash);
        String action = soapAction.substring(hash + 1);
        PlaybackStatus status;
        switch (action) {
            case "SetAVTransportURI": {
                String uri = argument(body, "CurrentURI");
                // A blank or missing CurrentURI gives 402. Missing metadata is stored as null.
                if (uri == null || uri.trim().isEmpty()) {
                    return fault(402, "Invalid Args");
                }
                String metadata = argument(body, "CurrentURIMetaData");
                // Storing under the lock keeps the URI, the metadata and started consistent with
                // Play, Stop and the Get actions on other threads. Clearing started makes the next
                // Play start this URI.
                synchronized (this) {
                    currentUri = uri.trim();
                    currentMetadata = metadata;
                    started = false;
                }
                controller.setSenderName(request.getHeader("user-agent"));
                controller.setSource(source);
                return ok(serviceType, action, "");
            }
            case "Play": {
                String uri;
                String metadata;
                synchronized (this) {
                    // Only the first Play after a new URI, a Stop or a failed start takes the URI.
                    // Reading it and setting started in one locked step lets only one of two
                    // concurrent Plays start it.
                    uri = started ? null : currentUri;
                    metadata = currentMetadata;
                    started = true;
                }
                if (uri != null) {
                    RequestResult result = controller.startPlayback(uri, metadata);
                    if (result != RequestResult.ACCEPTED) {
                        synchronized (this) {
                            // Cleared again so that a later Play retries startPlayback rather than
                            // calling play().
                            started = false;
                        }
                        return fault(701, "Transition not available");
                    }
                } else {
                    // started was already true, so this Play resumes the current playback.
                    controller.play();
                }
                return ok(serviceType, action, "");
            }
            case "Pause":
                controller.pause();
                return ok(serviceType, action, "");
            case "Stop":
                synchronized (this) {
                    // After Stop, the next Play starts the stored URI again through startPlayback.
                    started = false;
                }
                controller.stop();
                return ok(serviceType, action, "");
            case "Seek": {
                String unit = argument(body, "Unit");
                String target = argument(body, "Target");
                if (unit == null || target == null) {
                    return fault(402, "Invalid Args");
                }
                // Both time units are passed on as the same seconds value. Any other unit gives
                // 710.
                if (!unit.trim().equals("REL_TIME") && !unit.trim().equals("ABS_TIME")) {
                    return fault(710, "Seek mode not supported");
                }
                // An unparsable target gives 711. Fractions are dropped, e.g. "0:01:30.9" seeks to
                // 90.
                Long seconds = parseTime(target.trim());
                if (seconds == null) {
                    return fault(711, "Illegal seek target");
                }
                controller.seek(seconds);
                return ok(serviceType, action, "");
            }
            case "GetTransportInfo":
                status = controller.getStatus();
                // The state enum's name is sent as it is, and the speed is always "1".
                return ok(serviceType, action, element("CurrentTransportState", status.state.name())
                        + element("CurrentTransportStatus", "OK")
                        + element("CurrentSpeed", "1"));
            case "GetPositionInfo": {
                status = controller.getStatus();
                String uri = status.trackUri == null ? "" : status.trackUri;
                String metadata;
                synchronized (this) {
                    // Metadata is returned only while the playing URI equals the stored one.
                    // Otherwise TrackMetaData is empty.
                    metadata = uri.equals(currentUri) && currentMetadata != null ? currentMetadata : "";
                }
                return ok(serviceType, action, element("Track", uri.isEmpty() ? "0" : "1")
                        + element("TrackDuration", formatTime(status.duration))
                        + element("TrackMetaData", metadata)
                        + element("TrackURI", uri)
                        + element("RelTime", formatTime(status.position))
                        + element("AbsTime", formatTime(status.position))
                        + element("RelCount", "2147483647")
                        + element("AbsCount", "2147483647"));
            }
            case "GetMediaInfo": {
                status = controller.getStatus();
                String uri;
                String metadata;
                synchronized (this) {
                    // Reports the stored URI and metadata whatever is playing, with empty strings
                    // before any SetAVTransportURI.
                    uri = currentUri == null ? "" : currentUri;
                    metadata = currentMetadata == null ? "" : currentMetadata;
                }
                return ok(serviceType, action, element("NrTracks", uri.isEmpty() ? "0" : "1")
                        + element("MediaDuration", formatTime(status.duration))
                        + element("CurrentURI", uri)
                        + element("CurrentURIMetaData", metadata)
                        + element("NextURI", "")
                        + element("NextURIMetaData", "")
                        + element("PlayMedium", "NETWORK")
                        + element("RecordMedium", "NOT_IMPLEMENTED")
                        + element("WriteStatus", "NOT_IMPLEMENTED"));
            }
            case "SetVolume": {
                String volume = argument(body, "DesiredVolume");
                Double value = volume == null ? null : StringsKt.toDoubleOrNull(volume.trim());
                // Accepts 0 to 100 inclusive and truncates fractions: "37.9" sets 37, while "-1",
                // "101" or "abc" give 402.
                if (value == null || value < 0.0d || value > 100.0d) {
                    return fault(402, "Invalid Args");
                }
                controller.setVolume(value.intValue());
                return ok(serviceType, action, "");
            }
            case "GetVolume":
                return ok(serviceType, action, element("CurrentVolume", String.valueOf(controller.getVolume())));
            case "SetMute": {
                String mute = argument(body, "DesiredMute");
                if (mute == null) {
                    return fault(402, "Invalid Args");
                }
                mute = mute.trim();
                // "1", "true" or "yes" (case-insensitive) pass true to adjustVolume. Any other
                // value, including "0" or an empty string, passes false.
                controller.adjustVolume(mute.equals("1") || mute.equalsIgnoreCase("true") || mute.equalsIgnoreCase("yes"));
                return ok(serviceType, action, "");
            }
            case "GetMute":
                status = controller.getStatus();
                return ok(serviceType, action, element("CurrentMute", status.muted ? "1" : "0"));
            case "GetProtocolInfo":
                // The Source list is empty: the device only receives media.
                return ok(serviceType, action, element("Source", "") + element("Sink", SINK_PROTOCOLS));
            case "GetCurrentConnectionIDs":
                return ok(serviceType, action, element("ConnectionIDs", "0"));
            case "GetCurrentConnectionInfo":
                return ok(serviceType, action, element("RcsID", "0")
                        + element("AVTransportID", "0")
                        + element("ProtocolInfo", "")
                        + element("PeerConnectionManager", "")
                        + element("PeerConnectionID", "-1")
                        + element("Direction", "Input")
                        + element("Status", "OK"));
            default:
                // The unknown action's name is not logged.
                AppLogger.warn(TAG, "Unknown SOAP action");
                return fault(401, "Invalid Action");
        }
    }

    /** The text of the first element with this local name in the SOAP body, XML-unescaped. */
    private static String argument(String body, String name) {
        // Accepts an optional namespace prefix and attributes on the opening tag. A self-closing
        // element leaves group 1 null, which returns "". The lazy match stops at the first closing
        // tag of that name, so "<u:Target>0:01:30</u:Target>" gives "0:01:30".
        Matcher matcher = Pattern.compile("<(?:[A-Za-z0-9_]+:)?" + Pattern.quote(name) + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:[A-Za-z0-9_]+:)?" + Pattern.quote(name) + "\\s*>)", Pattern.DOTALL).matcher(body);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group(1);
        return value == null ? "" : unescapeXml(value);
    }

    private static String unescapeXml(String text) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** "H:MM:SS" with optional fraction, or plain seconds, to whole seconds; null when invalid. */
    private static Long parseTime(String target) {
        String[] parts = target.split(":");
        if (parts.length > 3) {
            return null;
        }
        double seconds = 0.0d;
        for (String part : parts) {
            Double value = StringsKt.toDoubleOrNull(part);
            if (value == null || value < 0.0d) {
                return null;
            }
            // Each part shifts the total by 60: "1:02:03.5" gives (1·60+2)·60+3.5 = 3723.5, and
            // "90" gives 90. An empty or negative part gives null.
            seconds = seconds * 60.0d + value;
        }
        // The cast drops the fraction, e.g. 3723.5 becomes 3723.
        return (long) seconds;
    }

    private static String formatTime(long seconds) {
        // Negative values show as 0:00:00. Hours are neither padded nor wrapped, so 3725 gives
        // "1:02:05".
        long value = Math.max(seconds, 0L);
        return String.format(Locale.US, "%d:%02d:%02d", value / 3600, (value % 3600) / 60, value % 60);
    }

    private static String element(String name, String value) {
        // Only the value is escaped. Callers pass fixed element names.
        return "<" + name + ">" + DlnaEventManager.escapeXml(value) + "</" + name + ">";
    }

    private static RtspResponse ok(String serviceType, String action, String arguments) {
        // The response element is the action name plus "Response", in the namespace taken from
        // SOAPACTION.
        return xml(200, "OK", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + DlnaEventManager.escapeXml(serviceType) + "\">" + arguments
                + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private static RtspResponse fault(int code, String description) {
        // UPnP errors are sent as HTTP 500 with the code in UPnPError. The description is inserted
        // as given, and callers pass only fixed texts.
        return xml(500, "Internal Server Error", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>");
    }

    private static RtspResponse xml(int code, String reason, String body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        return new RtspResponse(code, reason, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    private static RtspResponse text(int code, String reason, String body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        return new RtspResponse(code, reason, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public final void close() {
        // The controller's hook is removed first, then the manager is closed.
        controller.setRemoteStatus(null);
        eventManager.close();
    }
}
