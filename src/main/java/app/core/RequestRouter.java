/*
 * Turns each incoming RTSP-style request into a response. handleRequest first records the request
 * with senderIdentity, then tries OPTIONS, the device-info reply, a chain of method-plus-path
 * routes and finally the generic method sets, returning the first match and 404 otherwise.
 * Playback routes parse their input and pass an event to eventSink through acceptEvent. Setup
 * routes go to the optional codec, setup handler or PairingSession, and answer 501 when that
 * collaborator is null. handlePairVerify runs a two-message key agreement whose state lives on
 * pairingSession between calls, so phase 1 must come before phase 2; close releases the setup
 * handler.
 */
package app.core;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * All fields are final, so the state that changes between requests lives on pairingSession,
 * streamSession and senderIdentity. Being AutoCloseable lets an owner shut down the setup handler
 * with try-with-resources.
 */
public final class RequestRouter implements AutoCloseable {
    
    public static final Set<String> infoPaths = ActivityHelpers.setOf(new String[]{"/info", "/server-info"});
    /**
     * Reached only after the guarded SETUP, RECORD and ANNOUNCE routes fail their setup-handler
     * check, so these methods get 501 exactly when no setup handler was supplied. OPTIONS
     * advertises them under the same condition.
     */
    public static final Set<String> notImplementedMethods = ActivityHelpers.setOf(new String[]{"ANNOUNCE", "SETUP", "RECORD"});
    /**
     * Fallback set answered with 200 and an empty body. TEARDOWN ends up here only when
     * streamSession is null, because the TEARDOWN route above takes it otherwise.
     */
    public static final Set<String> keepAliveMethods = ActivityHelpers.setOf(new String[]{"GET_PARAMETER", "SET_PARAMETER", "FLUSH", "PAUSE", "TEARDOWN"});
    public final DeviceConfig deviceInfo;
    public final EventSink eventSink;
    /**
     * May be null; POST /fp-setup then answers 501 instead of calling it.
     */
    public final FairPlayCodec fairPlaySetup;
    /**
     * May be null; SETUP, RECORD, TEARDOWN and ANNOUNCE are only routed to it when it is present,
     * and close skips it.
     */
    public final AirPlaySetupHandler streamSession;
    /**
     * May be null; pair-setup and pair-verify then answer 501. When present, its verifyState,
     * sharedSecret and sessionKey fields are rewritten by handlePairVerify.
     */
    public final PairingSession pairingSession;
    /**
     * Invoked on every GET /scrub; its result is cast to PlaybackStatus, so it must return one.
     */
    public final Function0 playbackSnapshot;
    /**
     * Invoked on every device-info request; its result is cast to Boolean and picks the flags
     * value.
     */
    public final Function0 receiverSessionActive;
    public final SenderIdentity senderIdentity;

    public RequestRouter(DeviceConfig deviceInfo, EventSink eventSink, FairPlayCodec fairPlaySetup, 
            AirPlaySetupHandler streamSession, PairingSession pairingSession, Function0 playbackSnapshot, 
            Function0 receiverSessionActive, SenderIdentity senderIdentity) {
        // Only these three arguments are checked here. fairPlaySetup, streamSession and
        // pairingSession may be null and are tested on each request that needs them.
        MediaUtil.checkNotNullParameter(playbackSnapshot, "playbackSnapshot");
        MediaUtil.checkNotNullParameter(receiverSessionActive, "receiverSessionActive");
        MediaUtil.checkNotNullParameter(senderIdentity, "senderIdentity");
        this.deviceInfo = deviceInfo;
        this.eventSink = eventSink;
        this.fairPlaySetup = fairPlaySetup;
        this.streamSession = streamSession;
        this.pairingSession = pairingSession;
        this.playbackSnapshot = playbackSnapshot;
        this.receiverSessionActive = receiverSessionActive;
        this.senderIdentity = senderIdentity;
    }

    /**
     * Returns the value of the first query parameter whose name equals name ignoring case, or null
     * when none matches. The query is everything after the first '?', split on '&'. A pair without
     * '=' counts as its own name with value "". For uri "/scrub?Position=12.5&x=1" and name
     * "position", the first pair matches and "12.5" is returned.
     */
    public static String queryParam(RtspRequest rtspRequest, String name) {
        String query = StringUtils.substringAfter(rtspRequest.uri, '?', "");
        String value = null;
        Object next = null;
        Iterator it = StringUtils.split(query, new char[]{'&'}, 0, 6).iterator();
        while (true) {
            if (!it.hasNext()) {
                // Leaving next null marks "no match", which the null check below turns into a null
                // result.
                next = null;
                break;
            }
            next = it.next();
            String pair = (String) next;
            if (StringUtils.substringBefore(pair, '=', pair).equalsIgnoreCase(name)) {
                break;
            }
        }
        String match = (String) next;
        if (match != null) {
            value = StringUtils.substringAfter(match, '=', "");
        }
        return value;
    }

