package app.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Test;

public class UpdateDownloadTest {
    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    @Test
    public void keepsOnlyAMatchingApkUnderTheAdmittedName() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        File dir = new File(cache, "verified-updates");
        dir.mkdirs();
        byte[] apk = "apk-bytes".getBytes();
        File target = new File(dir, UpdateFiles.FILE_PREFIX + "10050.apk");
        assertThrows(IllegalStateException.class, () -> DownloadTask.writeVerifiedApk(new ByteArrayInputStream(apk), target, apk.length + 1, sha256(apk)));
        assertThrows(IllegalStateException.class, () -> DownloadTask.writeVerifiedApk(new ByteArrayInputStream(apk), target, apk.length, sha256("other".getBytes())));
        assertFalse(target.exists());
        DownloadTask.writeVerifiedApk(new ByteArrayInputStream(apk), target, apk.length, sha256(apk));
        assertEquals(target.getCanonicalFile(), UpdateFiles.resolveUpdateFile(cache, target.getName()));
        assertNull(UpdateFiles.resolveUpdateFile(cache, "../" + target.getName()));
    }
}
