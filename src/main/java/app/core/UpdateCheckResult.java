package app.core;

/**
 * How this build stands against a verified update manifest, with the update it describes.
 */
public final class UpdateCheckResult {
    public final UpdateStatus status;
    public final UpdateInfo info;

    public UpdateCheckResult(UpdateStatus status, UpdateInfo info) {
        this.status = status;
        this.info = info;
    }
}
