/*
 * Decodes run-length-coded rows of 2-bit palette indices into a row-major pixel array at the
 * rectangle's width, filling every second row, so one call writes one interlaced field.
 */
package app.core;

import android.graphics.Rect;

import java.util.Arrays;

public final class PaletteRowDecoder {
    public final int[] palette = new int[4];
    public boolean hasRows;
    public Rect clipRect;
    public int[] pixels;
    public int width;
    public int height;
    public boolean hasAlpha;
    public int lastIndex = -1;
    public int lastColor = -1;

    /**
     * Out-of-range indices fall back to the first palette entry instead of throwing.
     */
    public static int pickColor(int index, int[] palette) {
        return (index >= 0 && index < palette.length) ? palette[index] : palette[0];
    }

    public static int withAlphaNibble(int color, int alphaNibble) {
        // Multiplying by 17 spreads the nibble range 0–15 over 0–255, so 8 becomes 136 and 15
        // becomes 255; the result replaces the color's alpha byte.
        int alpha = alphaNibble * 17;
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    public void decodeRows(BitReader reader, boolean topFieldFirst, Rect rect, int[] pixels) {
        int rectWidth = rect.width();
        int rectHeight = rect.height();
        // Top-first starts the field at row 0, otherwise at row 1.
        int row = !topFieldFirst ? 1 : 0;
        int rowOffset = row * rectWidth;

        while (true) {
            int count = 0;

            while (true) {
                int limit = 1;
                int code = 0;
                int paletteType;
                int runLength;

                // Read nibbles until the run code is complete or the data runs out.
                while (true) {
                    // A code is complete once it reaches the next limit (4, 16, 64) or after four
                    // nibbles; a single nibble 9 gives a run of 2 in color 1, while nibbles
                    // 0,0,0,2 give code 2, which means fill the rest of the row with color 2.
                    if (code >= limit || limit > 64) {
                        paletteType = code & 3;
                        runLength = code < 4 ? rectWidth : (code >> 2);
                        break;
                    }
                    if (reader.bitsLeft() < 4) {
                        paletteType = -1;
                        runLength = 0;
                        break;
                    }
                    code = (code << 4) | reader.readBits(4);
                    limit <<= 2;
                }

                if (paletteType < 0) {
                    return;
                }

                runLength = Math.min(runLength, rectWidth - count);

                if (runLength > 0) {
                    int start = rowOffset;
                    rowOffset += runLength;
                    Arrays.fill(pixels, start, rowOffset, palette[paletteType]);
                    count += runLength;
                }

                if (count >= rectWidth) {
                    row += 2;
                    if (row >= rectHeight) {
                        return;
                    }
                    rowOffset = row * rectWidth;
                    reader.byteAlign();
                    break;
                }
            }
        }
    }
}
