/*
 * Supports a runtime access check. It holds the text formats that its fields are matched against,
 * reads required string and whole-number fields from a map of JSON values, and decodes an embedded
 * public key. attach resolves the current lease under a shared lock, then asks the service's lease
 * tracker whether a refresh is due. Reads of a missing field throw IllegalStateException, and a
 * number that is not a whole value throws IllegalArgumentException.
 */
package app.core;

import android.os.SystemClock;

import com.ralsatro.receiver.service.ReceiverService;

import java.io.IOException;
import java.util.Map;

public abstract class RuntimeAccess {
    /**
     * 32 to 128 characters, each a letter, digit, underscore or hyphen.
     */
    public static final RegexPattern tokenPattern = new RegexPattern("[A-Za-z0-9_-]{32,128}");
    /**
     * "rac_" followed by exactly 32 lowercase hex digits.
     */
    public static final RegexPattern racTokenPattern = new RegexPattern("rac_[a-f0-9]{32}");
    /**
     * 64 lowercase hex digits, the length of a hex-encoded SHA-256 digest.
     */
    public static final RegexPattern sha256HexPattern = new RegexPattern("[a-f0-9]{64}");
    /**
     * An uppercase letter and then 1 to 63 uppercase letters, digits or underscores, so 2 to 64
     * characters in all.
     */
    public static final RegexPattern constantNamePattern = new RegexPattern("[A-Z][A-Z0-9_]{1,63}");
    // The names the runtime authorization checks its fields under.
    public static final RegexPattern nonceFormat = tokenPattern;
    public static final RegexPattern challengeIdFormat = racTokenPattern;
    public static final RegexPattern signingCertFormat = sha256HexPattern;
    public static final RegexPattern reasonFormat = constantNamePattern;

    /**
     * Delegates to loadPublicKey, so the key text is stripped and decoded again on every call.
     */
    public static byte[] publicKeyBytes() throws IOException {
        return loadPublicKey();
    }

    /**
     * Takes the key first and then the map; a blank value counts as missing.
     */
    public static String requireString(String str, Map map) {
        return getStringField(str, map);
    }

    /**
     * Returns a non-negative whole number, or throws as getLongField does.
     */
    public static long requireLong(String str, Map map) {
        return getLongField(str, map);
    }

    /**
     * Hands the running service its lease renewals: when the current lease is missing or past half
     * its life, one renewal (TaskRunner2 kind 25) is started on the service's worker, unless one is
     * already running.
     */
    public static void attach(ReceiverService service) {
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        LicenseInfo lease;
        // The lease is resolved while CastNetUtils.legalLock is held, so the resolution never runs
        // alongside other code that holds the same lock. A null pair leaves lease null, and
        // shouldRefresh still receives that null.
        synchronized (CastNetUtils.legalLock) {
            kotlin.Pair resolved = CastNetUtils.resolveLeaseTime(now, elapsed);
            lease = resolved != null ? (LicenseInfo) resolved.getFirst() : null;
        }
        // shouldRefresh is evaluated first. compareAndSet then lets only one caller flip
        // stopRequested from false to true, so concurrent calls queue at most one TaskRunner2
        // while the flag stays set.
        if (service.leaseTracker.shouldRefresh(now, lease) && service.stopRequested.compareAndSet(false, true)) {
            service.workExecutor.execute(new TaskRunner2(25, service));
        }
    }

    public static byte[] loadPublicKey() throws IOException {
        // Strip the PEM markers and all whitespace before decoding.
        String keyBody = StringMatcher.replace2(StringMatcher.replace2("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwwyRog8tBmQHN49n3FjerGgYnu1+DDg1cYk2pFaw+++VnjzUoTxBjy6Wk69czuqhaQJzD9nLruHEZjXVKiVYI6z1WR8BXI54k50wlrS1ECZ6vbJrtVs68LCkWRg5BU/nQpGwn5B9jTuwbqeGbiQVHBoruXWTVDio2KzLubN94Iwk+xvDu+0VuVzZm8U8b2PBfOas3fVhaqSslRw0QBI6+nT0mtXV1wKy6VM/cm2KwTZ6wAnkgYyWLRRjN5seGUs5Tm3x5GiTB0YMPQVW7fj0OquiA4dJ1WqUaKTYA9JFcMLR13XGYddtYfFxpC+OYUc/HyPNSF80JSCVmIaSrDRlylEM7xCWVwplXofr4xfQAho0+WTRmuvg1BkClgn8aTbtHkY4CcTJIN3/iBDL3ktc1qwmwU4S1kZww2AvlBffgFMhwgKQXWnbsthyO2HfgQhLs9NUeFKmIIdB8FEbCHzRVYokXpjyLuitDKj79ZXoDzwiv1icyntgwALLSl8sGi3lAgMBAAE=", "-----BEGIN PUBLIC KEY-----", ""), "-----END PUBLIC KEY-----", "");
        StringBuilder sb = new StringBuilder();
        // Drops each character that CommonUtils.isSpace accepts, so line breaks inside the key
        // body never reach the Base64 decoder.
        for (int i = 0; i < keyBody.length(); i++) {
            char charAt = keyBody.charAt(i);
            if (!CommonUtils.isSpace(charAt)) {
                sb.append(charAt);
            }
        }
        String key = sb.toString();
        MediaUtil.checkNotNullNamed(key, "toString(...)");
        // A body that is blank after stripping throws instead of being decoded.
        if (!StringUtils.isBlank(key)) {
            return MediaUtil.decodeBase64(key, false);
        }
        throw new IllegalArgumentException("Missing runtime access public key");
    }

    public static String getStringField(String str, Map map) {
        JsonValue jsonValue = (JsonValue) map.get(str);
        if (jsonValue != null) {
            String value = Ac3Util.asString(jsonValue);
            if (value != null) {
                // A blank string is treated as absent. For example, "  " under key "nonce" throws
                // "Missing runtime access field: nonce".
                if (StringUtils.isBlank(value)) {
                    value = null;
                }
                if (value != null) {
                    return value;
                }
            }
        }
        throw new IllegalStateException("Missing runtime access field: ".concat(str).toString());
    }

    public static long getLongField(String str, Map map) {
        Double number;
        JsonValue jsonValue = (JsonValue) map.get(str);
        // The field is missing both when the key is absent and when Ac3Util.asDouble yields no
        // number, for instance when the value is not numeric.
        if (jsonValue == null || (number = Ac3Util.asDouble(jsonValue)) == null) {
            throw new IllegalStateException("Missing runtime access field: ".concat(str).toString());
        }
        double doubleValue = number.doubleValue();
        boolean z = false;
        // Only finite, non-negative numbers without a fraction pass. 42.0 returns 42, while 42.5,
        // -1 and NaN throw IllegalArgumentException. A value of 1e19 fails the round-trip check
        // because the cast saturates at Long.MAX_VALUE.
        if (!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue) && doubleValue >= 0.0d) {
            long whole = (long) doubleValue;
            if (((double) whole) == doubleValue) {
                z = true;
            }
            if (z) {
                return whole;
            }
        }
        throw new IllegalArgumentException("Invalid runtime access field: ".concat(str).toString());
    }
}
