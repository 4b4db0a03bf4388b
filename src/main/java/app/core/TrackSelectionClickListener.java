/*
 * Updates the per-group override map n of a TrackSelectionView from a clicked view, then calls a()
 * on the view. Clicking view j or view k clears every override and sets s to true or false
 * respectively. Any other view must carry a ViewTag naming a track group and index. That click
 * adds, replaces or removes the index in the group's override.
 */
package app.core;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.media3.ui.TrackSelectionView;

import java.util.ArrayList;
import java.util.HashMap;

public final class TrackSelectionClickListener implements View.OnClickListener {
    public final TrackSelectionView trackSelectionView;

    public TrackSelectionClickListener(TrackSelectionView trackSelectionView) {
        this.trackSelectionView = trackSelectionView;
    }

    @Override
    public final void onClick(View view) {
        TrackSelectionView trackSelectionView = this.trackSelectionView;
        CheckedTextView checkedTextView = trackSelectionView.j;
        boolean canDeselect = false;
        HashMap map = trackSelectionView.n;
        if (view == checkedTextView) {
            trackSelectionView.s = true;
            map.clear();
        } else if (view == trackSelectionView.k) {
            trackSelectionView.s = false;
            map.clear();
        } else {
            trackSelectionView.s = false;
            Object tag = view.getTag();
            // getClass throws on a missing tag, so an untagged view fails here.
            tag.getClass();
            ViewTag viewTag = (ViewTag) tag;
            TrackInfo trackInfo = viewTag.info;
            TrackGroupKey trackGroupKey = trackInfo.groupKey;
            TrackSelectionOverride trackSelectionOverride = (TrackSelectionOverride) map.get(trackGroupKey);
            int trackIndex = viewTag.trackIndex;
            if (trackSelectionOverride == null) {
                // Unless p is set, overrides for other groups are dropped, so only this group
                // stays overridden.
                if (!trackSelectionView.p && !map.isEmpty()) {
                    map.clear();
                }
                map.put(trackGroupKey, new TrackSelectionOverride(trackGroupKey, ImmutableList.single(trackIndex)));
            } else {
                ArrayList arrayList = new ArrayList(trackSelectionOverride.trackIndices);
                boolean isChecked = ((CheckedTextView) view).isChecked();
                // Several indices per group are kept only when o is set and the track supports
                // adaptive selection.
                boolean multiSelect = trackSelectionView.o && trackInfo.adaptiveSupported;
                // A checked track may only be removed when other selections can remain.
                if (multiSelect || (trackSelectionView.p && trackSelectionView.m.size() > 1)) {
                    // A checked track can also be removed when p is set and m holds more than one
                    // entry.
                    canDeselect = true;
                }
                if (isChecked && canDeselect) {
                    arrayList.remove(Integer.valueOf(trackIndex));
                    // Removing the last index deletes the group's entry instead of keeping an
                    // empty override.
                    if (arrayList.isEmpty()) {
                        map.remove(trackGroupKey);
                    } else {
                        map.put(trackGroupKey, new TrackSelectionOverride(trackGroupKey, arrayList));
                    }
                } else if (!isChecked) {
                    // For example, override [0, 2] with unchecked track 1 becomes [0, 2, 1] in
                    // multi-select, or just [1] otherwise.
                    if (multiSelect) {
                        arrayList.add(Integer.valueOf(trackIndex));
                        map.put(trackGroupKey, new TrackSelectionOverride(trackGroupKey, arrayList));
                    } else {
                        map.put(trackGroupKey, new TrackSelectionOverride(trackGroupKey, ImmutableList.single(trackIndex)));
                    }
                }
            }
        }
        // Runs even when a checked track could not be removed and nothing changed.
        trackSelectionView.a();
    }
}
