/*
 * Handles JSON Cast-protocol messages for a receiver and returns the replies to send back.
 * handleMessage parses the string payload, dispatches on namespace and message type, and either
 * drives the PlaybackController or starts a web session that is handed to the CastEventListener. A
 * non-null contentUrl marks an active web session: while it is set, PLAY, PAUSE, STOP and the
 * status reply use the stored playerState and titles instead of the player. Replies are built as
 * JSON objects, serialized by buildReply, and addressed back to the sender.
 */
package app.core;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CastChannelHandler {
    /**
     * Lower-case key names matched by findValueForKeys, which lowercases each map key before
     * comparing, so "contentId" and "URL" both match here.
     */
    public static final Set<String> CONTENT_URL_KEYS = ActivityHelpers.setOf("contentid", "contenturl", "url");
    public static final Set<String> APP_ID_KEYS = ActivityHelpers.setOf("appid", "app_id");
    public static final Set<String> TITLE_KEYS = ActivityHelpers.setOf("title", "name");

    /**
     * Set by a receiver LAUNCH and cleared by a receiver STOP. It is the fallback app id for LOAD
     * and generic messages, and receiver status lists an application only while it is set.
     */
    public String appId;
    /**
     * Non-null only while a web session is active. Every PLAY, PAUSE, STOP and status branch
     * checks this first, and resetSession is the one place that clears it.
     */
    public String contentUrl;
    /**
     * Title of the last media handed to the player; status uses it only when no web session is
     * active.
     */
    public String mediaTitle;
    public final PlaybackController player;
    /**
     * Cast player state reported for a web session ("IDLE", "PLAYING" or "PAUSED"); for native
     * playback, status reads the player instead.
     */
    public String playerState;
    public String sessionTitle;
    public final String sessionId;
    public final CastEventListener listener;

    public CastChannelHandler(PlaybackController player, String sessionId, CastEventListener listener) {
        this.player = player;
        this.sessionId = sessionId;
        this.listener = listener;
        this.sessionTitle = "";
        this.mediaTitle = "";
        this.playerState = "IDLE";
    }

    /**
     * Returns the first non-blank string stored under one of the given keys (compared in lower case),
     * searching this map first and then nested objects and arrays of objects.
     */
    public static String findValueForKeys(Map<String, ? extends JsonValue> map, Set<String> set) {
        // Pass one takes only the first top-level entry whose lower-cased key is in the set; if
        // its value is blank or not a string, the search moves on to nested values rather than to
        // other matching keys at this level.
        Object obj = null;
        for (Map.Entry<String, ? extends JsonValue> entry : map.entrySet()) {
            String key = (String) entry.getKey();
            key = key.toLowerCase(Locale.ROOT);
            if (set.contains(key)) {
                obj = entry;
                break;
            }
        }
        Map.Entry entry = (Map.Entry) obj;
        if (entry != null) {
            JsonValue value = (JsonValue) entry.getValue();
            if (value != null) {
                String findValueForKeys = JsonValues.asString(value);
                if (findValueForKeys != null) {
                    if (StringUtils.isBlank(findValueForKeys)) {
                        findValueForKeys = null;
                    }
                    if (findValueForKeys != null) {
                        return findValueForKeys;
                    }
                }
            }
        }
        for (JsonValue is : map.values()) {
            String findValueForKeys = null;
            if (is instanceof JsonObject) {
                findValueForKeys = findValueForKeys(((JsonObject) is).content, set);
            } else if (is instanceof JsonArray) {
                for (JsonValue o : ((JsonArray) is).content) {
                    JsonObject jsonObject = o instanceof JsonObject ? (JsonObject) o : null;
                    if (jsonObject != null) {
                        findValueForKeys = findValueForKeys(jsonObject.content, set);
                    } else {
                        findValueForKeys = null;
                    }
                    if (findValueForKeys != null) {
                        break;
                    }
                }
            }
            if (findValueForKeys != null) {
                return findValueForKeys;
            }
        }
        return null;
    }

    /**
     * Returns an empty list when the payload is not a string or no reply is due; otherwise a
     * single reply. For media messages that succeed, the reply is a MEDIA_STATUS built after the
     * command has been applied.
     */
    public final List<CastMessage> handleMessage(CastMessage message) throws IOException {
        Object parsed;
        List<CastMessage> list = EmptyList.INSTANCE;
        if (message.payloadType != PayloadType.STRING) {
            return list;
        }
        String str = message.payloadUtf8;
        if (str == null) {
            return list;
        }
        // The parse is strict: trailing data after the first value, a syntax error, or a top-level
        // value that is not an object all become a Failure, so the caller gets INVALID_REQUEST.
        try {
            StreamParser streamParser = new StreamParser(str);
            JsonValue readValue = streamParser.readValue();
            streamParser.skipWhitespace();
            if (!streamParser.isAtEnd()) {
                throw new IllegalArgumentException("Trailing JSON data");
            }
            parsed = JsonValues.asMap(readValue);
        } catch (Throwable th) {
            parsed = new Failure(th);
        }
        Map<String, ? extends JsonValue> map = (Map) (parsed instanceof Failure ? null : parsed);
        if (map == null) {
            // The request id is 0 here because no map exists to read it from.
            return Singletons.singletonList(buildInvalidRequest(message, 0L));
        }
        JsonValue jsonValue = map.get("type");
        String rawType = jsonValue != null ? JsonValues.asString(jsonValue) : null;
        if (rawType == null) {
            return Singletons.singletonList(buildInvalidRequest(message, getRequestId(map)));
        }
        // Type matching ignores case, so "load" and "LOAD" are handled the same way; namespaces
        // must match exactly.
        String type = rawType.toUpperCase(Locale.ROOT);
        String namespace = message.namespace;
        switch (namespace) {
            case "urn:x-cast:com.google.cast.media": {
                long requestId = getRequestId(map);
                switch (type) {
                    case "LOAD": {
                        JsonValue mediaValue = map.get("media");
                        Map<String, ? extends JsonValue> map2 = mediaValue != null ? JsonValues.asMap(mediaValue) : null;
                        // A LOAD without a "media" object is INVALID_REQUEST, while a missing or
                        // unusable contentId is LOAD_FAILED.
                        if (map2 == null) {
                            return Singletons.singletonList(buildInvalidRequest(message, requestId));
                        }
                        JsonValue contentIdValue = map2.get("contentId");
                        String contentId = contentIdValue != null ? JsonValues.asString(contentIdValue) : null;
                        if (contentId == null) {
                            return Singletons.singletonList(buildLoadFailed(message, requestId));
                        }
                        // Media may be loaded over http or https.
                        Object parsedUrl;
                        try {
                            // Unlike sanitizeContentUrl, this check also accepts http. An http URL
                            // that is then routed to the web path fails that stricter https-only
                            // check and yields LOAD_FAILED.
                            URI uri = new URI(StringUtils.trim(contentId).toString());
                            if (StringMatcher.equalsIgnoreCase(uri.getScheme(), "http")
                                    || StringMatcher.equalsIgnoreCase(uri.getScheme(), "https")) {
                                String host = uri.getHost();
                                if (host != null && !StringUtils.isBlank(host) && uri.getUserInfo() == null) {
                                    parsedUrl = uri.toASCIIString();
                                } else {
                                    parsedUrl = null;
                                }
                            } else {
                                parsedUrl = null;
                            }
                        } catch (Throwable th) {
                            parsedUrl = new Failure(th);
                        }
                        String url = (String) (parsedUrl instanceof Failure ? null : parsedUrl);
                        if (url == null) {
                            return Singletons.singletonList(buildLoadFailed(message, requestId));
                        }
                        JsonValue jsonValue2 = map2.get("contentType");
                        String contentType = jsonValue2 != null ? JsonValues.asString(jsonValue2) : null;
                        if (contentType == null) {
                            contentType = "";
                        }
                        jsonValue2 = map2.get("metadata");
                        Map<String, ? extends JsonValue> map3 = jsonValue2 != null ? JsonValues.asMap(jsonValue2) : null;
                        JsonValue jsonValue3 = map3 != null ? map3.get("title") : null;
                        String title = jsonValue3 != null ? JsonValues.asString(jsonValue3) : null;
                        if (title == null) {
                            title = "";
                        }
                        // The app id comes from the top-level request, not from "media". It falls
                        // back to the app id stored by LAUNCH, then to "".
                        jsonValue3 = map.get("appId");
                        String launchAppId = jsonValue3 != null ? JsonValues.asString(jsonValue3) : null;
                        if (launchAppId == null) {
                            String str52 = this.appId;
                            launchAppId = str52 == null ? "" : str52;
                        }
                        // Ordinary media goes to the player; web content goes to the listener.
                        if (!launchAppId.equalsIgnoreCase("YOUR_CAST_APP_ID")
                                && !StringMatcher.startsWith(contentType, "text/html", true)) {
                            // resetSession ends any active web session first, sending STOP to the
                            // listener, so the player and a web session are never both current.
                            resetSession();
                            this.mediaTitle = title;
                            String didl;
                            // No DIDL metadata is sent when both the title and the content type
                            // are blank; the player gets only the URL.
                            if (StringUtils.isBlank(title) && StringUtils.isBlank(contentType)) {
                                didl = null;
                            } else {
                                StringBuilder builder = new StringBuilder();
                                // ISO control characters are dropped before trimming, truncating
                                // to 120 and escaping, so the title placed in the XML has no
                                // control characters.
                                for (int i = 0; i < title.length(); i++) {
                                    char charAt = title.charAt(i);
                                    if (!Character.isISOControl(charAt)) {
                                        builder.append(charAt);
                                    }
                                }
                                String escapedTitle = DlnaEventManager.escapeXml(
                                        StringUtils.truncate(120, StringUtils.trim(builder.toString()).toString()));
                                String mimeType = StringUtils.trim(contentType).toString();
                                // A content type that fails DidlText.mimeTypePattern, or is blank,
                                // is advertised as application/octet-stream in protocolInfo.
                                if (!DidlText.mimeTypePattern.matches(mimeType)) {
                                    mimeType = null;
                                }
                                String protocolMime = "";
                                if (mimeType != null) {
                                    protocolMime = mimeType;
                                }
                                String escapedMime = DlnaEventManager.escapeXml(
                                        StringUtils.isBlank(protocolMime) ? "application/octet-stream" : protocolMime);
                                String escapedUrl = DlnaEventManager.escapeXml(url);
                                didl = Support.appendTwo(Support.buildFiveParts("<DIDL-Lite><item><dc:title>",
                                        escapedTitle, "</dc:title><res protocolInfo=\"http-get:*:", escapedMime,
                                        ":*\">"), escapedUrl, "</res></item></DIDL-Lite>");
                            }
                            this.player.startPlayback(url, didl);
                            // An optional start offset is applied after startPlayback. Negative,
                            // NaN or infinite values are ignored, and the fractional part is
                            // dropped by the long cast.
                            JsonValue jsonValue4 = map.get("currentTime");
                            if (jsonValue4 != null) {
                                Double asDouble = JsonValues.asDouble(jsonValue4);
                                if (asDouble != null) {
                                    double doubleValue = asDouble.doubleValue();
                                    if (!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue) && doubleValue >= 0.0d) {
                                        this.player.seek((long) doubleValue);
                                    }
                                }
                            }
                            JsonValue autoplayValue = map.get("autoplay");
                            // Playback starts unless "autoplay" is exactly false. A missing key,
                            // or a value that is not a boolean, still plays.
                            if (autoplayValue != null
                                    ? !MediaUtil.objectsEqual(JsonValues.asBoolean(autoplayValue), Boolean.FALSE) : true) {
                                this.player.play();
                            }
                            break;
                        }
                        // The web path needs https. It stores the session, reports PAUSED only
                        // when autoplay is exactly false, and lets the listener open the page.
                        String webUrl = sanitizeContentUrl(url);
                        if (webUrl == null) {
                            return Singletons.singletonList(buildLoadFailed(message, requestId));
                        }
                        this.contentUrl = webUrl;
                        this.sessionTitle = title;
                        JsonValue jsonValue5 = map.get("autoplay");
                        this.playerState = (jsonValue5 != null
                                ? MediaUtil.objectsEqual(JsonValues.asBoolean(jsonValue5), Boolean.FALSE) : false)
                                ? "PAUSED" : "PLAYING";
                        this.listener.dispatch(new CastWebParams(launchAppId, webUrl, title));
                        break;
                    }
                    case "PLAY":
                        // During a web session, PLAY, PAUSE and STOP only change the reported
                        // state; the player is not touched.
                        if (this.contentUrl != null) {
                            this.playerState = "PLAYING";
                            break;
                        }
                        this.player.play();
                        break;
                    case "SEEK": {
                        jsonValue = map.get("currentTime");
                        if (jsonValue != null) {
                            Double asDouble2 = JsonValues.asDouble(jsonValue);
                            if (asDouble2 != null) {
                                double doubleValue2 = asDouble2.doubleValue();
                                // SEEK requires a finite, non-negative currentTime; anything else,
                                // including a missing value, is INVALID_REQUEST and no status is
                                // sent.
                                if (!Double.isInfinite(doubleValue2) && !Double.isNaN(doubleValue2) && doubleValue2 >= 0.0d) {
                                    this.player.seek((long) doubleValue2);
                                    break;
                                }
                            }
                        }
                        return Singletons.singletonList(buildInvalidRequest(message, requestId));
                    }
                    case "STOP":
                        if (this.contentUrl != null) {
                            resetSession();
                            break;
                        }
                        this.player.stop();
                        break;
                    case "GET_STATUS":
                        break;
                    case "PAUSE":
                        if (this.contentUrl != null) {
                            this.playerState = "PAUSED";
                            break;
                        }
                        this.player.pause();
                        break;
                    case "SET_VOLUME": {
                        jsonValue = map.get("volume");
                        Map<String, ? extends JsonValue> map4 = jsonValue != null ? JsonValues.asMap(jsonValue) : null;
                        if (map4 == null) {
                            return Singletons.singletonList(buildInvalidRequest(message, requestId));
                        }
                        // Both "level" and "muted" are optional inside "volume": a missing or
                        // non-numeric level is skipped silently. An out-of-range level rejects the
                        // whole request before "muted" is read.
                        jsonValue = map4.get("level");
                        if (jsonValue != null) {
                            Double asDouble3 = JsonValues.asDouble(jsonValue);
                            if (asDouble3 != null) {
                                double doubleValue3 = asDouble3.doubleValue();
                                if (Double.isInfinite(doubleValue3) || Double.isNaN(doubleValue3)
                                        || !(0.0d <= doubleValue3) || !(doubleValue3 <= 1.0d)) {
                                    return Singletons.singletonList(buildInvalidRequest(message, requestId));
                                }
                                // The 0..1 level is scaled to the player's integer volume by
                                // truncation, e.g. 0.5 becomes 50 and 1.0 becomes 100.
                                this.player.setVolume((int) (doubleValue3 * 100));
                            }
                        }
                        jsonValue = map4.get("muted");
                        if (jsonValue != null) {
                            Boolean asBoolean3 = JsonValues.asBoolean(jsonValue);
                            if (asBoolean3 != null) {
                                this.player.adjustVolume(asBoolean3);
                            }
                        }
                        break;
                    }
                    default:
                        return Singletons.singletonList(buildInvalidRequest(message, requestId));
                }
                // Reached after every successful media command. The status is read after the
                // command ran, so it reflects the new state.
                PlaybackStatus status = this.player.getStatus();
                String state;
                if (this.contentUrl != null) {
                    state = this.playerState;
                } else {
                    // Player states map by ordinal: 0 and 1 are IDLE, 2 PLAYING, 3 PAUSED, 4
                    // BUFFERING; any other ordinal throws instead of replying.
                    int ordinal = status.state.ordinal();
                    if (ordinal == 0 || ordinal == 1) {
                        state = "IDLE";
                    } else if (ordinal == 2) {
                        state = "PLAYING";
                    } else if (ordinal == 3) {
                        state = "PAUSED";
                    } else if (ordinal == 4) {
                        state = "BUFFERING";
                    } else {
                        throw new UnexpectedStateException("Unexpected player state: " + status.state);
                    }
                }
                String webUrl = this.contentUrl;
                // The reported content id is the web URL if a session is active, else the player's
                // track URI when non-blank. With neither, the status array is empty.
                String currentContentId = webUrl == null ? (StringUtils.isBlank(status.trackUri) ? null : status.trackUri) : webUrl;
                JsonArray statusArray;
                if (currentContentId == null) {
                    JsonValue[] jsonValueArr = new JsonValue[0];
                    statusArray = new JsonArray(ArrayUtil.asList(jsonValueArr));
                } else {
                    // A web session reports position and duration 0, content type text/html and
                    // stream type LIVE. Native playback reports the player's position and duration
                    // as video/mp4, BUFFERED.
                    KeyValuePair currentTime = new KeyValuePair("currentTime",
                            new JsonNumber((double) (webUrl != null ? 0L : status.position)));
                    KeyValuePair contentIdPair = new KeyValuePair("contentId", new JsonString(currentContentId));
                    KeyValuePair contentTypePair = new KeyValuePair("contentType",
                            new JsonString(this.contentUrl != null ? "text/html" : "video/mp4"));
                    KeyValuePair duration = new KeyValuePair("duration",
                            new JsonNumber((double) (this.contentUrl != null ? 0L : status.duration)));
                    KeyValuePair metadataType = new KeyValuePair("metadataType", new JsonNumber(0.0d));
                    JsonObject metadata = buildObject(metadataType, new KeyValuePair("title",
                            new JsonString(this.contentUrl != null ? this.sessionTitle : this.mediaTitle)));
                    KeyValuePair metadataPair = new KeyValuePair("metadata", metadata);
                    JsonObject media = buildObject(contentIdPair, contentTypePair, duration, metadataPair,
                            new KeyValuePair("streamType", new JsonString(this.contentUrl != null ? "LIVE" : "BUFFERED")));
                    KeyValuePair mediaPair = new KeyValuePair("media", media);
                    KeyValuePair mediaSessionId = new KeyValuePair("mediaSessionId", new JsonNumber(1.0d));
                    // The rate is 1 only in the PLAYING state and 0 otherwise, including
                    // BUFFERING.
                    KeyValuePair playbackRate = new KeyValuePair("playbackRate",
                            new JsonNumber(state.equals("PLAYING") ? 1.0d : 0.0d));
                    KeyValuePair playerStatePair = new KeyValuePair("playerState", new JsonString(state));
                    KeyValuePair supportedMediaCommands = new KeyValuePair("supportedMediaCommands", new JsonNumber(15.0d));
                    // The player's 0..100 volume is scaled back to 0..1, e.g. 57 becomes 0.57.
                    KeyValuePair level = new KeyValuePair("level", new JsonNumber(status.volume / 100.0));
                    JsonObject volume = buildObject(level, new KeyValuePair("muted", new JsonLiteral(status.muted)));
                    JsonValue[] jsonValueArr = {buildObject(currentTime, mediaPair, mediaSessionId, playbackRate,
                            playerStatePair, supportedMediaCommands, new KeyValuePair("volume", volume))};
                    statusArray = new JsonArray(ArrayUtil.asList(jsonValueArr));
                }
                KeyValuePair requestIdPair = new KeyValuePair("requestId", new JsonNumber((double) requestId));
                KeyValuePair statusPair = new KeyValuePair("status", statusArray);
                return Singletons.singletonList(buildReply(message, "urn:x-cast:com.google.cast.media",
                        buildObject(requestIdPair, statusPair, new KeyValuePair("type", new JsonString("MEDIA_STATUS")))));
            }
            case "urn:x-cast:com.google.cast.tp.heartbeat":
                // Only PING gets a reply (PONG); other heartbeat types return the empty list.
                if (type.equals("PING")) {
                    jsonValue = new JsonString("PONG");
                    list = Singletons.singletonList(buildReply(message, "urn:x-cast:com.google.cast.tp.heartbeat",
                            buildObject(new KeyValuePair("type", jsonValue))));
                }
                return list;
            case "urn:x-cast:com.google.cast.tp.connection":
                // Connection messages need no reply.
                if (!type.equals("CONNECT")) {
                    type.equals("CLOSE");
                }
                return list;
            case "urn:x-cast:com.google.cast.receiver": {
                long requestId2 = getRequestId(map);
                switch (type) {
                    case "LAUNCH": {
                        jsonValue = map.get("appId");
                        String launchedAppId;
                        // A missing or non-string appId falls back to a fixed default id. The
                        // stored id then appears in every later RECEIVER_STATUS.
                        if (jsonValue == null || (launchedAppId = JsonValues.asString(jsonValue)) == null) {
                            launchedAppId = "CC1AD845";
                        }
                        this.appId = launchedAppId;
                        return Singletons.singletonList(buildReceiverStatus(message, requestId2));
                    }
                    case "STOP":
                        // Receiver STOP stops the player and ends any web session, so a STOP
                        // signal reaches the listener only if one was active. It then clears the
                        // app id.
                        this.player.stop();
                        resetSession();
                        this.appId = null;
                        return Singletons.singletonList(buildReceiverStatus(message, requestId2));
                    case "GET_STATUS":
                        return Singletons.singletonList(buildReceiverStatus(message, requestId2));
                    default:
                        return Singletons.singletonList(buildInvalidRequest(message, requestId2));
                }
            }
            default:
                break;
        }
        // Only messages on other namespaces get here, because every case above returns. Their
        // payload is searched, nested objects included, for a content URL, app id and title.
        String foundUrl = findValueForKeys(map, CONTENT_URL_KEYS);
        if (foundUrl != null) {
            String sanitizeContentUrl = sanitizeContentUrl(foundUrl);
            if (sanitizeContentUrl == null) {
                return Singletons.singletonList(buildInvalidRequest(message, getRequestId(map)));
            }
            String str42 = findValueForKeys(map, APP_ID_KEYS);
            if (str42 == null) {
                String str52 = this.appId;
                // The app id falls back to the stored launch id, then to "cast-web"; the title
                // falls back to "".
                str42 = str52 == null ? "cast-web" : str52;
            }
            String str52 = findValueForKeys(map, TITLE_KEYS);
            if (str52 == null) {
                str52 = "";
            }
            // A generic message always starts the web session in the PLAYING state and is
            // acknowledged with ACK on its own namespace.
            this.contentUrl = sanitizeContentUrl;
            this.sessionTitle = str52;
            this.playerState = "PLAYING";
            this.listener.dispatch(new CastWebParams(str42, sanitizeContentUrl, str52));
            return Singletons.singletonList(buildReply(message, namespace, buildObject(
                    new KeyValuePair("requestId", new JsonNumber((double) getRequestId(map))),
                    new KeyValuePair("type", new JsonString("ACK")))));
        }
        return list;
    }

    /**
     * Builds a RECEIVER_STATUS reply with the request id j. It lists one application only while
     * appId is set and always reports the player's current volume and mute state.
     */
    public final CastMessage buildReceiverStatus(CastMessage message, long j) {
        JsonArray jsonArray;
        PlaybackStatus status = this.player.getStatus();
        String str2 = this.appId;
        if (str2 != null) {
            KeyValuePair appIdPair = new KeyValuePair("appId", new JsonString(str2));
            KeyValuePair displayName = new KeyValuePair("displayName", new JsonString("VELMORA"));
            KeyValuePair isIdleScreen = new KeyValuePair("isIdleScreen", new JsonLiteral(false));
            KeyValuePair sessionIdPair = new KeyValuePair("sessionId", new JsonString(this.sessionId));
            KeyValuePair statusText = new KeyValuePair("statusText", new JsonString("Ready to cast"));
            JsonValue[] jsonValueArr = {buildObject(appIdPair, displayName, isIdleScreen, sessionIdPair, statusText,
                    new KeyValuePair("transportId", new JsonString("velmora-transport-1")))};
            jsonArray = new JsonArray(ArrayUtil.asList(jsonValueArr));
        } else {
            JsonValue[] jsonValueArr = new JsonValue[0];
            jsonArray = new JsonArray(ArrayUtil.asList(jsonValueArr));
        }
        KeyValuePair requestIdPair = new KeyValuePair("requestId", new JsonNumber((double) j));
        KeyValuePair typePair = new KeyValuePair("type", new JsonString("RECEIVER_STATUS"));
        KeyValuePair applications = new KeyValuePair("applications", jsonArray);
        KeyValuePair isActiveInput = new KeyValuePair("isActiveInput", new JsonLiteral(true));
        KeyValuePair standBy = new KeyValuePair("standBy", new JsonLiteral(false));
        KeyValuePair controlType = new KeyValuePair("controlType", new JsonString("attenuation"));
        KeyValuePair level = new KeyValuePair("level", new JsonNumber(status.volume / 100.0));
        KeyValuePair muted = new KeyValuePair("muted", new JsonLiteral(status.muted));
        // Volume level is the player's 0..100 volume divided by 100, with a fixed step interval of
        // 0.05.
        JsonObject volume = buildObject(controlType, level, muted, new KeyValuePair("stepInterval", new JsonNumber(0.05d)));
        JsonObject statusObject = buildObject(applications, isActiveInput, standBy, new KeyValuePair("volume", volume));
        return buildReply(message, "urn:x-cast:com.google.cast.receiver",
                buildObject(requestIdPair, typePair, new KeyValuePair("status", statusObject)));
    }

    /**
     * The listener gets STOP only when a web session was active, so calling this with no session
     * is silent. The fields are then set back to the values the constructor gives them.
     */
    public final void resetSession() {
        if (this.contentUrl != null) {
            this.listener.dispatch(StopSignal.STOP);
        }
        this.contentUrl = null;
        this.sessionTitle = "";
        this.playerState = "IDLE";
    }

    /**
     * Replies on the request's own namespace, unlike buildLoadFailed, which always uses the media
     * namespace.
     */
    public static CastMessage buildInvalidRequest(CastMessage message, long requestId) {
        return buildReply(message, message.namespace, buildObject(new KeyValuePair("requestId", new JsonNumber((double) requestId)), new KeyValuePair("type", new JsonString("INVALID_REQUEST"))));
    }

    public static CastMessage buildLoadFailed(CastMessage message, long j) {
        return buildReply(message, "urn:x-cast:com.google.cast.media", buildObject(new KeyValuePair("requestId", new JsonNumber((double) j)), new KeyValuePair("type", new JsonString("LOAD_FAILED"))));
    }

    /**
     * Serializes the object into a string payload sent from "receiver-0" back to the request's
     * source id, on namespace str.
     */
    public static CastMessage buildReply(CastMessage message, String str, JsonObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        MediaHelper.writeJsonValue(builder, jsonObject);
        String payload = builder.toString();
        return new CastMessage("receiver-0", message.sourceId, str, PayloadType.STRING, payload, null);
    }

    public static JsonObject buildObject(KeyValuePair... pairs) {
        return new JsonObject(Ranges.toMap((KeyValuePair[]) Arrays.copyOf(pairs, pairs.length)));
    }

    /**
     * Finite, non-negative numbers are truncated to long, e.g. 7.9 gives 7. A missing,
     * non-numeric, negative, NaN or infinite id gives 0.
     */
    public static long getRequestId(Map<String, ? extends JsonValue> map) {
        JsonValue jsonValue = (JsonValue) map.get("requestId");
        if (jsonValue != null) {
            Double asDouble = JsonValues.asDouble(jsonValue);
            if (asDouble != null) {
                double doubleValue = asDouble.doubleValue();
                if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue) || !(doubleValue >= 0.0d)) {
                    asDouble = null;
                }
                if (asDouble != null) {
                    return (long) asDouble.doubleValue();
                }
            }
        }
        return 0L;
    }

    /** Returns the normalized URL if it is an https URL with a host and no user info, else null. */
    public static String sanitizeContentUrl(String str) {
        Object result;
        try {
            URI uri = new URI(StringUtils.trim(str).toString());
            result = null;
            if (StringMatcher.equalsIgnoreCase(uri.getScheme(), "https")) {
                String host = uri.getHost();
                if (host != null) {
                    if (!StringUtils.isBlank(host) && uri.getUserInfo() == null) {
                        result = uri.toASCIIString();
                    }
                }
            }
        } catch (Throwable th) {
            result = new Failure(th);
        }
        return (String) (result instanceof Failure ? null : result);
    }
}
