/*
 * Builds one caption cue from finished lines, a current row of text and a list of style markers.
 * appendChar and backspace edit the current text, which holds at most 32 characters, and backspace
 * keeps trailing markers in step with it. buildSpannedText turns the markers into underline,
 * italic and color spans over that text. buildCue joins the earlier lines with the styled text and
 * derives the cue's horizontal position, anchor and line from column, offset, row, mode and
 * screenRows.
 */
package app.core;

import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;

public final class CaptionCueBuilder {
    public int column;
    public int mode;
    public int offset;
    public int row;
    public int screenRows;
    /**
     * CueStyle markers, read in list order; each one is taken to run from its start until the next
     * marker's start, or to the end of the text for the last one.
     */
    public final ArrayList spans = new ArrayList();
    /**
     * Earlier rows; buildCue writes each one before the current text and follows it with a
     * newline.
     */
    public final ArrayList lines = new ArrayList();
    public final StringBuilder text = new StringBuilder();

    public CaptionCueBuilder(int mode, int screenRows) {
        this.mode = mode;
        this.spans.clear();
        this.lines.clear();
        this.text.setLength(0);
        // The row starts at 15; buildCue subtracts 17 from rows above 7, so the default row
        // becomes line -2.
        this.row = 15;
        this.column = 0;
        this.offset = 0;
        this.screenRows = screenRows;
    }

    public final void appendChar(char c) {
        StringBuilder sb = this.text;
        // Characters past the 32nd are silently dropped; 32 is also the cell width that buildCue
        // uses for positioning.
        if (sb.length() < 32) {
            sb.append(c);
        }
    }

    public final void backspace() {
        StringBuilder sb = this.text;
        int length = sb.length();
        if (length > 0) {
            sb.delete(length - 1, length);
            // Styles that started at the removed character move back with it
            for (int size = this.spans.size() - 1; size >= 0; size--) {
                CueStyle cueStyle = (CueStyle) this.spans.get(size);
                int start = cueStyle.start;
                // The scan runs backwards and stops at the first marker not starting at the old
                // end, so only trailing markers move: with "abc" and a last marker at 3, that
                // marker moves to 2.
                if (start != length) {
                    return;
                }
                cueStyle.start = start - 1;
            }
        }
    }

    public final ScriptBundle buildCue(int anchor) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for (int index = 0; index < this.lines.size(); index++) {
            spannableStringBuilder.append((CharSequence) this.lines.get(index));
            spannableStringBuilder.append('\n');
        }
        spannableStringBuilder.append((CharSequence) buildSpannedText());
        // With no lines and no text there is no cue, and callers receive null.
        if (spannableStringBuilder.length() == 0) {
            return null;
        }
        // Example: column 4, offset 0 and 10 characters give startPadding 4, endPadding 32-4-10=18
        // and a delta of -14.
        int startPadding = this.column + this.offset;
        int endPadding = 32 - startPadding - spannableStringBuilder.length();
        int paddingDelta = startPadding - endPadding;
        // An anchor of Integer.MIN_VALUE is chosen here. In mode 2 the cue gets anchor 1 when the
        // two paddings differ by fewer than 3 cells or the text overflows, and anchor 2 when it
        // sits right of center. Every other case gets anchor 0. Example: startPadding 20 with 10
        // characters gives endPadding 2 and delta 18, so anchor 2.
        if (anchor == Integer.MIN_VALUE) {
            if (this.mode == 2 && (Math.abs(paddingDelta) < 3 || endPadding < 0)) {
                anchor = 1;
            } else if (this.mode == 2 && paddingDelta > 0) {
                anchor = 2;
            } else {
                anchor = 0;
            }
        }
        float position;
        if (anchor == 1) {
            position = 0.5f;
        } else {
            int cellPosition = anchor == 2 ? 32 - endPadding : startPadding;
            // Maps cell 0..32 onto 0.1..0.9 of the width: startPadding 8 gives 8/32*0.8+0.1=0.3,
            // and anchor 2 with endPadding 2 uses cell 30, giving 0.85.
            position = (cellPosition / 32.0f) * 0.8f + 0.1f;
        }
        int line = this.row;
        // Rows above 7 become negative lines (row 15 gives -2); in mode 1 lower rows are shifted
        // up by screenRows-1 instead.
        if (line > 7) {
            line -= 17;
        } else if (this.mode == 1) {
            line -= this.screenRows - 1;
        }
        return new ScriptBundle(spannableStringBuilder, Layout.Alignment.ALIGN_NORMAL, null, null, line, 1, Integer.MIN_VALUE, position, anchor, Integer.MIN_VALUE, -3.4028235E38f, -3.4028235E38f, -3.4028235E38f, false, -16777216, Integer.MIN_VALUE, 0.0f, 0);
    }

    public final SpannableString buildSpannedText() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(this.text);
        int length = spannableStringBuilder.length();
        // -1 means no underline or italic run is open and no color has been chosen yet.
        int underlineStart = -1;
        int italicStart = -1;
        int color = -1;
        int nextColor = -1;
        int index = 0;
        int colorStart = 0;
        int italic = 0;
        while (index < this.spans.size()) {
            CueStyle cueStyle = (CueStyle) this.spans.get(index);
            boolean underline = cueStyle.underline;
            int style = cueStyle.style;
            // Style 8 keeps the previous italic state and color. Style 7 turns italics on and
            // keeps the color. Any other style turns italics off and takes its color from
            // CaptionDecoder.STYLE_COLORS. Underline comes from each marker.
            if (style != 8) {
                italic = style == 7 ? 1 : 0;
                if (style != 7) {
                    nextColor = CaptionDecoder.STYLE_COLORS[style];
                }
            }
            int start = cueStyle.start;
            int next = index + 1;
            int end;
            if (next < this.spans.size()) {
                end = ((CueStyle) this.spans.get(next)).start;
            } else {
                end = length;
            }
            // A marker whose start equals the next marker's start covers no characters, so it
            // opens and closes nothing.
            if (start != end) {
                if (underlineStart != -1 && !underline) {
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the span does not grow when text
                    // is inserted at either edge.
                    spannableStringBuilder.setSpan(new UnderlineSpan(), underlineStart, start, 33);
                    underlineStart = -1;
                } else if (underlineStart == -1 && underline) {
                    underlineStart = start;
                }
                if (italicStart != -1 && italic == 0) {
                    // StyleSpan(2) is Typeface.ITALIC.
                    spannableStringBuilder.setSpan(new StyleSpan(2), italicStart, start, 33);
                    italicStart = -1;
                } else if (italicStart == -1 && italic != 0) {
                    italicStart = start;
                }
                // A color span is written only when the color changes, and it covers the run since
                // colorStart.
                if (nextColor != color) {
                    if (color != -1) {
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), colorStart, start, 33);
                    }
                    colorStart = start;
                    color = nextColor;
                }
            }
            index = next;
        }
        // Runs still open at the end of the text are closed there, unless they would be empty.
        if (underlineStart != -1 && underlineStart != length) {
            spannableStringBuilder.setSpan(new UnderlineSpan(), underlineStart, length, 33);
        }
        if (italicStart != -1 && italicStart != length) {
            spannableStringBuilder.setSpan(new StyleSpan(2), italicStart, length, 33);
        }
        if (colorStart != length && color != -1) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), colorStart, length, 33);
        }
        return new SpannableString(spannableStringBuilder);
    }

    public final boolean isEmpty() {
        // Returns true only when there are no markers, no lines and no current text.
        if (this.spans.isEmpty() && this.lines.isEmpty() && this.text.length() == 0) {
            return true;
        }
        return false;
    }
}
