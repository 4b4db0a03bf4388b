package app.core;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the signed update manifest: the update signing key the code embeds and the manifest's
 * typed fields.
 */
public final class UpdateConfig2 {
    /** Lowercase hex SHA-256 of the APK. */
    public static final RegexPattern SHA256_HEX_PATTERN = new RegexPattern("[0-9a-f]{64}");
    /** The update manifest signing key (X.509 SubjectPublicKeyInfo, base64), as UpdateConfig names it. */
    public static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApINnEYeR9CRkIk1376nH0ODw8wAFHC5oCfnG0BdNGusl7lWLGvT4jDPAXTzGI9D4RVqe/SxAL9bKr9esHEf7QPnJneHh9ZqpWzS5NEENiVzuaOQ90DFAU7N1VgffscAsUcgATVe7QtWT4rj6T95nhprc4bMS1t1WxMJzX6/UO1a3+xUozQM5ZufTFlPgBvmz5lt8pzIRgXjOT2ED67maFcFU08DaCpGn9RZQVZFNUbnW/8d108W4QoS6rBwJKKWpmQ9Si8/7UPWVqQOJKLi9j8sQEtFkLPU26fGY0SNXg/2gcWo9HGGk1V05yrs3E/PTilFu+nUIns+dKUB5cCDPoVs1gIcxzxJYm0PMUiLvaZxDfQskj/Qiz/uXJn0vxNnAa7I6PMcS/7VRXaKhecD3QlcEPgHcH6UPlpOelCSojxGoj344A0KxudPPjo2FVJyAKvEBmRXYehseSFVz4edZP5g2TvyUWh3TbJXOoOezSXbCe0i5XRnk2b3oSe2W02+dAgMBAAE=";

    private UpdateConfig2() {
    }

    public static byte[] loadPublicKey() throws IOException {
        return MediaUtil.decodeBase64(PUBLIC_KEY, false);
    }

    /** A missing, non-string or blank field throws IllegalStateException. */
    public static String getStringField(String name, Map map) {
        JsonValue value = (JsonValue) map.get(name);
        String text = value != null ? Ac3Util.asString(value) : null;
        if (text == null || StringUtils.isBlank(text)) {
            throw new IllegalStateException("Missing update field: ".concat(name));
        }
        return text;
    }

    /**
     * Only finite, non-negative whole numbers pass; a missing or non-numeric field throws
     * IllegalStateException, a fraction or negative number IllegalArgumentException.
     */
    public static long getLongField(String name, Map map) {
        JsonValue value = (JsonValue) map.get(name);
        Double number = value != null ? Ac3Util.asDouble(value) : null;
        if (number == null) {
            throw new IllegalStateException("Missing update field: ".concat(name));
        }
        double d = number.doubleValue();
        if (Double.isInfinite(d) || Double.isNaN(d) || d < 0.0d || (double) (long) d != d) {
            throw new IllegalArgumentException("Invalid update field: ".concat(name));
        }
        return (long) d;
    }

    /** A value above Integer.MAX_VALUE throws IllegalArgumentException. */
    public static int checkedLongToInt(long value, String name) {
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid update field: ".concat(name));
        }
        return (int) value;
    }
}
