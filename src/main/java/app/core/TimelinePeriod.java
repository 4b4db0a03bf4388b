/*
 * Mutable description of one timeline period: identity, manifest, owning window, duration, offset
 * in the window, placeholder flag and ad layout. set fills every field at once, and equals and
 * hashCode use the same seven fields. The ad queries read the AdPlaybackState and null-check each
 * AdGroup they fetch. The value -9223372036854775807 serves as the no-value marker in duration
 * checks and in ad durations.
 */
package app.core;

import java.util.Objects;

public final class TimelinePeriod {
    public static final String FIELD_UID;
    public static final String FIELD_MANIFEST;
    public static final String FIELD_WINDOW_INDEX;
    public static final String FIELD_DURATION_US;
    public static final String FIELD_POSITION_US;
    public AdPlaybackState adPlaybackState = AdPlaybackState.c;
    public long durationUs;
    public boolean isPlaceholder;
    public Object manifest;
    public long positionInWindowUs;
    public Object uid;
    public int windowIndex;

    static {
        // Keys are the base-36 strings of 0 through 4, that is "0" to "4".
        FIELD_UID = Integer.toString(0, 36);
        FIELD_MANIFEST = Integer.toString(1, 36);
        FIELD_WINDOW_INDEX = Integer.toString(2, 36);
        FIELD_DURATION_US = Integer.toString(3, 36);
        FIELD_POSITION_US = Integer.toString(4, 36);
    }

    public TimelinePeriod() {
    }

    public final long getAdDurationUs(int adGroupIndex, int adIndexInAdGroup) {
        AdGroup group = this.adPlaybackState.a(adGroupIndex);
        // A group whose count is -1 has no listed ad durations, so the marker is returned.
        // Otherwise adIndexInAdGroup must be a valid index into durationsUs.
        return group.count != -1 ? group.durationsUs[adIndexInAdGroup] : -9223372036854775807L;
    }

    public final int getAdGroupIndexForPositionUs(long positionUs) {
        AdPlaybackState state = this.adPlaybackState;
        long durationUs = this.durationUs;
        // Long.MIN_VALUE, or a position at or beyond a known duration, has no group; an unset
        // duration skips that bound.
        if (positionUs == Long.MIN_VALUE || (durationUs != -9223372036854775807L && positionUs >= durationUs)) {
            return -1;
        }
        int adGroupIndex = 0;
        int groupCount;
        while (true) {
            groupCount = state.a;
            if (adGroupIndex >= groupCount) {
                break;
            }
            Objects.requireNonNull(state.a(adGroupIndex));
            Objects.requireNonNull(state.a(adGroupIndex));
            // Group times are taken as 0 here, so a group qualifies only for a negative position,
            // and only if its count is -1 or it still has an ad to play. Example: positionUs 5000
            // passes every group and the method returns -1.
            if (0 > positionUs) {
                AdGroup group = state.a(adGroupIndex);
                if (group.count == -1 || group.getNextAdIndexToPlay(-1) < group.count) {
                    break;
                }
            }
            adGroupIndex++;
        }
        if (adGroupIndex < groupCount) {
            if (durationUs != -9223372036854775807L) {
                Objects.requireNonNull(state.a(adGroupIndex));
                // With a known duration, a negative duration also yields -1.
                if (0 > durationUs) {
                    return -1;
                }
            }
            return adGroupIndex;
        }
        return -1;
    }

