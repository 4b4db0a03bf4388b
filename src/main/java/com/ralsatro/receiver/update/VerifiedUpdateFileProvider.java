/*
 * Read-only content provider that serves update APK files from the app cache directory. Every
 * access resolves the URI through resolveUpdateFile. That method accepts only this package's
 * verified-updates authority with a path of the form apk/<name> and passes the name to UpdateFiles
 * for the lookup. openFile returns a read-only descriptor and query reports only display name and
 * size. insert, update and delete always throw.
 */
package com.ralsatro.receiver.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import app.core.ArrayUtils;
import app.core.MediaUtil;
import app.core.UpdateFiles;

public final class VerifiedUpdateFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, whether or not it resolves to a file.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode r is accepted; any write or read-write mode fails before the file is
        // looked up.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Update files are read-only");
        }
        File file = resolveUpdateFile(uri);
        if (file == null) {
            throw new FileNotFoundException("Unknown verified update");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolveUpdateFile(uri);
            if (file == null) {
                throw new FileNotFoundException("Unknown verified update");
            }
            // A null projection returns both supported columns. Otherwise unknown columns are
            // dropped, and if none remain both are returned. Example: {_size, title} gives a
            // single _size column.
            List<String> columns = projection == null
                    ? ArrayUtils.listOf(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE})
                    : null;
            if (columns == null) {
                columns = new ArrayList<>();
                for (String column : projection) {
                    if (OpenableColumns.DISPLAY_NAME.equals(column) || OpenableColumns.SIZE.equals(column)) {
                        columns.add(column);
                    }
                }
                if (columns.isEmpty()) {
                    columns = ArrayUtils.listOf(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
            Object[] values = new Object[columns.size()];
            Object[] fillTarget = values;
            for (int i = 0; i < fillTarget.length; i++) {
                String column = columns.get(i);
                // A column that is not DISPLAY_NAME can only be SIZE at this point, so it gets the
                // file length in bytes.
                values[i] = OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName() : Long.valueOf(file.length());
            }
            cursor.addRow(values);
            return cursor;
        } catch (Throwable thrown) {
            // query cannot declare FileNotFoundException, so the checked exception passes
            // unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update files are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update files are read-only");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Update files are read-only");
    }

    public final File resolveUpdateFile(Uri uri) {
        Context context = getContext();
        // getContext is null before the provider is attached, and no file resolves then.
        if (context == null) {
            return null;
        }
        String authority = uri.getAuthority();
        String expectedAuthority = context.getPackageName() + ".verified-updates";
        List<String> segments = uri.getPathSegments();
        // Example: authority <package>.verified-updates with path apk/update.apk passes. A
        // different authority, a different number of segments, or a first segment other than apk
        // returns null.
        if (!MediaUtil.objectsEqual(authority, expectedAuthority) || segments.size() != 2 || !MediaUtil.objectsEqual(segments.get(0), "apk")) {
            return null;
        }
        // Only the second segment is passed on, resolved against the cache directory.
        return UpdateFiles.resolveUpdateFile(context.getCacheDir(), segments.get(1));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // as it is. The RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
