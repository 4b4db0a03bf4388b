package app.core;

import com.ralsatro.receiver.commerce.PurchaseActivity;

import java.util.Iterator;
import java.util.Locale;
import kotlin.jvm.functions.Function1;

/**
 * Starts the trial granted by an invitation code for this installation and stores the entitlement
 * the server answers with. A code that is blank or not in the invitation form is refused when the
 * lookup is made, before any request.
 */
public final class OrderLookup implements Function1 {
    public static final RegexPattern INVITATION_FORMAT = new RegexPattern("[A-Z0-9][A-Z0-9-]{3,63}");
    public final CommerceRepository repository;
    public final String code;
    public final int kind;

    public OrderLookup(CommerceRepository repository, String code, int kind) {
        if (code == null || !INVITATION_FORMAT.matches(code.trim().toUpperCase(Locale.US))) {
            throw new IllegalArgumentException("Invalid trial invitation code");
        }
        this.repository = repository;
        this.code = code.trim().toUpperCase(Locale.US);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object credentials) {
        InstallationCredentials creds = (InstallationCredentials) credentials;
        Iterator products = PurchaseActivity.PRODUCT_IDS.iterator();
        JsonValue answer = this.repository.client.request("POST", "/v1/trials/invitations/redeem", creds,
                CommerceApiClient.jsonObjectOf(
                        new kotlin.Pair("product_id", new JsonString((String) products.next())),
                        new kotlin.Pair("invitation_code", new JsonString(this.code))));
        return this.repository.storeEntitlement(creds, CommerceApiClient.parseEntitlement(answer));
    }
}
