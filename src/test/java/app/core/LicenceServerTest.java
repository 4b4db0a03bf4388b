package app.core;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.ralsatro.receiver.standin.LicenceServerStandIn;
import java.net.URI;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The commerce client against the refusing licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceServerTest {
    /** Sends each request to the stand-in instead of the configured host. */
    static CommerceHttpTransport towards(Context context, LicenceServerStandIn server) {
        String base = server.baseUrl();
        return new CommerceHttpTransport(context) {
            @Override
            public CommerceHttpResponse execute(CommerceHttpRequest request) throws java.io.IOException {
                URI local = URI.create(base + request.url.getRawPath());
                return super.execute(new CommerceHttpRequest(request.method, local, request.headers, request.body));
            }
        };
    }

    private static CommerceApiClient client(LicenceServerStandIn server) {
        return new CommerceApiClient(new DirectSalesConfig(Collections.singleton("receiver.example")), towards(RuntimeEnvironment.getApplication(), server));
    }

    @Test
    public void everyRequestIsRefusedWithItsCodeAndTheAccessCheckGivesItsReason() throws Exception {
        try (LicenceServerStandIn server = new LicenceServerStandIn(403, "BETA_ACCESS_SUSPENDED")) {
            ApiException e = assertThrows(ApiException.class, () -> client(server).request("POST", "/v1/installations/challenge"));
            assertEquals(403, e.statusCode);
            assertEquals("BETA_ACCESS_SUSPENDED", e.code);
            assertEquals(AccessState.ACCESS_SUSPENDED, ReceiverAccessChecker.refusalState(e));
        }
        try (LicenceServerStandIn server = new LicenceServerStandIn(403, "LEGAL_ACCEPTANCE_REQUIRED")) {
            ApiException e = assertThrows(ApiException.class, () -> client(server).request("POST", "/v1/runtime/access"));
            assertEquals(AccessState.LEGAL_CONSENT_REQUIRED, ReceiverAccessChecker.refusalState(e));
        }
        // A client without its sales configuration fails before sending: a server-side fault.
        IllegalStateException unconfigured = assertThrows(IllegalStateException.class, () -> new CommerceApiClient(
                new DirectSalesConfig(Collections.emptySet()), new CommerceHttpTransport(RuntimeEnvironment.getApplication())).request("GET", "/v1/beta/config"));
        assertEquals(AccessState.SERVER_ERROR, ReceiverAccessChecker.refusalState(unconfigured));
    }

    @Test
    public void anUnreachableServerMeansNetworkUnavailable() throws Exception {
        LicenceServerStandIn closed = new LicenceServerStandIn();
        CommerceApiClient client = client(closed);
        closed.close();
        // The IO error comes through unwrapped, neither an ApiException nor an IllegalStateException.
        java.io.IOException e = assertThrows(java.io.IOException.class, () -> client.request("GET", "/v1/beta/config"));
        assertEquals(AccessState.NETWORK_UNAVAILABLE, ReceiverAccessChecker.refusalState(e));
    }
}
