/*
 * Holds the media time range and the bounds for a playback speed adjustment, with one fixed
 * sentinel value marking every unset time field. updateOffset settles the effective target offset
 * from the requested, override, minimum and maximum values, and it resets the adjustment timing
 * whenever that offset changes.
 */
package app.core;

public final class PlaybackSpeedController {
	public final long mediaStartUs;
	public final long mediaEndUs;
	public long targetOffset = -9223372036854775807L;
	public long targetOffsetOverride = -9223372036854775807L;
	public long minTargetOffset = -9223372036854775807L;
	public long maxTargetOffset = -9223372036854775807L;
	public float minSpeed = 0.97f;
	public float maxSpeed = 1.03f;
	public float targetSpeed = 1.0f;
	public long lastAdjustTime = -9223372036854775807L;
	public long currentOffset = -9223372036854775807L;
	public long nextAdjustTime = -9223372036854775807L;
	public long lastSyncTime = -9223372036854775807L;
	public long lastUpdateTime = -9223372036854775807L;

	public PlaybackSpeedController(long mediaStartUs, long mediaEndUs) {
		this.mediaStartUs = mediaStartUs;
		this.mediaEndUs = mediaEndUs;
	}

	// An override wins; otherwise the target is clamped to the min/max bounds
	public final void updateOffset() {
		long offset = -9223372036854775807L;
		if (targetOffset != -9223372036854775807L) {
			offset = targetOffsetOverride;
			if (offset == -9223372036854775807L) {
				long clamped = targetOffset;
				// When the bounds conflict the maximum wins: target 500 with minimum 800 and
				// maximum 600 becomes 800, then 600.
				if (minTargetOffset != -9223372036854775807L && clamped < minTargetOffset) clamped = minTargetOffset;
				offset = maxTargetOffset;
				if (offset == -9223372036854775807L || clamped <= offset) offset = clamped;
			}
		}
		// An unchanged offset keeps the existing timing state; a new one restarts it and sets
		// nextAdjustTime to the new offset.
		if (currentOffset == offset) return;
		currentOffset = offset;
		nextAdjustTime = offset;
		lastSyncTime = -9223372036854775807L;
		lastUpdateTime = -9223372036854775807L;
		lastAdjustTime = -9223372036854775807L;
	}

}
