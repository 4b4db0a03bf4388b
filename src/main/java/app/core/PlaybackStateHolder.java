/*
 * Holds untyped slots that serve two purposes. One constructor stores codec setup values. The
 * other starts a cache of timelines keyed by period, with an empty entry list and an empty map. In
 * the cache use, findPlaybackEntry locates the queued key that matches the player's current
 * position. update then rebuilds resultMap against a new timeline from entries and the current,
 * pending and last keys, keeping older timelines for keys the new one lacks. Callers must treat
 * the slots as the types their constructor stored.
 */
package app.core;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.util.Objects;

public final class PlaybackStateHolder {
    public final Object owner;
    public Object entries;
    public Object resultMap;
    public Object currentEntry;
    public Object pendingEntry;
    public Object lastEntry;

    public PlaybackStateHolder(TimelinePeriod period) {
        this.owner = period;
        final IndexedListIterator emptyIterator = FrozenList.EMPTY_ITERATOR;
        this.entries = EmptyLists.EMPTY;
        this.resultMap = EmptyMaps.EMPTY;
    }

    /**
     * Here the slots hold codec configuration, and none of the cache methods apply to an instance
     * built this way.
     */
    public PlaybackStateHolder(CodecInfo codecInfo, MediaFormat mediaFormat, Format2 format, Surface surface, MediaCrypto mediaCrypto, AudioPlayback playback) {
        this.owner = codecInfo;
        this.entries = mediaFormat;
        this.resultMap = format;
        this.currentEntry = surface;
        this.pendingEntry = mediaCrypto;
        this.lastEntry = playback;
    }

    public static PeriodKey findPlaybackEntry(PlayerState player, FrozenList queue, PeriodKey playingPeriod, TimelinePeriod period) {
        final Timeline2 timeline = player.getTimeline();
        final int periodIndex = player.getCurrentPeriodIndex();
        Object periodUid;
        // An empty timeline gives no period uid, and a key's uid never equals null, so nothing can
        // match.
        if (timeline.isEmpty()) {
            periodUid = null;
        } else {
            periodUid = timeline.getUidOfPeriod(periodIndex);
        }
        int adGroupIndex;
        // While an ad plays, or when the timeline is empty, the next ad group is -1. Otherwise it
        // is the first ad group after the content position, converted to microseconds and offset
        // by the period's position in its window.
        if (player.isPlayingAd() || timeline.isEmpty()) {
            adGroupIndex = -1;
        } else {
            adGroupIndex = timeline.getPeriod(periodIndex, period, false).adGroupIndexAfter(Constants.msToUs(player.getContentPosition()) - period.positionInWindowUs);
        }

        // The first matching key in queue order wins.
        for (int i = 0; i < queue.size(); ++i) {
            final PeriodKey candidate = (PeriodKey) queue.get(i);
            if (matchesEntry(candidate, periodUid, player.isPlayingAd(), player.getAdGroupIndex(), player.getAdIndexInGroup(), adGroupIndex)) {
                return candidate;
            }
        }
        // playingPeriod is tried only when the queue is empty, so a non-empty queue with no match
        // yields null.
        if (!queue.isEmpty() || playingPeriod == null) {
            return null;
        }
        if (matchesEntry(playingPeriod, periodUid, player.isPlayingAd(), player.getAdGroupIndex(), player.getAdIndexInGroup(), adGroupIndex)) {
            return playingPeriod;
        }
        return null;
    }

    /**
     * A key matches when its period uid equals the given one and one of two cases holds. During an
     * ad, its ad group and ad index must equal the player's. During content, its ad group must be
     * -1 and its next ad group must equal nextAdGroupIndex.
     */
    public static boolean matchesEntry(final PeriodKey key, final Object periodUid, final boolean isPlayingAd, int adGroupIndex, int adIndexInGroup, int nextAdGroupIndex) {
        if (!key.periodUid.equals(periodUid)) {
            return false;
        }
        int keyAdGroupIndex = key.adGroupIndex;
        return (isPlayingAd && keyAdGroupIndex == adGroupIndex && key.adIndexInAdGroup == adIndexInGroup)
                || (!isPlayingAd && keyAdGroupIndex == -1 && key.nextAdGroupIndex == nextAdGroupIndex);
    }

    public void notifyEntry(MirrorConfig builder, PeriodKey key, Timeline2 timeline) {
        Timeline2 stored = null;

        // A null key adds nothing.
        if (key == null) {
            return;
        }
        // A key found in the new timeline maps to that timeline. Otherwise it keeps the timeline
        // it had in the previous resultMap, or is dropped if it had none.
        if (timeline.getIndexOfPeriod(key.periodUid) != -1) {
            builder.put(key, timeline);
        } else {
            stored = (Timeline2) ((FrozenMap) this.resultMap).get(key);
            if (stored != null) {
                builder.put(key, stored);
            }
        }
    }

    public void update(Timeline2 timeline) {
        MirrorConfig builder = new MirrorConfig(4);

        // With no entries, at most three keys are added. pendingEntry goes first, then lastEntry
        // and currentEntry unless each equals a key already handled. Objects.equals lets null keys
        // compare safely.
        if (((FrozenList) this.entries).isEmpty()) {
            this.notifyEntry(builder, (PeriodKey) this.pendingEntry, timeline);

            if (!Objects.equals((PeriodKey) this.lastEntry, (PeriodKey) this.pendingEntry)) {
                this.notifyEntry(builder, (PeriodKey) this.lastEntry, timeline);
            }

            if (!Objects.equals((PeriodKey) this.currentEntry, (PeriodKey) this.pendingEntry) && !Objects.equals((PeriodKey) this.currentEntry, (PeriodKey) this.lastEntry)) {
                this.notifyEntry(builder, (PeriodKey) this.currentEntry, timeline);
            }
        } else {
            // Otherwise every listed entry is added, plus currentEntry when the list does not
            // contain it.
            int i = 0;
            while (i < ((FrozenList) this.entries).size()) {
                this.notifyEntry(builder, (PeriodKey) ((FrozenList) this.entries).get(i), timeline);
                ++i;
            }

            if (!((FrozenList) this.entries).contains((PeriodKey) this.currentEntry)) {
                this.notifyEntry(builder, (PeriodKey) this.currentEntry, timeline);
            }
        }

        // notifyEntry reads the old map while keys are added, so it must be replaced only after
        // all of them are in.
        this.resultMap = builder.build();
    }
}
