package app.core;

/**
 * How the installer gets the APK: a file URI in external cache (API 23 and older) or a content URI
 * from the verified update provider.
 */
public enum InstallUriMode {
    LEGACY_FILE_URI,
    IMPLICIT_CONTENT_URI
}