    public static String findHeaderValue(String text, String name) {
        String line;
        Iterator it = StringUtils.lines(text).iterator();
        while (true) {
            if (!it.hasNext()) {
                line = null;
                break;
            }
            line = StringUtils.trim((String) it.next()).toString();
            if (StringMatcher.startsWith(line, name.concat(":"), true)) {
                break;
            }
        }
        String match = line;
        if (match != null) {
            return StringUtils.trim(StringUtils.substringAfter(match, ':', match)).toString();
        }
        return null;
    }

    @Override // java.lang.AutoCloseable
    public void close() {
        // streamSession is optional; without one there is nothing to release.
        AirPlaySetupHandler castSession = this.streamSession;
        if (castSession != null) {
            castSession.close();
        }
    }

    /**
     * Shared tail of every event route (play, stop, scrub, rate, photo). It hands the event to
     * eventSink and answers 200 with no headers and an empty body. If onEvent throws, the
     * exception propagates and no response is built.
     */
    public final RtspResponse acceptEvent(AirPlayEvent airPlayEvent) {
        this.eventSink.onEvent(airPlayEvent);
        return new RtspResponse(200, "OK", EmptyHeaders.EMPTY, new byte[0]);
    }

    /**
     * Routes are checked in a fixed order and the first that applies wins. Paths are compared
     * after cutting at '?', so "/stop?x=1" still matches "/stop". When streamSession is null, the
     * guarded SETUP, RECORD and ANNOUNCE routes fall through to notImplementedMethods (501) and
     * TEARDOWN falls through to keepAliveMethods (200). Anything unmatched, including a POST to an
     * unknown path, gets 404.
     */
    public final RtspResponse handleRequest(RtspRequest rtspRequest) {
        MediaUtil.checkNotNullParameter(rtspRequest, "request");
        // Recorded before any routing, so even rejected or unknown requests reach senderIdentity.
        this.senderIdentity.recordRequest(rtspRequest);
        String method = rtspRequest.method;
        AirPlaySetupHandler setupHandler = this.streamSession;
        // The Public header lists ANNOUNCE, SETUP and RECORD only when a setup handler exists,
        // which matches the 501 they get without one.
        if (method.equals("OPTIONS")) {
            StringBuilder builder = new StringBuilder("PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, GET, POST, PUT");
            if (setupHandler != null) {
                builder.append(", ANNOUNCE, SETUP, RECORD");
            }
            String publicMethods = builder.toString();
            MediaUtil.checkNotNullExpressionValue(publicMethods, "toString(...)");
            return new RtspResponse(200, "OK", Ranges.singletonMapOf(new AudioSink("Public", publicMethods)), new byte[0]);
        }
        // The reply is a binary property list describing this device, built from deviceInfo plus
        // fixed values. CommonUtils.isCacheableRequest decides which requests get it.
        if (CommonUtils.isCacheableRequest(rtspRequest)) {
            // flags is 131076 when the receiver session is active and 4 otherwise; the same number
            // is sent as both flags and statusFlags.
            long flags = ((Boolean) this.receiverSessionActive.invoke()).booleanValue() ? 131076L : 4L;
            // The two format entries have identical input and output masks and differ only in
            // their type, 100 or 101.
            CounterStore audioFormat100 = PlistBuilders.storeOf(new AudioSink("type", PlistBuilders.counterOf(100)), new AudioSink("audioInputFormats", new CounterEntry(67108860L)), new AudioSink("audioOutputFormats", new CounterEntry(67108860L)));
            CounterStore audioFormat101 = PlistBuilders.storeOf(new AudioSink("type", PlistBuilders.counterOf(101)), new AudioSink("audioInputFormats", new CounterEntry(67108860L)), new AudioSink("audioOutputFormats", new CounterEntry(67108860L)));
            PlistArray audioFormats = PlistBuilders.arrayOf(audioFormat100, audioFormat101);
            // The latency entries use the same two types, each with the default audio type and
            // zero input latency.
            CounterStore audioLatency100 = PlistBuilders.storeOf(new AudioSink("type", PlistBuilders.counterOf(100)), new AudioSink("audioType", PlistBuilders.stringOf("default")), new AudioSink("inputLatencyMicros", PlistBuilders.counterOf(0)));
            CounterStore audioLatency101 = PlistBuilders.storeOf(new AudioSink("type", PlistBuilders.counterOf(101)), new AudioSink("audioType", PlistBuilders.stringOf("default")), new AudioSink("inputLatencyMicros", PlistBuilders.counterOf(0)));
            PlistArray audioLatencies = PlistBuilders.arrayOf(audioLatency100, audioLatency101);
            DeviceConfig deviceConfig = this.deviceInfo;
            String uuid = deviceConfig.uuid;
            // Rates outside 20..240 Hz fall back to 60
            float refreshRate = deviceConfig.refreshRate;
            // For example, 59.94 passes the range check and rounds to 60, while 300, 10 or NaN are
            // replaced by the fallback 60.
            Float validRefreshRate = refreshRate;
            if (Float.isInfinite(refreshRate) || Float.isNaN(refreshRate) || !(20.0F <= refreshRate) || !(refreshRate <= 240.0F)) {
                validRefreshRate = null;
            }
            int refreshRateValue = Preconditions.roundToInt(validRefreshRate != null ? validRefreshRate.floatValue() : 60.0F);
            // maxFps follows the same 20..240 rule and fallback independently of refreshRate; a
            // configured 144 is sent as 144.
            float maxFps = deviceConfig.maxFps;
            Float validMaxFps = maxFps;
            if (Float.isInfinite(maxFps) || Float.isNaN(maxFps) || !(20.0F <= maxFps) || !(maxFps <= 240.0F)) {
                validMaxFps = null;
            }
            int maxFpsValue = Preconditions.roundToInt(validMaxFps != null ? validMaxFps.floatValue() : 60.0F);
            // The single display always reports 1920x1080 in both size pairs and a fixed features
            // value. Only uuid, refreshRate and maxFPS come from deviceConfig.
            CounterStore display = PlistBuilders.storeOf(new AudioSink("uuid", PlistBuilders.stringOf(uuid)), new AudioSink("width", PlistBuilders.counterOf(1920)), new AudioSink("height", PlistBuilders.counterOf(1080)), new AudioSink("widthPixels", PlistBuilders.counterOf(1920)), new AudioSink("heightPixels", PlistBuilders.counterOf(1080)), new AudioSink("widthPhysical", BooleanValue.FALSE), new AudioSink("heightPhysical", BooleanValue.FALSE), new AudioSink("refreshRate", PlistBuilders.counterOf(refreshRateValue)), new AudioSink("maxFPS", PlistBuilders.counterOf(maxFpsValue)), new AudioSink("rotation", BooleanValue.FALSE), new AudioSink("overscanned", BooleanValue.FALSE), new AudioSink("features", PlistBuilders.counterOf(14)));
            PlistArray displays = PlistBuilders.arrayOf(display);
            // macAddress is sent under three keys, uuid under pi, psi and gid, and sourceVersion
            // under two keys, so changing one config value changes all of its keys.
            CounterStore info = PlistBuilders.storeOf(new AudioSink("name", PlistBuilders.stringOf(deviceConfig.name)), new AudioSink("model", PlistBuilders.stringOf(deviceConfig.model)), new AudioSink("macAddress", PlistBuilders.stringOf(deviceConfig.macAddress)), new AudioSink("deviceID", PlistBuilders.stringOf(deviceConfig.macAddress)), new AudioSink("deviceid", PlistBuilders.stringOf(deviceConfig.macAddress)), new AudioSink("pk", PlistBuilders.stringOf(deviceConfig.publicKey)), new AudioSink("pi", PlistBuilders.stringOf(uuid)), new AudioSink("psi", PlistBuilders.stringOf(uuid)), new AudioSink("gid", PlistBuilders.stringOf(uuid)), new AudioSink("features", new CounterEntry(130233139191L)), new AudioSink("flags", new CounterEntry(flags)), new AudioSink("statusFlags", new CounterEntry(flags)), new AudioSink("protovers", PlistBuilders.stringOf("1.1")), new AudioSink("srcvers", PlistBuilders.stringOf(deviceConfig.sourceVersion)), new AudioSink("sourceVersion", PlistBuilders.stringOf(deviceConfig.sourceVersion)), new AudioSink("vv", PlistBuilders.counterOf(2)), new AudioSink("keepAliveLowPower", PlistBuilders.counterOf(1)), new AudioSink("keepAliveSendStatsAsBody", PlistBuilders.counterOf(1)), new AudioSink("initialVolume", new PlistReal(1.0)), new AudioSink("audioFormats", audioFormats), new AudioSink("audioLatencies", audioLatencies), new AudioSink("displays", displays));
            Object plist = BinaryPlist.MAGIC;
            // The dictionary above becomes the body; the only header is the binary-plist content
            // type.
            return new RtspResponse(200, "OK", MapUtils.mapOf("Content-Type", "application/x-apple-binary-plist"), BinaryPlist.serialize(info));
        }
        byte[] body = rtspRequest.body;
        String uri = rtspRequest.uri;
        // The media URL is looked for in three places, in this order: the content-location header,
        // a "Content-Location:" text line in the body, and a Content-Location key followed by a
        // string element in an XML property-list body.
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/play")) {
            Charset charset = StandardCharsets.UTF_8;
            MediaUtil.checkNotNullExpressionValue(charset, "UTF_8");
            // Decoded as UTF-8 once; every text and XML search below works on this string.
            String bodyText = new String(body, charset);
            String location = rtspRequest.header("content-location");
            if (location == null) {
                location = findHeaderValue(bodyText, "Content-Location");
            }
            if (location == null) {
                String quotedKey = Pattern.quote("Content-Location");
                MediaUtil.checkNotNullExpressionValue(quotedKey, "quote(...)");
                String regex = "<key>\\s*" + quotedKey + "\\s*</key>\\s*<string>(.*?)</string>";
                Iterable options = ActivityHelpers.setOf(new PatternOption[]{PatternOption.IGNORE_CASE, PatternOption.DOT_MATCHES_ALL});
                int optionFlags = 0;
                // The option flags are ORed together and converted by DeviceNames.toFlags before
                // compiling.
                for (PatternOption option : (Iterable<PatternOption>) options) {
                    optionFlags |= option.flag;
                }
                Pattern pattern = Pattern.compile(regex, DeviceNames.toFlags(optionFlags));
                MediaUtil.checkNotNullExpressionValue(pattern, "compile(...)");
                Matcher matcher = pattern.matcher(bodyText);
                MediaUtil.checkNotNullExpressionValue(matcher, "matcher(...)");
                RegexMatch match = MediaUtil.findMatch(matcher, 0, bodyText);
                String group;
                if (match != null && (group = (String) ((MatchGroups) match.groups()).get(1)) != null) {
                    location = StringUtils.trim(group).toString();
                } else {
                    location = null;
                }
            }
            // All three sources failed, so the request is rejected with a plain-text reason.
            if (location == null) {
                return new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Missing Content-Location".getBytes(StandardCharsets.UTF_8));
            }
            String unescaped = StringMatcher.replace(StringMatcher.replace(StringMatcher.replace(StringMatcher.replace(StringMatcher.replace(location, "&lt;", "<"), "&gt;", ">"), "&quot;", "\""), "&apos;", "'"), "&amp;", "&");
            // Only http(s) URLs with a host and without user info are accepted
            Object parsed;
            try {
                // A malformed URI throws here. The catch turns that into a FailureResult, so it
                // ends in the same 400 as an unsupported scheme.
                URI mediaUri = new URI(StringUtils.trim(unescaped).toString());
                if (StringMatcher.equalsText(mediaUri.getScheme(), "http") || StringMatcher.equalsText(mediaUri.getScheme(), "https")) {
                    String host = mediaUri.getHost();
                    if (host != null && !StringUtils.isBlank(host) && mediaUri.getUserInfo() == null) {
                        // toASCIIString percent-encodes any non-ASCII characters, so the event
                        // carries an ASCII URL.
                        parsed = mediaUri.toASCIIString();
                    } else {
                        parsed = null;
                    }
                } else {
                    parsed = null;
                }
            } catch (Throwable e) {
                parsed = new FailureResult(e);
            }
            String mediaUrl = (String) (parsed instanceof FailureResult ? null : parsed);
            if (mediaUrl == null) {
                return new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Unsupported media URL".getBytes(StandardCharsets.UTF_8));
            }
            // The start position uses the same three-source order as the location, and a header
            // that does not parse as a number also falls back to the body. A missing or unparsable
            // position does not reject the request; the event then carries null.
            String startHeader = rtspRequest.header("start-position");
            Double startPosition;
            if (startHeader == null || (startPosition = StringsKt.toDoubleOrNull(startHeader)) == null) {
                String startValue = findHeaderValue(bodyText, "Start-Position");
                if (startValue != null) {
                    startPosition = StringsKt.toDoubleOrNull(startValue);
                } else {
                    startPosition = null;
                }
                if (startPosition == null) {
                    String quotedKey = Pattern.quote("Start-Position");
                    MediaUtil.checkNotNullExpressionValue(quotedKey, "quote(...)");
                    // Same pattern shape as for the location, but the value must sit in a real
                    // element: <key>Start-Position</key><real>0.25</real> gives 0.25.
                    String regex = "<key>\\s*" + quotedKey + "\\s*</key>\\s*<real>(.*?)</real>";
                    Iterable options = ActivityHelpers.setOf(new PatternOption[]{PatternOption.IGNORE_CASE, PatternOption.DOT_MATCHES_ALL});
                    int optionFlags = 0;
                    for (PatternOption option : (Iterable<PatternOption>) options) {
                        optionFlags |= option.flag;
                    }
                    Pattern pattern = Pattern.compile(regex, DeviceNames.toFlags(optionFlags));
                    MediaUtil.checkNotNullExpressionValue(pattern, "compile(...)");
                    Matcher matcher = pattern.matcher(bodyText);
                    MediaUtil.checkNotNullExpressionValue(matcher, "matcher(...)");
                    RegexMatch match = MediaUtil.findMatch(matcher, 0, bodyText);
                    if (match != null) {
                        String group = (String) ((MatchGroups) match.groups()).get(1);
                        if (group != null) {
                            String trimmed = StringUtils.trim(group).toString();
                            if (trimmed != null) {
                                startPosition = StringsKt.toDoubleOrNull(trimmed);
                            } else {
                                startPosition = null;
                            }
                        } else {
                            startPosition = null;
                        }
                    } else {
                        startPosition = null;
                    }
                }
            }
            return acceptEvent(new PlayEvent(mediaUrl, startPosition));
        }
        // Stop carries no data; any body or query is ignored.
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/stop")) {
            return acceptEvent(StopEvent.INSTANCE);
        }
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/scrub")) {
            Double position = null;
            // The position comes from the query string, not the body.
            String positionParam = queryParam(rtspRequest, "position");
            if (positionParam != null) {
                position = StringsKt.toDoubleOrNull(positionParam);
            }
            // Only finite, non-negative values pass, and 0 is accepted. "NaN" and "-1" parse as
            // numbers but are rejected as invalid.
            if (position != null && !Double.isNaN(position.doubleValue()) && !Double.isInfinite(position.doubleValue()) && position.doubleValue() >= 0.0d) {
                return acceptEvent(new ScrubEvent(position.doubleValue()));
            }
            // A value that fails to parse, such as "abc", leaves position null and is reported as
            // missing rather than invalid.
            if (position != null) {
                return new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Invalid position".getBytes(StandardCharsets.UTF_8));
            }
            return new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Missing position".getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("GET") && StringUtils.substringBefore(uri, '?', uri).equals("/scrub")) {
            PlaybackStatus playbackStatus = (PlaybackStatus) this.playbackSnapshot.invoke();
            // A non-positive duration is treated as unknown, and position is then only floored at
            // 0. Otherwise position is clamped into [0, duration]: duration 120 with position 150
            // reports 120.
            long duration = Ranges.coerceAtLeast(playbackStatus.duration, 0L);
            Long knownDuration = duration > 0 ? Long.valueOf(duration) : null;
            long position = Ranges.coerceIn(playbackStatus.position, 0L, knownDuration != null ? knownDuration.longValue() : Long.MAX_VALUE);
            Map headers = MapUtils.mapOf("Content-Type", "text/parameters");
            // Locale.US keeps the digits ASCII whatever the default locale, which the US_ASCII
            // encoding below relies on. Values are whole numbers with a fixed ".000000" suffix,
            // e.g. "duration: 120.000000\r\nposition: 45.000000\r\n".
            String parameters = String.format(Locale.US, "duration: %d.000000\r\nposition: %d.000000\r\n", Arrays.copyOf(new Object[]{Long.valueOf(duration), Long.valueOf(position)}, 2));
            return new RtspResponse(200, "OK", headers, parameters.getBytes(StandardCharsets.US_ASCII));
        }
        // Same validation and error split as POST /scrub, reading the query parameter named value;
        // a rate of 0 is accepted.
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/rate")) {
            Double rate = null;
            String rateParam = queryParam(rtspRequest, "value");
            if (rateParam != null) {
                rate = StringsKt.toDoubleOrNull(rateParam);
            }
            if (rate != null && !Double.isNaN(rate.doubleValue()) && !Double.isInfinite(rate.doubleValue()) && rate.doubleValue() >= 0.0d) {
                return acceptEvent(new RateEvent(rate.doubleValue()));
            }
            if (rate != null) {
                return new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Invalid value".getBytes(StandardCharsets.UTF_8));
            }
            return new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Missing value".getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("PUT") && StringUtils.substringBefore(uri, '?', uri).equals("/photo")) {
            // An empty body is rejected. Otherwise the event carries the raw bytes and the
            // content-type header, which is null when the request has none.
            return body.length == 0 ? new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Empty photo".getBytes(StandardCharsets.UTF_8)) : acceptEvent(new PhotoEvent(rtspRequest.header("content-type"), body));
        }
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/fp-setup")) {
            FairPlayCodec fairPlaySetupService = this.fairPlaySetup;
            if (fairPlaySetupService != null) {
                // A null result means the payload was not accepted and gives 400; a non-null reply
                // is returned as raw octets.
                byte[] setupReply = fairPlaySetupService.processSetup(body);
                return setupReply == null ? new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Unsupported FairPlay setup payload".getBytes(StandardCharsets.UTF_8)) : new RtspResponse(200, "OK", MapUtils.mapOf("Content-Type", "application/octet-stream"), setupReply);
            }
            // No codec was supplied, so the route is answered as not implemented.
            return new RtspResponse(501, "Not Implemented", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Not implemented".getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/pair-setup")) {
            PairingSession pairingSession = this.pairingSession;
            if (pairingSession != null) {
                byte[] setupReply;
                // Only a 32-byte body is accepted, and its contents are not read. The reply is the
                // 32-byte encoding of the public half of pairingSession.identityKey.
                if (body.length != 32) {
                    AppLogger.warn("AirPlayPairing", "Rejected pair-setup body length " + body.length);
                    setupReply = null;
                } else {
                    AppLogger.info("AirPlayPairing", "Accepted pair-setup probe");
                    Ed25519PublicKeyParameters publicKey = pairingSession.identityKey.generatePublicKey();
                    setupReply = new byte[32];
                    publicKey.encode(setupReply, 0);
                }
                return setupReply == null ? new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Unsupported pair-setup payload".getBytes(StandardCharsets.UTF_8)) : new RtspResponse(200, "OK", MapUtils.mapOf("Content-Type", "application/octet-stream"), setupReply);
            }
            return new RtspResponse(501, "Not Implemented", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Not implemented".getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/pair-verify")) {
            return handlePairVerify(rtspRequest);
        }
        if (method.equals("POST") && StringUtils.substringBefore(uri, '?', uri).equals("/feedback")) {
            // Feedback is acknowledged with an empty 200 and no other action.
            return new RtspResponse(200, "OK", EmptyHeaders.EMPTY, new byte[0]);
        }
        if (method.equals("SETUP") && setupHandler != null) {
            // The setup handler builds the whole SETUP response.
            return setupHandler.handleSetup(rtspRequest);
        }
        if (method.equals("RECORD") && setupHandler != null) {
            // RECORD always gets a fixed dictionary (status 0, state 1, rtcpInterval 0) in
            // insertion order, plus fixed Audio-Latency and Audio-Jack-Status headers; nothing in
            // the request is read.
            return setupHandler.buildBinaryPlistResponse(new CounterStore(Ranges.linkedMapOf(new AudioSink[]{new AudioSink("status", new CounterEntry(0L)), new AudioSink("state", new CounterEntry(1)), new AudioSink("rtcpInterval", new CounterEntry(0L))})), Ranges.mapOf(new AudioSink("Audio-Latency", "11025"), new AudioSink("Audio-Jack-Status", "connected; type=digital")));
        }
        if (method.equals("TEARDOWN") && setupHandler != null) {
            // Starts empty, so a request with no body tears down both streams.
            Set streamTypes = DefaultValues.EMPTY;
            if (body.length != 0) {
                Object parsed;
                try {
                    // Collects the type of every dictionary in the root's streams array;
                    // non-dictionary entries and entries without a type are skipped. Any parse
                    // error yields an empty set, which tears down everything. A body listing types
                    // 96 and 110 closes both, and one listing only 110 leaves audio running.
                    Value root = BinaryPlist.parse(body);
                    CounterStore rootDict = root instanceof CounterStore ? (CounterStore) root : null;
                    Iterable streams;
                    if (rootDict != null) {
                        Object streamsValue = rootDict.values.get("streams");
                        PlistArray streamArray = streamsValue instanceof PlistArray ? (PlistArray) streamsValue : null;
                        streams = streamArray != null ? streamArray.values : null;
                    } else {
                        streams = null;
                    }
                    Iterable streamItems = streams == null ? EmptyLists.EMPTY : streams;
                    ArrayList types = new ArrayList<>();
                    for (Value stream : (Iterable<Value>) streamItems) {
                        CounterStore streamDict = stream instanceof CounterStore ? (CounterStore) stream : null;
                        Long type = streamDict != null ? streamDict.getCount("type") : null;
                        if (type != null) {
                            types.add(type);
                        }
                    }
                    parsed = CollectionUtils.toSet(types);
                } catch (Throwable e) {
                    parsed = new FailureResult(e);
                }
                streamTypes = (Set) (parsed instanceof FailureResult ? DefaultValues.EMPTY : parsed);
            }
            // No stream list means the whole session is torn down; 96 is audio, 110 is mirroring
            boolean closesAudio = streamTypes.isEmpty();
            if (closesAudio || streamTypes.contains(96L)) {
                closesAudio = true;
            }
            boolean isEmpty = streamTypes.isEmpty();
            boolean closesMirror = false;
            // A set holding only other types, e.g. {111}, closes neither stream but still gets the
            // success reply.
            if (isEmpty || streamTypes.contains(110L)) {
                closesMirror = true;
            }
            if (closesAudio) {
                setupHandler.onAudioStopped.invoke();
            }
            if (closesMirror) {
                // getAndSet clears the pending id atomically even when it is not used, so a later
                // teardown cannot report it again. A sessionId that isActive accepts goes to
                // onMirrorStopped; otherwise a pending id, if any, goes to onMirrorTeardown; with
                // neither, nothing is called.
                String pendingSessionId = (String) setupHandler.pendingSessionId.getAndSet(null);
                String sessionId = setupHandler.sessionId;
                if (FairPlaySession.isActive(sessionId)) {
                    setupHandler.onMirrorStopped.invoke(sessionId);
                } else if (pendingSessionId != null) {
                    setupHandler.onMirrorTeardown.invoke(pendingSessionId);
                }
            }
            AppLogger.info("AirPlaySetup", "TEARDOWN streamTypes=" + streamTypes + " closesAudio=" + closesAudio + " closesMirror=" + closesMirror);
            // The reply is status 0 whichever streams were closed.
            return setupHandler.buildBinaryPlistResponse(new CounterStore(Ranges.linkedMapOf(new AudioSink[]{new AudioSink("status", new CounterEntry(0))})), EmptyHeaders.EMPTY);
        }
        if (method.equals("ANNOUNCE") && setupHandler != null) {
            // ANNOUNCE is accepted without reading the body.
            return new RtspResponse(200, "OK", EmptyHeaders.EMPTY, new byte[0]);
        }
        if (notImplementedMethods.contains(method)) {
            return new RtspResponse(501, "Not Implemented", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Not implemented".getBytes(StandardCharsets.UTF_8));
        }
        if (keepAliveMethods.contains(method)) {
            return new RtspResponse(200, "OK", EmptyHeaders.EMPTY, new byte[0]);
        }
        // No route matched this method and path.
        return new RtspResponse(404, "Not Found", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Handles both pair-verify messages. Each is a 68-byte body: a little-endian 4-byte type, then
     * 64 bytes. Phase 1 carries the sender's 32-byte X25519 key and 32-byte signing key. It
     * replies with a fresh X25519 public key plus an encrypted signature, and keeps what phase 2
     * needs in pairingSession.verifyState. Phase 2 carries the sender's encrypted signature; on
     * success it sets sessionKey and replies with an empty body. Any failure gives 400.
     */
    public final RtspResponse handlePairVerify(RtspRequest rtspRequest) {
        PairingSession pairingSession = this.pairingSession;
        if (pairingSession == null) {
            return new RtspResponse(501, "Not Implemented", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Not implemented".getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = rtspRequest.body;
        byte[] reply = null;
        // Cleared on every call, so any pair-verify message, even a rejected one, drops an earlier
        // completed verification until a phase 2 succeeds.
        pairingSession.sessionKey = null;
        // A wrong length also discards any pending phase 1 state.
        if (body.length != 68) {
            pairingSession.verifyState = null;
            AppLogger.warn("AirPlayPairing", "Rejected pair-verify body length " + body.length);
        } else {
            // Little-endian message type: 1 starts verification, 0 completes it
            int messageType = (body[0] & 255) | ((body[1] & 255) << 8) | ((body[2] & 255) << 16) | ((body[3] & 255) << 24);
            // For example, leading bytes 01 00 00 00 give type 1 and 00 00 00 00 give type 0. Any
            // other value is rejected and clears verifyState.
            if (messageType != 0) {
                if (messageType != 1) {
                    pairingSession.verifyState = null;
                    AppLogger.warn("AirPlayPairing", "Rejected pair-verify message type");
                } else {
                    Object outcome;
                    try {
                        // Cleared first so that a failure anywhere in this block leaves no pending
                        // state; verifyState is set again only after every step before it has
                        // succeeded.
                        pairingSession.verifyState = null;
                        byte[] senderPublicKey = ByteArrays.copyOfRange(body, 4, 36);
                        byte[] senderSigningKey = ByteArrays.copyOfRange(body, 36, 68);
                        // The sender's key starts at offset 4, after the type word.
                        X25519PublicKeyParameters senderKey = new X25519PublicKeyParameters(senderPublicKey, 0);
                        // A new key pair is generated for each phase 1, so each verification works
                        // from a new shared secret.
                        X25519KeyPairGenerator generator = new X25519KeyPairGenerator();
                        SecureRandom random = pairingSession.random;
                        if (random == null) {
                            // The default provider's per-thread generator
                            random = CryptoServicesRegistrar.getSecureRandom();
                        }
                        generator.init(new X25519KeyGenerationParameters(random));
                        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
                        X25519PrivateKeyParameters privateKey = (X25519PrivateKeyParameters) keyPair.getPrivate();
                        byte[] ownPublicKey = ((X25519PublicKeyParameters) keyPair.getPublic()).getEncoded();
                        X25519Agreement agreement = new X25519Agreement();
                        agreement.init(privateKey);
                        byte[] sharedSecret = new byte[32];
                        agreement.calculateAgreement(senderKey, sharedSecret, 0);
                        // Key and IV come from the same shared secret under different labels, and
                        // phase 2 reuses both from verifyState.
                        byte[] aesKey = PairingSession.deriveKey("Pair-Verify-AES-Key", sharedSecret);
                        byte[] aesIv = PairingSession.deriveKey("Pair-Verify-AES-IV", sharedSecret);
                        // The signed message is this receiver's new public key followed by the
                        // sender's key. The result goes through PairingSession.crypt with the
                        // derived key and IV.
                        byte[] encryptedSignature = PairingSession.crypt(1, aesKey, aesIv, pairingSession.sign(ByteArrays.concat(ownPublicKey, senderPublicKey)));
                        pairingSession.verifyState = new VerifyState(senderPublicKey, ownPublicKey, senderSigningKey, aesKey, aesIv);
                        // The agreed secret stays on the session for the stream setup.
                        pairingSession.sharedSecret = sharedSecret;
                        AppLogger.info("AirPlayPairing", "Pair-verify phase 1 completed");
                        // The reply is the 32-byte public key followed by the encrypted signature.
                        outcome = ByteArrays.concat(ownPublicKey, encryptedSignature);
                    } catch (Throwable e) {
                        outcome = new FailureResult(e);
                    }
                    // A caught exception is logged and leaves reply null, so the caller answers
                    // 400.
                    Throwable failure = Results.exceptionOrNull(outcome);
                    if (failure == null) {
                        reply = (byte[]) outcome;
                    } else {
                        AppLogger.warnWithCause("AirPlayPairing", "Pair-verify phase 1 failed", failure);
                    }
                }
            } else {
                // Phase 2 without a completed phase 1 is logged and rejected with 400.
                VerifyState verifyState = pairingSession.verifyState;
                if (verifyState == null) {
                    AppLogger.warn("AirPlayPairing", "Pair-verify phase 2 arrived without phase 1");
                } else {
                    // Consumed before checking, so each phase 1 allows exactly one phase 2
                    // attempt, whether it succeeds or not.
                    pairingSession.verifyState = null;
                    Object outcome;
                    try {
                        // In phase 2 the whole 64-byte payload is the encrypted signature. The
                        // sender keeps one stream from phase 1, so it is decrypted with the key and
                        // IV saved there, the keystream advanced past phase 1's 64 bytes.
                        byte[] encryptedSignature = ByteArrays.copyOfRange(body, 4, 68);
                        // Prepending 64 zero bytes and keeping output bytes 64 to 127 advances the
                        // keystream; the output for the zero block is discarded.
                        byte[] signature = ByteArrays.copyOfRange(PairingSession.crypt(2, verifyState.aesKey, verifyState.aesIv, ByteArrays.concat(new byte[64], encryptedSignature)), 64, 128);
                        // The signature must verify under senderIdentityPublic over
                        // senderCurvePublic followed by receiverCurvePublic.
                        if (!PairingSession.verifySignature(verifyState.senderIdentityPublic, ByteArrays.concat(verifyState.senderCurvePublic, verifyState.receiverCurvePublic), signature)) {
                            AppLogger.warn("AirPlayPairing", "Pair-verify sender signature was invalid");
                            // A null outcome carries no exception, so reply stays null and the
                            // answer is 400.
                            outcome = null;
                        } else {
                            // sessionKey is set only here, to the sender's identity key joined
                            // into a string by ByteFormatLambda.
                            pairingSession.sessionKey = ByteArrays.joinToString(verifyState.senderIdentityPublic, "", new ByteFormatLambda(8));
                            AppLogger.info("AirPlayPairing", "Pair-verify completed");
                            // An empty array rather than null, so the caller answers 200 with an
                            // empty body.
                            outcome = new byte[0];
                        }
                    } catch (Throwable e) {
                        outcome = new FailureResult(e);
                    }
                    Throwable failure = Results.exceptionOrNull(outcome);
                    if (failure == null) {
                        reply = (byte[]) outcome;
                    } else {
                        AppLogger.warnWithCause("AirPlayPairing", "Pair-verify phase 2 failed", failure);
                    }
                }
            }
        }
        // Every path that leaves reply null gets the same 400 text: bad length, unknown type,
        // missing phase 1, bad signature or a caught exception.
        return reply == null ? new RtspResponse(400, "Bad Request", MapUtils.mapOf("Content-Type", "text/plain; charset=utf-8"), "Pair verification failed".getBytes(StandardCharsets.UTF_8)) : new RtspResponse(200, "OK", MapUtils.mapOf("Content-Type", "application/octet-stream"), reply);
    }
}
