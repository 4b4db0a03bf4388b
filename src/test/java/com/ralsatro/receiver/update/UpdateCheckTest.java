/*
 * Tests the signed update path. accept records legal consent by clicking the consent screen's
 * accept button, and acceptWithMadeUpCredentials adds saved credentials marked synced. Checkers
 * from checkerTowards reuse the app's update config, but their transport sends every request to a
 * loopback server, keeping the request path. One test works through UpdateActivity's check button.
 * Others call SignedUpdateChecker against a server that answers 403, a manifest signed by a
 * freshly made foreign RSA key, and downloads with the wrong hash or size. The last maps version
 * codes to update statuses.
 */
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
import app.core.DownloadTask;
import app.core.InstallationCredentials;
import app.core.LegalConsentStore;
import app.core.SignedUpdateChecker;
import app.core.UpdateFiles;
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
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The signed update check: from the screen, the checker's refusals of a refusing server and a foreign manifest, and the download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void accept() {
        // Builds the consent screen and clicks accept, so the steps after it find consent stored.
        Robolectric.buildActivity(LegalConsentActivity.class).setup().get().findViewById(R.id.action_legal_accept).performClick();
    }

    @Test
    public void checkFromTheScreenShowsTheServiceError() throws Exception {
        // With consent but no credentials saved, the check ends in the service-error text, with no
        // result kept.
        accept();
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity screen = controller.get();
        screen.findViewById(R.id.action_check_update).performClick();
        // The checking text shows at once on click, before any background work has run.
        assertEquals(screen.getString(R.string.update_checking), status(screen));
        // Waits for an empty task on the screen's executor, then idles the main looper to run what
        // the check posted back.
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
                // Only the raw path is kept, so the query is dropped; a request for /x/y?z goes
                // out as baseUrl + "/x/y".
                URI local = URI.create(baseUrl + request.url.getRawPath());
                return super.execute(new CommerceHttpRequest(request.method, local, request.headers, request.body));
            }
        };
    }

    private SignedUpdateChecker checkerTowards(String baseUrl) {
        // The update config comes from the app's own checker; only the transport differs.
        return new SignedUpdateChecker(CastNetUtils.createUpdateChecker(app).config, new CommerceRepository(app), towards(app, baseUrl));
    }

    private static String b64(byte[] b) {
        // URL-safe Base64 without padding, as the compact head.body.signature form of the manifest
        // uses.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Made-up credentials, marked synced, so that the checker goes straight to its request; nothing accepts them. */
    private void acceptWithMadeUpCredentials() {
        accept();
        new CredentialStore(app).save(new InstallationCredentials("test-installation", "test-token"));
        LegalConsentStore consent = new LegalConsentStore(app);
        // Marks the current acceptance id as synced for the made-up installation id.
        consent.markSynced("test-installation", consent.readAcceptance().id);
    }

    @Test
    public void refusedServerAndForeignManifestAreRejected() throws Exception {
        acceptWithMadeUpCredentials();

        try (LicenceServerStandIn refusing = new LicenceServerStandIn(403, "ACCESS_DENIED")) {
            // A 403 with code ACCESS_DENIED must surface as UpdateHttpException.
            assertThrows(UpdateHttpException.class, () -> SignedUpdateChecker.checkForUpdate(checkerTowards(refusing.baseUrl()), 0L, 2));
        }

        File folder = Files.createTempDirectory("update").toFile();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 3072-bit pair made in the test; its private key signs a manifest that the checker must
        // refuse.
        generator.initialize(3072);
        PrivateKey foreign = generator.generateKeyPair().getPrivate();
        String head = b64("{\"alg\":\"RS256\",\"typ\":\"ACMECAST-UPDATE\"}".getBytes(StandardCharsets.UTF_8));
        // Every field is well formed and the expiry is Long.MAX_VALUE, so the signature is the
        // only thing left to fail.
        String body = b64(("{\"package_name\":\"com.acmecast.receiver\",\"channel\":\"cn_direct\",\"version_code\":10050,"
                + "\"minimum_supported_version_code\":10040,\"version_name\":\"1.0.5\",\"apk_url\":\"https://service.example/files/orivuno-10050.apk\","
                + "\"apk_sha256\":\"" + "a".repeat(64) + "\",\"apk_size_bytes\":10,\"manifest_expires_at_epoch_millis\":" + Long.MAX_VALUE + "}")
                .getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(foreign);
        // The signature covers the ASCII text "head.body", so it is valid for the foreign key and
        // fails only because the key differs.
        signature.update((head + "." + body).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "manifest").toPath(), (head + "." + body + "." + b64(signature.sign())).getBytes(StandardCharsets.UTF_8));
        // The manifest passes every step before the signature (format, header, algorithm, type): the signature refuses it.
        Provider recording = new Provider("RecordingSignature", "1", "notes RSA verifications") {
            {
                // Maps SHA256withRSA to RecordingSignature inside this provider.
                put("Signature.SHA256withRSA", RecordingSignature.class.getName());
            }
        };
        // Position 1 makes this provider preferred for a Signature.getInstance that names no
        // provider.
        Security.insertProviderAt(recording, 1);
        try (UpdateServerStandIn server = new UpdateServerStandIn(folder)) {
            SignedUpdateChecker checker = checkerTowards(server.baseUrl());
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> SignedUpdateChecker.checkForUpdate(checker, 0L, 2));
            assertEquals("Update manifest signature verification failed", e.getMessage());
            // Exactly one verification ran, and it returned false.
            assertEquals(Collections.singletonList(false), RecordingSignature.outcomes);
            assertNull(checker.lastResult());
        } finally {
            // Removed in finally, so the recording provider stays out of every other test.
            Security.removeProvider(recording.getName());
        }
    }

    /** The platform's SHA256withRSA, noting the outcome of each verification. */
    public static final class RecordingSignature extends SignatureSpi {
        /**
         * Static, so the test can read outcomes without a handle on the instance the checker
         * created.
         */
        static final List<Boolean> outcomes = new CopyOnWriteArrayList<>();
        private final Signature platform;

        public RecordingSignature() throws Exception {
            // The provider is named so the lookup cannot pick RecordingSignature itself from
            // position 1 and recurse.
            platform = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            platform.initVerify(key);
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            platform.initSign(key);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            platform.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            platform.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return platform.sign();
        }

        @Override
        protected boolean engineVerify(byte[] signature) throws SignatureException {
            // Records the platform's answer before returning it unchanged.
            boolean verified = platform.verify(signature);
            outcomes.add(verified);
            return verified;
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String key, Object value) {
            // Only the key, update, sign and verify calls are passed through.
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String key) {
            throw new UnsupportedOperationException();
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lower-case hex digits per byte give the 64-character form that UpdateInfo carries.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test
    public void downloadKeepsOnlyTheApkTheManifestNames() throws Exception {
        acceptWithMadeUpCredentials();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        File folder = Files.createTempDirectory("update").toFile();
        byte[] apk = "apk-bytes".getBytes(StandardCharsets.UTF_8);
        // The file is served as /files/orivuno-10050.apk, the URL the download asks for.
        Files.write(new File(folder, "orivuno-10050.apk").toPath(), apk);
        // The target as the screen's download (MultiTask kind 11) names it; the stand-in's URL is http, past that step's https check.
        File updates = new File(screen.getCacheDir(), "verified-updates");
        updates.mkdirs();
        // FILE_PREFIX + "10050.apk" inside the verified-updates cache folder.
        File target = new File(updates, UpdateFiles.FILE_PREFIX + "10050.apk");
        try (UpdateServerStandIn server = new UpdateServerStandIn(folder)) {
            URI url = URI.create(server.baseUrl() + "/files/orivuno-10050.apk");
            SignedUpdateChecker checker = screen.getState();
            // One case has the hash of other bytes, the other the right hash with a size one byte
            // too large.
            for (UpdateInfo wrong : new UpdateInfo[] {download(url, sha256("other".getBytes(StandardCharsets.UTF_8)), apk.length),
                    download(url, sha256(apk), apk.length + 1)}) {
                assertThrows(IllegalArgumentException.class, () -> checker.withCredentialRetry(new DownloadTask(checker, screen, wrong, target, 1)));
                // After each refusal the folder must be empty, with no partial file left behind.
                assertArrayEquals(new String[0], updates.list());
            }
            // With matching hash and size, the task returns the file it kept.
            File kept = (File) checker.withCredentialRetry(new DownloadTask(checker, screen, download(url, sha256(apk), apk.length), target, 1));
            // The kept file must resolve through UpdateFiles to the same canonical path.
            assertEquals(kept.getCanonicalFile(), UpdateFiles.resolveUpdateFile(screen.getCacheDir(), kept.getName()));
            assertArrayEquals(apk, Files.readAllBytes(kept.toPath()));
        }
    }

    private static UpdateInfo download(URI url, String sha256, long size) {
        // Version 10050 with minimum 10046 and not mandatory; only the URL, hash and size differ
        // between calls.
        return new UpdateInfo(10050, "1.0.5", 10046, false, url, sha256, size, "", Long.MAX_VALUE);
    }

    @Test
    public void aVerifiedUpdateIsNoneOptionalOrRequiredAgainstThisBuild() {
        // Behind the signature check; this build is version code 10046.
        assertEquals(UpdateStatus.UP_TO_DATE, SignedUpdateChecker.statusFor(update(10046, 10040, false)));
        // A newer version whose minimum this build meets, and not mandatory, is optional.
        assertEquals(UpdateStatus.OPTIONAL_UPDATE, SignedUpdateChecker.statusFor(update(10050, 10046, false)));
        // The mandatory flag alone makes it required.
        assertEquals(UpdateStatus.REQUIRED_UPDATE, SignedUpdateChecker.statusFor(update(10050, 10040, true)));
        // A minimum of 10047 is above 10046, so the update is required even though it is not
        // mandatory.
        assertEquals(UpdateStatus.REQUIRED_UPDATE, SignedUpdateChecker.statusFor(update(10050, 10047, false)));
    }

    private static UpdateInfo update(int versionCode, int minimum, boolean mandatory) {
        return new UpdateInfo(versionCode, "1.0.5", minimum, mandatory, URI.create("https://service.example/files/u.apk"), "a".repeat(64), 10L, "", Long.MAX_VALUE);
    }
}
