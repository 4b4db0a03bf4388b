/*
 * Checks under Robolectric that the update file provider reports the name and size of an APK
 * written directly into the cache's verified-updates folder. It also checks that the provider
 * refuses to open anything else: a non-APK file in that folder, an APK one level up in the cache
 * root, a path outside /apk, another authority, and write mode.
 */
package com.ralsatro.receiver.update;

import static org.junit.Assert.*;

import android.net.Uri;
import android.database.Cursor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installer reads the verified APK through the provider, which serves only admitted files of the update folder. */
@RunWith(RobolectricTestRunner.class)
public class VerifiedUpdateFileProviderTest {
    private static final String AUTHORITY = "com.ralsatro.receiver.verified-updates";

    @Test
    public void servesOnlyAdmittedFilesInsideTheUpdateFolder() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File dir = new File(cache, "verified-updates");
        dir.mkdirs();
        Files.write(new File(dir, "orivuno-10050.apk").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});
        // This APK sits in the cache root, outside the folder, so both its plain /apk path and the
        // encoded ../ escape must be refused.
        Files.write(new File(cache, "orivuno-10051.apk").toPath(), new byte[] {1});
        VerifiedUpdateFileProvider provider = Robolectric.setupContentProvider(VerifiedUpdateFileProvider.class, AUTHORITY);

        try (Cursor row = provider.query(Uri.parse("content://" + AUTHORITY + "/apk/orivuno-10050.apk"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("orivuno-10050.apk", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // Three bytes were written above, so SIZE must be 3.
            assertEquals(3, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        for (String path : new String[] {"/apk/notes.txt", "/apk/..%2Forivuno-10051.apk", "/apk/orivuno-10051.apk", "/other/orivuno-10050.apk"}) {
            assertThrows(path, FileNotFoundException.class, () -> provider.openFile(Uri.parse("content://" + AUTHORITY + path), "r"));
        }
        // openFile is called on the instance directly, so refusing the foreign authority has to
        // come from the provider's own check, not from URI resolution.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse("content://other.authority/apk/orivuno-10050.apk"), "r"));
        // Even the admitted file is expected to be refused when opened with "w".
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse("content://" + AUTHORITY + "/apk/orivuno-10050.apk"), "w"));
    }
}