    public final int getAdGroupIndexAfterPositionUs(long positionUs) {
        AdPlaybackState state = this.adPlaybackState;
                    int i = state.a;
                    int adGroupIndex = i - 1;
                    if (adGroupIndex == i - 1) {
                        AdGroup group = state.a(adGroupIndex);
                        Objects.requireNonNull(group);
                    }

                    // The walk stops at once for Long.MIN_VALUE or any non-negative position, so
                    // only the last group is examined; a negative position walks below index 0 and
                    // yields -1. Example: with 3 groups and positionUs 1000, group 2 is returned
                    // if its count is -1 or any of its ad states is 0 or 1.
                    while (adGroupIndex >= 0) {
                        if (!(positionUs != Long.MIN_VALUE)) {
                            break;
                        }
                        AdGroup group2 = state.a(adGroupIndex);
                        Objects.requireNonNull(group2);
                        if (positionUs >= 0) {
                            break;
                        }
                        adGroupIndex--;
                    }

                    if (adGroupIndex >= 0) {
                        AdGroup group3 = state.a(adGroupIndex);
                        Objects.requireNonNull(group3);
                        if (group3.count == -1) {
                            return adGroupIndex;
                        }

                        for(int i1 = 0; i1 < group3.count; ++i1) {
                            int adState = group3.states[i1];
                            if (adState == 0 || adState == 1) {
                                return adGroupIndex;
                            }
                        }
                    }

                    return -1;

    }

    public final long getAdGroupTimeUs(int adGroupIndex) {
        AdGroup group = this.adPlaybackState.a(adGroupIndex);
        Objects.requireNonNull(group);
        // Every group time is reported as 0 once the group is confirmed non-null.
        return 0L;
    }

    public final int getFirstAdIndexToPlay(int adGroupIndex) {
        AdGroup group = this.adPlaybackState.a(adGroupIndex);
        return group.getNextAdIndexToPlay(-1);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires exactly this class, then compares all seven fields; Objects.equals treats two
        // nulls as equal.
        if (other == null || !TimelinePeriod.class.equals(other.getClass())) {
            return false;
        }
        TimelinePeriod period = (TimelinePeriod) other;
        return !Objects.equals(this.uid, period.uid)
            || !Objects.equals(this.manifest, period.manifest)
            || this.windowIndex != period.windowIndex
            || this.durationUs != period.durationUs
            || this.positionInWindowUs != period.positionInWindowUs
            || this.isPlaceholder != period.isPlaceholder
            || !Objects.equals(this.adPlaybackState, period.adPlaybackState)
            ? false
            : true;
    }

    public final boolean hasPlayedAdGroup(int adGroupIndex) {
        AdPlaybackState adPlaybackState = this.adPlaybackState;
        int i = adPlaybackState.a;
        // Both conditions test for the last index, and the result is false for any index.
        if (adGroupIndex == i - 1 && adGroupIndex == --i) {
            Objects.requireNonNull(adPlaybackState.a(adGroupIndex));
        }
        return false;
    }

    public final boolean isServerSideInsertedAdGroup(int adGroupIndex) {
        AdGroup group = this.adPlaybackState.a(adGroupIndex);
        // Always false once the group is confirmed non-null.
        Objects.requireNonNull(group);
        return false;
    }

    /**
     * Overwrites every field, so one instance can be refilled in place; the ad state is stored by
     * reference.
     */
    public final void set(
            Object uid, Object manifest, int windowIndex, long durationUs, long positionInWindowUs, AdPlaybackState adPlaybackState, boolean isPlaceholder) {
        this.uid = uid;
        this.manifest = manifest;
        this.windowIndex = windowIndex;
        this.durationUs = durationUs;
        this.positionInWindowUs = positionInWindowUs;
        this.adPlaybackState = adPlaybackState;
        this.isPlaceholder = isPlaceholder;
    }

    @Override
    public final int hashCode() {
        Object uid = this.uid;
        // Starts from 217 (7 × 31) and folds each long by XOR of its high and low 32 bits. For
        // example, durationUs 0x1_00000002 contributes 1 ^ 2 = 3.
        int result = (217 + (uid == null ? 0 : uid.hashCode())) * 31;
        Object manifest = this.manifest;
        result = (result + (manifest != null ? manifest.hashCode() : 0)) * 31 + this.windowIndex;
        result = 31 * result + (int)(this.durationUs ^ this.durationUs >>> 32);
        result = 31 * result + (int)(this.positionInWindowUs ^ this.positionInWindowUs >>> 32);
        result = (31 * result + (this.isPlaceholder ? 1 : 0)) * 31;
        return result + this.adPlaybackState.hashCode();
    }
}
