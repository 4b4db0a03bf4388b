/*
 * Holds the styling attributes of one text cue. Each field starts unset: -1 for the int codes,
 * null for references, Float.MAX_VALUE for lineWidth, and a false has-flag for the two colors.
 * inheritFrom fills only fields that are still unset from a parent, so values set on the child
 * always win. A field filled by one call is skipped by later calls, so applying parents
 * nearest-first keeps the nearest ancestor's value.
 */
package app.core;

import android.text.Layout;

public final class CueStyle {

    /**
     * Colors need a separate flag because any int, 0 included, is a valid color, which leaves
     * fontColor no spare value to mean unset.
     */
    public boolean hasFontColor;
    public int fontColor;

    /**
     * -1 means unset for bold, italic, underline and lineThrough; other values are copied through
     * without being interpreted here.
     */
    public int bold = -1;
    public int italic = -1;
    public int underline = -1;
    public int lineThrough = -1;

    public String id;

    public String fontFamily;
    public float fontSize;
    public int fontSizeUnit = -1;

    public CueShape shape;

    public int verticalType = -1;

    public Layout.Alignment textAlignment;
    public Layout.Alignment multiRowAlignment;

    public float lineWidth = Float.MAX_VALUE;

    public boolean hasBackgroundColor;
    public int backgroundColor;

    public int rubyPosition = -1;

    public int combinedType = -1;

    public String language;
    public String textId;

    public void inheritFrom(CueStyle parent) {
        if (parent == null) {
            return;
        }

        if (!hasFontColor && parent.hasFontColor) {
            fontColor = parent.fontColor;
            hasFontColor = true;
        }

        if (underline == -1) {
            underline = parent.underline;
        }

        if (lineThrough == -1) {
            lineThrough = parent.lineThrough;
        }

        if (id == null && parent.id != null) {
            id = parent.id;
        }

        if (bold == -1) {
            bold = parent.bold;
        }

        if (italic == -1) {
            italic = parent.italic;
        }

        if (verticalType == -1) {
            verticalType = parent.verticalType;
        }

        if (textAlignment == null && parent.textAlignment != null) {
            textAlignment = parent.textAlignment;
        }

        if (multiRowAlignment == null && parent.multiRowAlignment != null) {
            multiRowAlignment = parent.multiRowAlignment;
        }

        if (combinedType == -1) {
            combinedType = parent.combinedType;
        }

        // Size and unit travel together but are keyed only on the unit, so a child that set
        // fontSize without a unit still takes the parent's size.
        if (fontSizeUnit == -1) {
            fontSizeUnit = parent.fontSizeUnit;
            fontSize = parent.fontSize;
        }

        if (shape == null) {
            shape = parent.shape;
        }

        if (lineWidth == Float.MAX_VALUE) {
            lineWidth = parent.lineWidth;
        }

        if (language == null) {
            language = parent.language;
        }

        if (textId == null) {
            textId = parent.textId;
        }

        if (!hasBackgroundColor && parent.hasBackgroundColor) {
            backgroundColor = parent.backgroundColor;
            hasBackgroundColor = true;
        }

        if (rubyPosition == -1 && parent.rubyPosition != -1) {
            rubyPosition = parent.rubyPosition;
        }
    }
}
