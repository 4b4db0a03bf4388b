/*
 * Builds a ScriptBundle cue from styled text and placement, keeping a line index beside it. A
 * background colour is honoured only when hasBackgroundColor is true. Otherwise the window-colour
 * flag is false and the colour is replaced by -16777216.
 */
package app.core;

import android.text.Layout;
import android.text.SpannableStringBuilder;

public final class StyledCue {
    public static final StyleSpec EMPTY_STYLE = new StyleSpec(2);
    public final int lineIndex;
    public final ScriptBundle cueText;

    public StyledCue(SpannableStringBuilder spannableStringBuilder, Layout.Alignment alignment, float line, int lineType, float position, int positionAnchor, boolean hasBackgroundColor, int backgroundColor, int lineIndex) {
        boolean windowColorSet;
        if (hasBackgroundColor) {
            windowColorSet = true;
        } else {
            windowColorSet = false;
            backgroundColor = -16777216;
        }
        // Position, anchor and line values come from the arguments; every other cue parameter
        // takes the fixed value shown.
        this.cueText = new ScriptBundle(spannableStringBuilder, alignment, null, null, line, 0, lineType, position, positionAnchor, Integer.MIN_VALUE, -3.4028235E38f, -3.4028235E38f, -3.4028235E38f, windowColorSet, backgroundColor, Integer.MIN_VALUE, 0.0f, 0);
        this.lineIndex = lineIndex;
    }
}
