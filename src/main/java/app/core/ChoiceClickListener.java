/*
 * Applies a pick from a track menu to the player. On click it overrides one track group so that
 * only the chosen track is selected, re-enables that track's media type, copies the label into the
 * menu texts for one menu kind, and closes the settings window.
 */
package app.core;

import android.view.View;

public final class ChoiceClickListener implements View.OnClickListener {
    public final TrackMenuAdapter settingsOwner;
    public final PlayerController dialogState;
    public final TrackGroupKey choiceItem;
    public final TrackEntry target;

    public ChoiceClickListener(TrackMenuAdapter settingsOwner, PlayerController dialogState, TrackGroupKey choiceItem, TrackEntry target) {
        this.settingsOwner = settingsOwner;
        this.dialogState = dialogState;
        this.choiceItem = choiceItem;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Calling getClass here throws a NullPointerException early when settingsOwner is null.
        this.settingsOwner.getClass();
        PlayerController dialogState = this.dialogState;
        // When the player does not report command 29 as available, the click does nothing at all,
        // and the window stays open too.
        if (dialogState.isCommandAvailable(29)) {
            TrackParamsBuilder builder = dialogState.getTrackSelectionParameters().buildUpon();
            TrackEntry t = this.target;
            IndexList indices = IndexLists.of(t.trackIndex);
            // The index list holds only the target's track index, so exactly that track is chosen
            // in the group. Passing false re-enables its media type if it was disabled before.
            dialogState.setTrackSelectionParameters(builder.setOverrideForType(new TrackOverride(this.choiceItem, indices)).setTrackTypeDisabled(t.group.mediaGroup.type, false).build());
            switch (this.settingsOwner.kind) {
                case 0:
                    // Only owner kind 0 writes the chosen label into subTexts slot 1. Other kinds
                    // leave the texts unchanged but still close the window.
                    this.settingsOwner.ownerView.settingsAdapter.subTexts[1] = this.target.label;
                    break;
            }
            this.settingsOwner.hostView.settingsWindow.dismiss();
        }
    }
}
