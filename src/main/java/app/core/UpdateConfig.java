/*
 * Describes where app updates come from: a fixed HTTPS manifest URL, channel and public key built
 * into the code, plus the set of trusted download hosts passed in. validationError checks the
 * fixed values and the host set and returns an error code. configurationError passes that result
 * on, and manifestUri refuses to return a URI unless the result is null.
 */
package app.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.regex.Pattern;

public final class UpdateConfig {
    public final Set trustedDownloadHosts;
    /** The same set, under the name the download reads. */
    public final Set<String> allowedHosts;
    
    public UpdateConfig(Set trustedDownloadHosts) {
        this.trustedDownloadHosts = trustedDownloadHosts;
        // Both fields refer to the same set object, so a change made through one is visible
        // through the other.
        this.allowedHosts = trustedDownloadHosts;
    }

    public final String configurationError() {
        return validationError();
    }
    
    public final URI manifestUri() throws URISyntaxException {
        String error = validationError();
        if (error != null) {
            throw new IllegalStateException("Update service is not configured");
        } else {
            CharSequence url = StringUtils.trim("https://service.example/v1/android-tv/channels/cn_direct/latest");
            return new URI(url.toString());
        }
    }
    
    /**
     * Checks run in a fixed order and the first failure decides the code. The URL must parse, use
     * https, have a non-blank host and carry no user info or fragment. Then the host set must be
     * non-empty, the key non-blank and the channel must match the pattern. Null means every check
     * passed.
     */
    public final String validationError() {
        Object parsed;
        try {
            CharSequence url = StringUtils.trim("https://service.example/v1/android-tv/channels/cn_direct/latest");
            parsed = new URI(url.toString());
        } catch (Throwable e) {
            parsed = new FailureResult(e);
        }
        
        URI uri;
        if (parsed instanceof FailureResult) {
            uri = null;
        } else {
            uri = (URI) parsed;
        }
        
        if (uri == null) {
            return "invalid_update_manifest_url";
        } else if (!StringMatcher.textEquals(uri.getScheme(), "https")) {
            return "invalid_update_manifest_url";
        } else {
            String host = uri.getHost();
            if (host != null && !StringUtils.isBlank(host)) {
                if (uri.getUserInfo() != null) {
                    return "invalid_update_manifest_url";
                } else if (uri.getFragment() != null) {
                    return "invalid_update_manifest_url";
                } else if (this.trustedDownloadHosts.isEmpty()) {
                    return "missing_update_download_hosts";
                } else if (StringUtils.isBlank("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApINnEYeR9CRkIk1376nH0ODw8wAFHC5oCfnG0BdNGusl7lWLGvT4jDPAXTzGI9D4RVqe/SxAL9bKr9esHEf7QPnJneHh9ZqpWzS5NEENiVzuaOQ90DFAU7N1VgffscAsUcgATVe7QtWT4rj6T95nhprc4bMS1t1WxMJzX6/UO1a3+xUozQM5ZufTFlPgBvmz5lt8pzIRgXjOT2ED67maFcFU08DaCpGn9RZQVZFNUbnW/8d108W4QoS6rBwJKKWpmQ9Si8/7UPWVqQOJKLi9j8sQEtFkLPU26fGY0SNXg/2gcWo9HGGk1V05yrs3E/PTilFu+nUIns+dKUB5cCDPoVs1gIcxzxJYm0PMUiLvaZxDfQskj/Qiz/uXJn0vxNnAa7I6PMcS/7VRXaKhecD3QlcEPgHcH6UPlpOelCSojxGoj344A0KxudPPjo2FVJyAKvEBmRXYehseSFVz4edZP5g2TvyUWh3TbJXOoOezSXbCe0i5XRnk2b3oSe2W02+dAgMBAAE=")) {
                    return "missing_update_public_key";
                } else {
                    // The channel must start with a lowercase letter or digit, followed by 1 to 31
                    // lowercase letters, digits, underscores or hyphens, so 2 to 32 characters in
                    // all; cn_direct has 9 and matches.
                    Pattern pattern = Pattern.compile("^[a-z0-9][a-z0-9_-]{1,31}$");
                    return pattern.matcher("cn_direct").matches() ? null : "invalid_update_channel";
                }
            } else {
                return "invalid_update_manifest_url";
            }
        }
    }
    
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateConfig)) return false;
        
        UpdateConfig that = (UpdateConfig) other;
        // Only the host set is compared because every other value is a constant.
        if (!this.trustedDownloadHosts.equals(that.trustedDownloadHosts)) {
            return false;
        }
        return true;
    }
    
    @Override
    public final int hashCode() {
        // The added and multiplied numbers are fixed, so the hash changes only with the host set,
        // in line with equals.
        return (((this.trustedDownloadHosts.hashCode() - 481574928) * 31 - 2078269864) * 31 + 1237) * 31 + 1263128125;
    }
    
    @Override
    public final String toString() {
        return "UpdateConfig(manifestUrl=https://service.example/v1/android-tv/channels/cn_direct/latest, trustedDownloadHosts=" + this.trustedDownloadHosts + ", publicKey=MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApINnEYeR9CRkIk1376nH0ODw8wAFHC5oCfnG0BdNGusl7lWLGvT4jDPAXTzGI9D4RVqe/SxAL9bKr9esHEf7QPnJneHh9ZqpWzS5NEENiVzuaOQ90DFAU7N1VgffscAsUcgATVe7QtWT4rj6T95nhprc4bMS1t1WxMJzX6/UO1a3+xUozQM5ZufTFlPgBvmz5lt8pzIRgXjOT2ED67maFcFU08DaCpGn9RZQVZFNUbnW/8d108W4QoS6rBwJKKWpmQ9Si8/7UPWVqQOJKLi9j8sQEtFkLPU26fGY0SNXg/2gcWo9HGGk1V05yrs3E/PTilFu+nUIns+dKUB5cCDPoVs1gIcxzxJYm0PMUiLvaZxDfQskj/Qiz/uXJn0vxNnAa7I6PMcS/7VRXaKhecD3QlcEPgHcH6UPlpOelCSojxGoj344A0KxudPPjo2FVJyAKvEBmRXYehseSFVz4edZP5g2TvyUWh3TbJXOoOezSXbCe0i5XRnk2b3oSe2W02+dAgMBAAE=, allowInsecureLocal=false, channel=cn_direct)";
    }
}
