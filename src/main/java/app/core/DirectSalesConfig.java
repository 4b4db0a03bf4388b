/*
 * Holds the set of checkout hosts accepted for direct sales. validate checks the fixed API base
 * URL, that host set, the product id and the entitlement public key in that order, and returns the
 * code of the first check that fails. Equality and hashing depend only on the host set, because
 * every other setting is a constant written into the methods.
 */
package app.core;

import java.net.URI;
import java.util.Set;

public final class DirectSalesConfig {
    /**
     * This is a raw Set kept by reference. Both equals and hashCode delegate to it, so changing it
     * after construction changes both results.
     */
    public final Set trustedCheckoutHosts;

    public DirectSalesConfig(Set trustedCheckoutHosts) {
        this.trustedCheckoutHosts = trustedCheckoutHosts;
    }

    // Returns an error code describing the first invalid setting, or null when the configuration is usable.
    public final String validate() {
        // This holds either the parsed URI or a Failure wrapping whatever the URI constructor
        // threw, so any parse error becomes null on the cast below.
        Object parsedUri;
        try {
            URI parsed = new URI(StringUtils.normalize("https://shop.example").toString());
            parsedUri = parsed;
        } catch (Throwable th) {
            parsedUri = new Failure(th);
        }
        URI uri = (URI) (parsedUri instanceof Failure ? null : parsedUri);
        // A parse failure reports the same code as a structurally rejected URL.
        if (uri == null) return "invalid_api_base_url";
        // Only an https URL with a non-blank host and no user info, query or fragment passes. For
        // example, a base URL ending in "?x=1" is rejected here.
        if (!StringMatcher.matches(uri.getScheme(), "https") || uri.getHost() == null || StringUtils.isBlank(uri.getHost()) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            return "invalid_api_base_url";
        }
        // An empty host set is reported before the product id and key checks run.
        if (this.trustedCheckoutHosts.isEmpty()) return "missing_checkout_hosts";
        if (StringUtils.isBlank("ralsatro_tv_yearly_cn")) return "missing_product_id";
        if (StringUtils.isBlank("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwwyRog8tBmQHN49n3FjerGgYnu1+DDg1cYk2pFaw+++VnjzUoTxBjy6Wk69czuqhaQJzD9nLruHEZjXVKiVYI6z1WR8BXI54k50wlrS1ECZ6vbJrtVs68LCkWRg5BU/nQpGwn5B9jTuwbqeGbiQVHBoruXWTVDio2KzLubN94Iwk+xvDu+0VuVzZm8U8b2PBfOas3fVhaqSslRw0QBI6+nT0mtXV1wKy6VM/cm2KwTZ6wAnkgYyWLRRjN5seGUs5Tm3x5GiTB0YMPQVW7fj0OquiA4dJ1WqUaKTYA9JFcMLR13XGYddtYfFxpC+OYUc/HyPNSF80JSCVmIaSrDRlylEM7xCWVwplXofr4xfQAho0+WTRmuvg1BkClgn8aTbtHkY4CcTJIN3/iBDL3ktc1qwmwU4S1kZww2AvlBffgFMhwgKQXWnbsthyO2HfgQhLs9NUeFKmIIdB8FEbCHzRVYokXpjyLuitDKj79ZXoDzwiv1icyntgwALLSl8sGi3lAgMBAAE=")) {
            return "missing_entitlement_public_key";
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DirectSalesConfig)) return false;
        DirectSalesConfig directSalesConfig = (DirectSalesConfig) obj;
        directSalesConfig.getClass();
        return this.trustedCheckoutHosts.equals(directSalesConfig.trustedCheckoutHosts);
    }

    @Override
    public final int hashCode() {
        // Only the host set varies, so configurations that compare equal also hash equal, matching
        // equals.
        return (((((((this.trustedCheckoutHosts.hashCode() - 1837979266) * 31) - 1573768260) * 31) - 1470987964) * 31) + 1237);
    }

    @Override
    public final String toString() {
        // The constant settings print beside the host set, which is the only value that differs
        // between instances.
        return "DirectSalesConfig(apiBaseUrl=https://shop.example, trustedCheckoutHosts=" + this.trustedCheckoutHosts + ", productId=ralsatro_tv_yearly_cn, entitlementPublicKey=MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwwyRog8tBmQHN49n3FjerGgYnu1+DDg1cYk2pFaw+++VnjzUoTxBjy6Wk69czuqhaQJzD9nLruHEZjXVKiVYI6z1WR8BXI54k50wlrS1ECZ6vbJrtVs68LCkWRg5BU/nQpGwn5B9jTuwbqeGbiQVHBoruXWTVDio2KzLubN94Iwk+xvDu+0VuVzZm8U8b2PBfOas3fVhaqSslRw0QBI6+nT0mtXV1wKy6VM/cm2KwTZ6wAnkgYyWLRRjN5seGUs5Tm3x5GiTB0YMPQVW7fj0OquiA4dJ1WqUaKTYA9JFcMLR13XGYddtYfFxpC+OYUc/HyPNSF80JSCVmIaSrDRlylEM7xCWVwplXofr4xfQAho0+WTRmuvg1BkClgn8aTbtHkY4CcTJIN3/iBDL3ktc1qwmwU4S1kZww2AvlBffgFMhwgKQXWnbsthyO2HfgQhLs9NUeFKmIIdB8FEbCHzRVYokXpjyLuitDKj79ZXoDzwiv1icyntgwALLSl8sGi3lAgMBAAE=, allowInsecureLocal=false)";
    }
}
