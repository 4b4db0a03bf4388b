/*
 * Talks to the direct sales commerce API: it builds JSON request bodies, sends them through the
 * injected transport and turns replies into entitlement and order results. Every call goes through
 * send. It adds bearer and idempotency headers, refuses incomplete configuration and paths that
 * could leave the fixed HTTPS origin, and parses the reply as one JSON value. A 2xx reply returns
 * that value, and any other status becomes an ApiException. The static parsers read required
 * fields with requireString and map enum text to constants by exact name, throwing
 * IllegalStateException when a field is missing or unknown.
 */
package app.core;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CommerceApiClient {
    /**
     * Allows 1 to 80 characters drawn from ASCII letters, digits, underscore and hyphen.
     */
    public static final RegexPattern CHANNEL_PATTERN = new RegexPattern("[A-Za-z0-9_-]{1,80}");
    public final DirectSalesConfig config;
    public final CommerceHttpTransport transport;

    public CommerceApiClient(DirectSalesConfig config, CommerceHttpTransport transport) {
        this.config = config;
        this.transport = transport;
    }

    /**
     * Terms and privacy versions and their SHA-256 hashes are fixed constants, so only the
     * acceptance id, scenario and client acceptance time come from the argument, each wrapped as a
     * JsonString unchanged.
     */
    public static JsonObject buildAcceptanceBody(LegalAcceptance acceptance) {
        KeyValuePair idPair = new KeyValuePair("client_acceptance_id", new JsonString(acceptance.clientAcceptanceId));
        KeyValuePair termsVersionPair = new KeyValuePair("terms_version", new JsonString("V0.5"));
        KeyValuePair termsHashPair = new KeyValuePair("terms_sha256", new JsonString("859b2a2e009b646d1f810d848fe76c4583a1fec25a9146a5666529ec8239f043"));
        KeyValuePair privacyVersionPair = new KeyValuePair("privacy_version", new JsonString("V0.6"));
        KeyValuePair privacyHashPair = new KeyValuePair("privacy_sha256", new JsonString("bff617e6f56e7499f96bd717af67b44beec37042481b9907a4d8563ec5dd0ee7"));
        KeyValuePair scenarioPair = new KeyValuePair("scenario", new JsonString(acceptance.scenario));
        return createPayload(idPair, termsVersionPair, termsHashPair, privacyVersionPair, privacyHashPair, scenarioPair,
                new KeyValuePair("accepted_at_client", new JsonString(acceptance.acceptedAt)));
    }

    /**
     * Copies the varargs array before handing it to Ranges.mapOfPairs, so later writes to the
     * caller's array do not reach the map.
     */
    public static JsonObject createPayload(ValuePair... pairs) {
        return new JsonObject(Ranges.mapOfPairs(Arrays.copyOf(pairs, pairs.length)));
    }

    public static JsonObject jsonObject(ValuePair... pairs) {
        return createPayload(pairs);
    }

    /** The same object built from Kotlin pairs of name and value. */
    public static JsonObject jsonObjectOf(kotlin.Pair... pairs) {
        // LinkedHashMap keeps the pairs in argument order; a repeated name keeps its first
        // position but takes the last value.
        LinkedHashMap map = new LinkedHashMap();
        for (kotlin.Pair pair : pairs) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return new JsonObject(map);
    }

    public static JsonObject legalAcceptanceJson(LegalAcceptance acceptance) {
        return buildAcceptanceBody(acceptance);
    }

    public static EntitlementResponse entitlement(JsonValue val) {
        return parseEntitlement(val);
    }

    /**
     * Kind, status and source are required strings, and each must equal some constant's name()
     * exactly, or parsing throws. valid_until and revision are optional, while signed_cache is
     * required and read last.
     */
    public static EntitlementResponse parseEntitlement(JsonValue val) {
        Map map = Ac3Util.asObject(val);
        if (map == null) {
            throw new IllegalStateException("Entitlement response is not an object");
        }

        String kindValue = requireString("kind", map);
        ProductType[] kinds = ProductType.values();
        ProductType kind = null;
        for (int index = 0; index < kinds.length; index++) {
            if (MediaUtil.objectsEqual(kinds[index].name(), kindValue)) {
                kind = kinds[index];
                break;
            }
        }
        if (kind == null) {
            throw new IllegalStateException("Invalid response field: kind");
        }

        String statusValue = requireString("status", map);
        EntitlementState[] states = EntitlementState.values();
        EntitlementState status = null;
        for (int index = 0; index < states.length; index++) {
            if (MediaUtil.objectsEqual(states[index].name(), statusValue)) {
                status = states[index];
                break;
            }
        }
        if (status == null) {
            throw new IllegalStateException("Invalid response field: status");
        }

        String sourceValue = requireString("source", map);
        EntitlementSource[] sources = EntitlementSource.values();
        EntitlementSource source = null;
        for (int index = 0; index < sources.length; index++) {
            if (MediaUtil.objectsEqual(sources[index].name(), sourceValue)) {
                source = sources[index];
                break;
            }
        }
        if (source == null) {
            throw new IllegalStateException("Invalid response field: source");
        }

        // A missing or non-string valid_until leaves the expiry null; only a string is handed to
        // TimestampParser.parse.
        Long validUntil = null;
        JsonValue validUntilValue = (JsonValue) map.get("valid_until");
        if (validUntilValue != null) {
            String validUntilText = Ac3Util.asString(validUntilValue);
            if (validUntilText != null) {
                validUntil = TimestampParser.parse(validUntilText);
            }
        }

        EntitlementInfo ent = new EntitlementInfo(kind, status, source, validUntil);

        // Revision defaults to 0 when absent or not a number; the long cast truncates toward zero,
        // so 7.9 becomes 7.
        JsonValue revisionJson = (JsonValue) map.get("revision");
        long revision = 0L;
        if (revisionJson != null) {
            Double revisionValue = Ac3Util.asDouble(revisionJson);
            if (revisionValue != null) {
                revision = (long) revisionValue.doubleValue();
            }
        }

        return new EntitlementResponse(ent, revision, requireString("signed_cache", map));
    }

    /**
     * Only status is required here. Order id, checkout URL and QR image URL become null when
     * absent or not strings, and the QR expiry is parsed only when it is a string.
     */
    public static OrderStatusUpdate parseOrder(JsonValue val) {
        Map map = Ac3Util.asObject(val);
        if (map == null) {
            throw new IllegalStateException("Order response is not an object");
        }

        String statusValue = requireString("status", map);
        OrderStatus[] statuses = OrderStatus.values();
        OrderStatus status = null;
        for (int index = 0; index < statuses.length; index++) {
            if (MediaUtil.objectsEqual(statuses[index].name(), statusValue)) {
                status = statuses[index];
                break;
            }
        }
        if (status == null) {
            throw new IllegalStateException("Invalid response field: status");
        }

        JsonValue orderIdValue = (JsonValue) map.get("order_id");
        String orderIdVal = orderIdValue != null ? Ac3Util.asString(orderIdValue) : null;
        JsonValue checkoutUrlValue = (JsonValue) map.get("checkout_url");
        String checkoutUrlVal = checkoutUrlValue != null ? Ac3Util.asString(checkoutUrlValue) : null;
        JsonValue qrUrlValue = (JsonValue) map.get("payment_qr_image_url");
        String qrUrlVal = qrUrlValue != null ? Ac3Util.asString(qrUrlValue) : null;
        JsonValue expiresAtValue = (JsonValue) map.get("payment_qr_expires_at");
        Long qrExpiresAtVal = null;
        if (expiresAtValue != null) {
            String expiresAtText = Ac3Util.asString(expiresAtValue);
            if (expiresAtText != null) {
                qrExpiresAtVal = TimestampParser.parse(expiresAtText);
            }
        }

        // Poll interval defaults to 2 seconds. A supplied number is first truncated to int, so 4.8
        // becomes 4, and then passed to Ranges.coerceIn with bounds 1 and 30.
        int pollAfterSeconds = 2;
        JsonValue pollAfterValue = (JsonValue) map.get("poll_after_seconds");
        if (pollAfterValue != null) {
            Double rawPollAfterSeconds = Ac3Util.asDouble(pollAfterValue);
            if (rawPollAfterSeconds != null) {
                pollAfterSeconds = Ranges.coerceIn((int) rawPollAfterSeconds.doubleValue(), 1, 30);
            }
        }

        JsonValue recoveryCodeValue = (JsonValue) map.get("recovery_code");
        String recoveryCode;
        // A missing, non-string or blank recovery code is reported as null, so callers never
        // receive an empty code.
        if (recoveryCodeValue == null || (recoveryCode = Ac3Util.asString(recoveryCodeValue)) == null || StringUtils.isBlank(recoveryCode)) {
            recoveryCode = null;
        }

        return new OrderStatusUpdate(status, orderIdVal, checkoutUrlVal, qrUrlVal, qrExpiresAtVal, pollAfterSeconds, recoveryCode);
    }

    /**
     * Bit 4 of mask drops the credentials and bit 16 drops the body; other bits are ignored and no
     * idempotency key is sent. Mask 20 sends with neither, and mask 4 keeps the body.
     */
    public static JsonValue sendWithDefaults(
        CommerceApiClient client, String method, String path, InstallationCredentials auth, JsonObject body, int mask
    ) {
        if ((mask & 4) != 0) {
            auth = null;
        }

        if ((mask & 16) != 0) {
            body = null;
        }

        return client.send(method, path, auth, null, body);
    }

    /**
     * Absent, non-string and blank values all end in the same Missing response field exception, so
     * a field holding only spaces counts as missing.
     */
    public static String requireString(String key, Map map) {
        JsonValue value = (JsonValue) map.get(key);
        if (value != null) {
            String string = Ac3Util.asString(value);
            if (string != null) {
                if (StringUtils.isBlank(string)) {
                    string = null;
                }

                if (string != null) {
                    return string;
                }
            }
        }

        throw new IllegalStateException("Missing response field: ".concat(key));
    }

    /**
     * These overloads and the short send all delegate to the full send without an idempotency key.
     */
    public final JsonValue request(String method, String path) {
        return send(method, path, null, null, null);
    }

    public final JsonValue request(String method, String path, InstallationCredentials auth) {
        return send(method, path, auth, null, null);
    }

    public final JsonValue request(String method, String path, InstallationCredentials auth, JsonValue body) {
        return send(method, path, auth, null, body);
    }

    public final JsonValue send(String method, String path, InstallationCredentials auth) {
        return send(method, path, auth, null, null);
    }

    public final JsonValue send(String method, String path, InstallationCredentials auth, String idempotencyKey, JsonValue body) {
        try {
            Map headers = new LinkedHashMap<>();
            if (auth != null) {
                headers.put("Authorization", "Bearer ".concat(auth.token));
            }

            if (idempotencyKey != null) {
                headers.put("Idempotency-Key", idempotencyKey);
            }

            DirectSalesConfig config = this.config;
            // A non-null result from validate aborts the call before the transport is reached.
            if (config.validate() != null) {
                throw new IllegalStateException("Direct sales configuration is incomplete");
            }
            // The path must start with exactly one slash. An empty path, or one starting with
            // "//", is rejected because "//host/x" would resolve as a new authority rather than a
            // path.
            if (path.length() <= 0 || !CommonUtils.charsEqual(path.charAt(0), '/', false) || StringMatcher.startsWith(path, "//", false)) {
                throw new IllegalArgumentException("API path must be absolute");
            }

            String url = StringUtils.trimEnd(StringUtils.trim("https://service.example").toString(), '/') + "/";
            URI base = new URI(url);
            URI endpoint = base.resolve(StringUtils.removePrefix(path, "/"));
            MediaUtil.checkNotNullValue(endpoint);
            // The resolved endpoint must stay on the configured HTTPS origin
            if (!StringMatcher.textEquals(endpoint.getScheme(), "https") || !StringMatcher.textEquals(endpoint.getHost(), base.getHost())
                    || endpoint.getPort() != base.getPort() || endpoint.getUserInfo() != null) {
                throw new IllegalArgumentException("API endpoint escaped configured origin");
            }

            String requestId = null;
            String bodyText;
            if (body != null) {
                StringBuilder builder = new StringBuilder();
                MediaHelper.writeJsonValue(builder, body);
                bodyText = builder.toString();
            } else {
                bodyText = null;
            }

            CommerceHttpRequest request = new CommerceHttpRequest(method, endpoint, headers, bodyText);
            CommerceHttpResponse response = this.transport.execute(request);

            Object parsed;
            // The body must hold one JSON value with only whitespace after it. A parse error or
            // trailing data is caught as a FailureResult, which becomes a null json below.
            try {
                StreamParser parser = new StreamParser(response.body);
                parsed = parser.readValue();
                parser.skipWhitespace();
                if (!parser.isAtEnd()) {
                    throw new IllegalArgumentException("Trailing JSON data");
                }
            } catch (Throwable e) {
                parsed = new FailureResult(e);
            }

            JsonValue json = (JsonValue) (parsed instanceof FailureResult ? null : parsed);
            int statusCode = response.statusCode;
            // A 2xx status must come with valid JSON. A non-2xx status throws ApiException even
            // when the body is not JSON, and then code and request id stay null.
            if (200 <= statusCode && statusCode < 300) {
                if (json == null) {
                    throw new IllegalStateException("Commerce API returned invalid JSON");
                }
                return json;
            }

            Map errorMap;
            if (json != null) {
                errorMap = Ac3Util.asObject(json);
            } else {
                errorMap = null;
            }

            JsonValue codeValue;
            String code;
            if (errorMap != null && (codeValue = (JsonValue) errorMap.get("code")) != null) {
                code = Ac3Util.asString(codeValue);
            } else {
                code = null;
            }

            if (errorMap != null) {
                JsonValue requestIdValue = (JsonValue) errorMap.get("request_id");
                if (requestIdValue != null) {
                    requestId = Ac3Util.asString(requestIdValue);
                }
            }

            throw new ApiException(statusCode, code, requestId);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so the compiler accepts throwing any Throwable here.
     * The method never returns, and its RuntimeException return type only lets callers write throw
     * in front of it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
