/*
 * Restores a license for one installation. Invoked with installation credentials, it POSTs the
 * recovery code, a fixed product id and replace_device set to true to /v1/licenses/restore. It
 * then parses the reply into an entitlement and passes it, with the same credentials, to the
 * repository's storeEntitlement.
 */
package app.core;

import java.util.Locale;
import kotlin.jvm.functions.Function1;

public final class LicenseRestoreRequest implements Function1 {
  public final CommerceRepository client;
  public final String recoveryCode;
  public final String installationId;

  public LicenseRestoreRequest(
      CommerceRepository client, String recoveryCode, String installationId) {
    this.client = client;
    this.recoveryCode = recoveryCode;
    this.installationId = installationId;
  }

  @Override
  public final Object invoke(Object credentials) {
    InstallationCredentials creds = (InstallationCredentials) credentials;
    // A null argument fails this named parameter check before any request is sent.
    MediaUtil.checkParameterNotNull(creds, "credentials");
    CommerceRepository repo = this.client;
    CommerceApiClient s = repo.apiClient;
    s.getClass();
    // The recovery code is trimmed and upper-cased with Locale.US, so surrounding spaces and the
    // device locale's case rules do not change the code that is sent.
    return repo.storeEntitlement(
        creds,
        CommerceApiClient.parseEntitlement(
            s.send(
                "POST",
                "/v1/licenses/restore",
                creds,
                this.installationId,
                CommerceApiClient.createPayload(
                    new AudioSink("product_id", new JsonString("acmecast_tv_yearly_cn")),
                    new AudioSink(
                        "recovery_code",
                        new JsonString(
                            StringsKt.trim(this.recoveryCode).toString().toUpperCase(Locale.US))),
                    new AudioSink("replace_device", new JsonLiteral(true))))));
  }
}
