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

    @Test
    public void everyRequestIsRefusedWithItsCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LicenceServerStandIn server = new LicenceServerStandIn(403, "BETA_ACCESS_SUSPENDED")) {
            CommerceApiClient client = new CommerceApiClient(new DirectSalesConfig(Collections.singleton("receiver.example")), towards(context, server));
            ApiException e = assertThrows(ApiException.class, () -> client.request("POST", "/v1/installations/challenge"));
            assertEquals(403, e.statusCode);
            assertEquals("BETA_ACCESS_SUSPENDED", e.code);
            assertTrue(ReceiverAccessChecker.suspensionCodes.contains(e.code));
            assertEquals(1, server.requests.size());
        }
    }

    @Test
    public void anUnreachableServerThrowsItsIoErrorUnwrapped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LicenceServerStandIn closed = new LicenceServerStandIn();
        CommerceApiClient client = new CommerceApiClient(new DirectSalesConfig(Collections.singleton("receiver.example")), towards(context, closed));
        closed.close();
        // An IOException is neither an ApiException nor an IllegalStateException: the access check maps it to NETWORK_UNAVAILABLE.
        assertThrows(java.io.IOException.class, () -> client.request("GET", "/v1/beta/config"));
    }
}
