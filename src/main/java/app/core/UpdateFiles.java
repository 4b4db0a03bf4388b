package app.core;

import java.io.File;

public abstract class UpdateFiles {
    /** Downloads are saved as this prefix, the version code and ".apk", and only such names are admitted. */
    public static final String FILE_PREFIX = "orivuno-";
    public static final RegexPattern UPDATE_FILE_PATTERN = new RegexPattern(FILE_PREFIX + "[1-9][0-9]*\\.apk");

    /**
     * Returns the named regular file in "verified-updates" under file, or null if the name fails
     * the pattern.
     */
    public static File resolveUpdateFile(File file, String str) {
        try {
            boolean matches = UPDATE_FILE_PATTERN.matches(str);
            if (!matches) {
                return null;
            }
            // Canonical paths resolve ".." and links, so the parent check rejects names that
            // resolve outside the directory.
            File parent = new File(file, "verified-updates").getCanonicalFile();
            File canonicalFile = new File(parent, str).getCanonicalFile();
            if (MediaUtil.objectsEqual(canonicalFile.getParentFile(), parent) && canonicalFile.isFile()) {
                return canonicalFile;
            }
            return null;
        } catch (Throwable error) {
            // An IOException from canonicalization propagates unchecked.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
