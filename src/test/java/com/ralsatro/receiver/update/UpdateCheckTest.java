package com.ralsatro.receiver.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import app.core.CastNetUtils;
import app.core.CommerceHttpRequest;
import app.core.CommerceHttpResponse;
import app.core.CommerceHttpTransport;
import app.core.CommerceRepository;
import app.core.CredentialStore;
import app.core.InstallationCredentials;
import app.core.LegalConsentStore;
import app.core.SignedUpdateChecker;
import app.core.UpdateHttpException;
import app.core.UpdateInfo;
import app.core.UpdateStatus;
import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.standin.LicenceServerStandIn;
import com.ralsatro.receiver.standin.UpdateServerStandIn;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The signed update check: from the screen, and the checker's refusals of a refusing server and a foreign manifest. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void accept() {
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
    }

    @Test
    public void checkFromTheScreenShowsTheServiceError() throws Exception {
        accept();
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity screen = controller.get();
        screen.findViewById(R.id.action_check_update).performClick();
        assertEquals(screen.getString(R.string.update_checking), status(screen));
        screen.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.update_service_error), status(screen));
        assertNull(screen.getState().lastResult());
        assertTrue(screen.findViewById(R.id.action_check_update).isEnabled());
        assertFalse(screen.findViewById(R.id.action_download_update).isEnabled());
        controller.pause().stop().destroy();
    }

    private static String status(UpdateActivity screen) {
        return ((TextView) screen.findViewById(R.id.update_status)).getText().toString();
    }

    /** Sends each request to a loopback stand-in instead of the configured host. */
    private static CommerceHttpTransport towards(Context context, String baseUrl) {
        return new CommerceHttpTransport(context) {
            @Override
            public CommerceHttpResponse execute(CommerceHttpRequest request) throws IOException {
                URI local = URI.create(baseUrl + request.url.getRawPath());
                return super.execute(new CommerceHttpRequest(request.method, local, request.headers, request.body));
            }
        };
    }

    private SignedUpdateChecker checkerTowards(String baseUrl) {
        return new SignedUpdateChecker(CastNetUtils.createUpdateChecker(app).config, new CommerceRepository(app), towards(app, baseUrl));
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    @Test
    public void refusedServerAndForeignManifestAreRejected() throws Exception {
        accept();
        // Made-up credentials, marked synced, so that the checker goes straight to the manifest request; nothing accepts them.
        new CredentialStore(app).save(new InstallationCredentials("test-installation", "test-token"));
        LegalConsentStore consent = new LegalConsentStore(app);
        consent.markSynced("test-installation", consent.readAcceptance().id);

        try (LicenceServerStandIn refusing = new LicenceServerStandIn(403, "ACCESS_DENIED")) {
            UpdateHttpException e = assertThrows(UpdateHttpException.class,
                    () -> SignedUpdateChecker.checkForUpdate(checkerTowards(refusing.baseUrl()), 0L, 2));
            assertEquals(1, refusing.requests.size());
        }

        File folder = Files.createTempDirectory("update").toFile();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey foreign = generator.generateKeyPair().getPrivate();
        String head = b64("{\"alg\":\"RS256\",\"typ\":\"ACMECAST-UPDATE\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(("{\"package_name\":\"com.acmecast.receiver\",\"channel\":\"cn_direct\",\"version_code\":10050,"
                + "\"minimum_supported_version_code\":10040,\"version_name\":\"1.0.5\",\"apk_url\":\"https://service.example/files/orivuno-10050.apk\","
                + "\"apk_sha256\":\"" + "a".repeat(64) + "\",\"apk_size_bytes\":10,\"manifest_expires_at_epoch_millis\":" + Long.MAX_VALUE + "}")
                .getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(foreign);
        signature.update((head + "." + body).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "manifest").toPath(), (head + "." + body + "." + b64(signature.sign())).getBytes(StandardCharsets.UTF_8));
        try (UpdateServerStandIn server = new UpdateServerStandIn(folder)) {
            SignedUpdateChecker checker = checkerTowards(server.baseUrl());
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> SignedUpdateChecker.checkForUpdate(checker, 0L, 2));
            assertEquals("Update manifest signature verification failed", e.getMessage());
            assertNull(checker.lastResult());
        }
    }

    @Test
    public void aVerifiedUpdateIsNoneOptionalOrRequiredAgainstThisBuild() {
        // Behind the signature check; this build is version code 10046.
        assertEquals(UpdateStatus.UP_TO_DATE, SignedUpdateChecker.statusFor(update(10046, 10040, false)));
        assertEquals(UpdateStatus.OPTIONAL_UPDATE, SignedUpdateChecker.statusFor(update(10050, 10046, false)));
        assertEquals(UpdateStatus.REQUIRED_UPDATE, SignedUpdateChecker.statusFor(update(10050, 10040, true)));
        assertEquals(UpdateStatus.REQUIRED_UPDATE, SignedUpdateChecker.statusFor(update(10050, 10047, false)));
    }

    private static UpdateInfo update(int versionCode, int minimum, boolean mandatory) {
        return new UpdateInfo(versionCode, "1.0.5", minimum, mandatory, URI.create("https://service.example/files/u.apk"), "a".repeat(64), 10L, "", Long.MAX_VALUE);
    }
}
