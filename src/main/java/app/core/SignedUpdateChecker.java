/*
 * Fetches a signed update manifest, verifies it and turns it into an update status. checkForUpdate
 * obtains a compact token through withCredentialRetry and checks its header and SHA256withRSA
 * signature against a bundled public key. It then validates each payload field and records the
 * outcome in lastResult. withCredentialRetry wraps any call that takes installation credentials:
 * on a 401 it re-registers under CredentialStore.lock and retries once. authHeaders sends the
 * bearer token only to the manifest host, and statusFor compares a verified update with a fixed
 * build version code.
 */
package app.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SignedUpdateChecker {
  public final UpdateConfig config;
  public final CommerceRepository session;
  public final CommerceHttpTransport credentials;
  /** The result of this checker's last successful check, or null before one. */
  public volatile UpdateCheckResult lastResult;

  public SignedUpdateChecker(
      UpdateConfig config,
      CommerceRepository session,
      CommerceHttpTransport credentials) {
    this.config = config;
    this.session = session;
    this.credentials = credentials;
  }

  /**
   * Needs a config with no validation error, or it throws at once. Every verification failure,
   * from a bad token shape to an expired manifest, ends in the same IllegalStateException and
   * leaves lastResult unchanged.
   */
  public static UpdateCheckResult checkForUpdate(
      SignedUpdateChecker checker, long nowMillis, int mask) {
    // When bit 2 of mask is set, the given nowMillis is replaced by the clock time used for the
    // expiry check.
    if ((mask & 2) != 0) {
      nowMillis = System.currentTimeMillis();
    }
    UpdateConfig config = checker.config;
    if (config.validationError() == null) {
      // Fetching through withCredentialRetry gives a fetch rejected with 401 one retry with fresh
      // credentials.
      String compactToken = (String) checker.withCredentialRetry(new CallbackFunction(10, checker));
      RegexPattern digestPattern = UpdateConfig2.SHA256_HEX_PATTERN;
      MediaUtil.checkParameterNotNull(compactToken, "compactToken");
      Set trustedDownloadHosts = config.trustedDownloadHosts;
      Object result;
      // Any failure while verifying the manifest turns into a failure result
      try {
        List parts =
            StringsKt.split(StringsKt.trim(compactToken).toString(), new char[] {'.'}, 0, 6);
        // The trimmed token must split on '.' into exactly header, payload and signature.
        if (parts.size() != 3) {
          throw new IllegalArgumentException("Invalid signed update format");
        }
        // Parse header
        String headerJson =
            MediaUtil.decodeBase64Utf8((String) parts.get(0));
        Logger2 headerParser = new Logger2(headerJson);
        JsonValue header = headerParser.parseValue();
        headerParser.skipWhitespace();
        if (!headerParser.isAtEnd())
          throw new IllegalArgumentException("Trailing JSON data");
        Map headerMap = Ac3Util.asObject(header);
        if (headerMap == null)
          throw new IllegalStateException("Invalid signed update header");

        JsonValue algVal = (JsonValue) headerMap.get("alg");
        String alg = algVal != null ? Ac3Util.asString(algVal) : null;
        // A missing alg or typ compares as null and is rejected, as is any value other than the
        // single accepted one.
        if (!MediaUtil.objectsEqual(alg, "RS256"))
          throw new IllegalArgumentException("Unsupported update algorithm");

        JsonValue typVal = (JsonValue) headerMap.get("typ");
        String typ = typVal != null ? Ac3Util.asString(typVal) : null;
        if (!MediaUtil.objectsEqual(typ, "ACMECAST-UPDATE"))
          throw new IllegalArgumentException("Unsupported update token type");

        // RSA public key & verify signature
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] keyBytes = UpdateConfig2.loadPublicKey();
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));

        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(publicKey);

        // The signature covers the still-encoded header and payload text joined by a dot, so both
        // must be hashed exactly as received.
        String data = parts.get(0) + "." + parts.get(1);
        byte[] dataBytes = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        MediaUtil.checkNotNullNamed(dataBytes, "getBytes(...)");
        sig.update(dataBytes);

        byte[] sigBytes =
            MediaUtil.decodeBase64((String) parts.get(2), true);
        // The signature is checked before the payload is decoded, so no field of an unverified
        // payload is read.
        if (!sig.verify(sigBytes))
          throw new IllegalArgumentException("Invalid update signature");

        // Parse payload
        String payloadJson =
            MediaUtil.decodeBase64Utf8((String) parts.get(1));
        Logger2 payloadParser = new Logger2(payloadJson);
        JsonValue payloadValue = payloadParser.parseValue();
        payloadParser.skipWhitespace();
        if (!payloadParser.isAtEnd())
          throw new IllegalArgumentException("Trailing JSON data");
        Map payload = Ac3Util.asObject(payloadValue);
        if (payload == null)
          throw new IllegalStateException("Invalid signed update payload");

        // Package name and channel must equal fixed values, so a manifest signed for another app
        // or channel is refused.
        if (!UpdateConfig2.getStringField("package_name", payload).equals("com.acmecast.receiver"))
          throw new IllegalArgumentException("Update package mismatch");

        if (!UpdateConfig2.getStringField("channel", payload).equals("cn_direct"))
          throw new IllegalArgumentException("Update channel mismatch");

        int versionCode = UpdateConfig2.checkedLongToInt(
            UpdateConfig2.getLongField("version_code", payload),
            "version_code");
        int minVersion = UpdateConfig2.checkedLongToInt(
            UpdateConfig2.getLongField("minimum_supported_version_code", payload),
            "minimum_supported_version_code");

        // Example: version_code 10050 with minimum 10040 passes; a minimum of 10060, or either
        // value at 0, fails.
        if (versionCode <= 0 || minVersion <= 0 || minVersion > versionCode)
          throw new IllegalArgumentException("Invalid update version range");

        String versionName = UpdateConfig2.getStringField("version_name", payload);
        // A name longer than 64 characters becomes null and is then rejected by the null check
        // below.
        if (versionName.length() > 64) {
          versionName = null;
        }
        if (versionName == null)
          throw new IllegalStateException("Invalid update version name");

        String apkUrl =
            UpdateConfig2.getStringField("apk_url", payload);
        URI apkUri = new URI(apkUrl);

        // URL validation
        if (!(StringMatcher.equalsText(apkUri.getScheme(), "https"))
            || apkUri.getUserInfo() != null
            || apkUri.getFragment() != null
            || trustedDownloadHosts.isEmpty()) {
          // The URL must use https with no user info or fragment, and an empty trusted-host set
          // rejects every URL.
          throw new IllegalArgumentException("Untrusted update download URL");
        }
        // The URL's host must match one of the trusted download hosts under
        // StringMatcher.equalsText.
        boolean hostTrusted = false;
        Iterator hostIterator = trustedDownloadHosts.iterator();
        while (hostIterator.hasNext()) {
          if (StringMatcher.equalsText((String) hostIterator.next(), apkUri.getHost())) {
            hostTrusted = true;
            break;
          }
        }
        if (!hostTrusted)
          throw new IllegalArgumentException("Untrusted update download URL");

        // The digest is lower-cased with Locale.ROOT before the pattern check, and UpdateInfo
        // keeps this lower-case form.
        String apkSha256 = UpdateConfig2.getStringField("apk_sha256", payload).toLowerCase(Locale.ROOT);
        MediaUtil.checkNotNullNamed(apkSha256, "toLowerCase(...)");
        if (!UpdateConfig2.SHA256_HEX_PATTERN.matches(apkSha256))
          throw new IllegalArgumentException("Invalid update digest");

        long fileSize = UpdateConfig2.getLongField("apk_size_bytes", payload);
        // Sizes from 1 to 536870912 bytes pass; 0 and anything from 536870913 up fail.
        if (1L > fileSize || fileSize >= 536870913L)
          throw new IllegalArgumentException("Invalid update APK size");

        long expiresAt = UpdateConfig2.getLongField("manifest_expires_at_epoch_millis", payload);
        // Equal times count as expired: nowMillis 1000 with expiresAt 1000 is rejected.
        if (nowMillis >= expiresAt)
          throw new IllegalArgumentException("Signed update manifest expired");

        JsonValue notesVal = (JsonValue) payload.get("release_notes");
        String description = notesVal != null ? Ac3Util.asString(notesVal) : null;
        // Absent notes become an empty string, and more than 2000 characters is an error.
        String releaseNotes = description == null ? "" : description;
        if (releaseNotes.length() > 2000)
          throw new IllegalArgumentException("Update notes too long");

        JsonValue mandatoryVal = (JsonValue) payload.get("mandatory");
        boolean mandatory = mandatoryVal != null && Boolean.TRUE.equals(Ac3Util.asBoolean(mandatoryVal));

        result =
            new UpdateInfo(
                versionCode,
                versionName,
                minVersion,
                mandatory,
                apkUri,
                apkSha256,
                fileSize,
                releaseNotes,
                expiresAt);
      } catch (Throwable e) {
        result = new FailureResult(e);
      }

      UpdateInfo updateInfo = (UpdateInfo) (!(result instanceof FailureResult) ? result : null);
      if (updateInfo == null) {
        throw new IllegalStateException("Update manifest signature verification failed");
      }
      UpdateCheckResult checkResult = new UpdateCheckResult(statusFor(updateInfo), updateInfo);
      checker.lastResult = checkResult;
      return checkResult;
    } else {
      throw new IllegalStateException("Update service is not configured");
    }
  }

  /** How a verified update compares with this build's version code. */
  public static UpdateStatus statusFor(UpdateInfo updateInfo) {
    // With a current code of 10046, versionCode 10046 or lower gives UP_TO_DATE. versionCode 10050
    // with minimum 10040, not mandatory, gives OPTIONAL_UPDATE. The same update with minimum
    // 10047, or with mandatory set, gives REQUIRED_UPDATE.
    int currentVersionCode = 10046;
    UpdateStatus status;
    if (currentVersionCode >= updateInfo.versionCode) {
      status = UpdateStatus.UP_TO_DATE;
    } else {
      status =
          (!updateInfo.mandatory && currentVersionCode >= updateInfo.minSupportedVersionCode)
              ? UpdateStatus.OPTIONAL_UPDATE
              : UpdateStatus.REQUIRED_UPDATE;
    }
    return status;
  }

  public final UpdateCheckResult lastResult() {
    return this.lastResult;
  }

  /**
   * Returns the empty map when credentials are null or when base's host differs from the manifest
   * URI's host, so the bearer token goes only to that host.
   */
  public final Map authHeaders(InstallationCredentials credentials, URI base) throws URISyntaxException {
    Map empty = EmptyHeaders.INSTANCE;
    if (credentials == null) {
      return empty;
    }
    UpdateConfig config = this.config;
    return !StringMatcher.equalsText(base.getHost(), config.manifestUri().getHost())
        ? empty
        : Support.mapOf("Authorization", "Bearer ".concat(credentials.token));
  }

  public final Object withCredentialRetry(Function1 operation) {
    CommerceRepository repository = this.session;
    InstallationCredentials current = repository.getInstallationCredentials();

    try {
      return operation.invoke(current);
    } catch (Exception e) {
      // Only a 401 from the API leads to a fresh registration; everything else is rethrown
      if (!(e instanceof ApiException) || ((ApiException) e).statusCode != 401) {
        throw e;
      }

      // Before re-registering, legal acceptance is required and the repository config must
      // validate; an invalid config throws instead of retrying.
      repository.requireLegalAcceptance();
      if (repository.config.validate() != null) {
        throw new IllegalStateException("Direct sales is not configured");
      }

      CredentialStore store = repository.credentialStore;
      Function0 load = new ActionTask(0, store, CredentialStore.class, "load",
          "load()Lcom/ralsatro/receiver/commerce/InstallationCredentials;", 0, 7);
      Function0 clear = new ActionTask(0, store, CredentialStore.class, "clear", "clear()V", 0, 8);
      Function0 register = new ActionTask(0, repository, CommerceRepository.class, "registerInstallation",
          "registerInstallation()Lcom/ralsatro/receiver/commerce/InstallationCredentials;", 0, 9);
      InstallationCredentials refreshed;
      // Under CredentialStore.lock, concurrent 401 handlers register only once, because a later
      // thread finds the new stored credentials and reuses them.
      synchronized (CredentialStore.lock) {
        refreshed = (InstallationCredentials) load.invoke();
        // Stored credentials that differ from the failed ones are reused. Null or equal ones are
        // cleared and replaced by a new registration, which is saved before use.
        if (refreshed == null || refreshed.equals(current)) {
          clear.invoke();
          Object registered = register.invoke();
          store.save((InstallationCredentials) registered);
          refreshed = (InstallationCredentials) registered;
        }
      }
      // The retry happens only once, and a second failure, including another 401, propagates to
      // the caller.
      return operation.invoke(refreshed);
    }
  }
}
