package app.core;

/**
 * What starting the installer did: the installer opened, or the install-unknown-apps permission
 * screen opened instead.
 */
public enum InstallResult {
    INSTALLER_OPENED,
    UNKNOWN_SOURCES_PERMISSION_OPENED
}
