/*
 * Builds a Typeface from a list of font resources, from content-URI font files, or from a single
 * resource. Each loaded Font goes into one FontFamily, which is wrapped with
 * Typeface.CustomFallbackBuilder. The typeface style is taken from the font nearest to regular
 * upright (weight 400, slant 0), as chosen by findClosestFont using styleDistance. A font that
 * fails with IOException is skipped. The builders return null when no font loads or any other
 * exception is thrown. findBestMatch and createFromStream always throw.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Font loader that builds typefaces through the {@link FontFamily} API.
 */
public final class ApiFontLoader extends MediaHelper {
    /**
     * Starts from font 0 and replaces it only on a strictly smaller distance, so on a tie the
     * earlier font wins; the family always has at least one font because its builder is created
     * from one.
     */
    public static Font findClosestFont(FontFamily fontFamily) {
        FontStyle fontStyle = new FontStyle(400, 0);
        Font bestFont = fontFamily.getFont(0);
        int distance = styleDistance(fontStyle, bestFont.getStyle()); // distance between bestFont and the desired style
        
        // Find the font with the smallest distance to the desired style.
        for (int i2 = 1; i2 < fontFamily.getSize(); i2++) {
            Font font = fontFamily.getFont(i2);
            int fontDistance = styleDistance(fontStyle, font.getStyle());
            if (fontDistance < distance) {
                bestFont = font;
                distance = fontDistance;
            }
        }
        return bestFont;
    }

    /**
     * Counts the weight gap in whole hundreds, truncated, plus 2 when the slants differ. Weight
     * 400 against upright 700 gives 3, and 400 upright against 450 italic gives 0 + 2 = 2, so a
     * slant mismatch weighs as much as 200 units of weight.
     */
    public static int styleDistance(FontStyle fontStyle, FontStyle fontStyle2) {
        int weightDiff = Math.abs(fontStyle.getWeight() - fontStyle2.getWeight());
        int fontAttrSlant = fontStyle.getSlant() == fontStyle2.getSlant() ? 0 : 2;
        return (weightDiff / 100) + fontAttrSlant;
    }

    @Override
    public final Typeface createFromFontInfo(Context context, FontRequest fontRequest, Resources resources) {
        try {
            FontFamily.Builder builder = null;
            for (FontInfo fontInfo : fontRequest.fontInfos) {
                try {
                    // Slant 1 is italic and 0 is upright in FontStyle terms.
                    Font font = new Font.Builder(resources, fontInfo.resourceId).setWeight(fontInfo.weight).setSlant(fontInfo.italic ? 1 : 0).setTtcIndex(fontInfo.ttcIndex).setFontVariationSettings(fontInfo.variationSettings).build();
                    // FontFamily.Builder must be created from a first font, so later fonts are
                    // added to it instead.
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        // addFont rejects a second font with the same style by throwing
                        // IllegalArgumentException rather than IOException, so it reaches the
                        // outer catch and the whole call returns null.
                        builder.addFont(font);
                    }
                } catch (IOException e) {
                }
            }
            // Reached when the list is empty or every font failed to load.
            if (builder == null) {
            return null;
        }
            FontFamily build = builder.build();
            return new Typeface.CustomFallbackBuilder(build).setStyle(findClosestFont(build).getStyle()).build();
        } catch (Exception e2) {
            return null;
        }
    }

    @Override
    public final Typeface createFromFontFiles(Context context, FontFile[] fontFiles) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            FontFamily.Builder builder = null;
            for (FontFile fontFile : fontFiles) {
                try {
                    // Opens each URI read-only; a null descriptor makes the file be skipped.
                    ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(fontFile.uri, "r", null);
                    if (openFileDescriptor == null) {
                        if (openFileDescriptor != null) {
                            openFileDescriptor.close();
                        }
                    } else {
                        try {
                            Font font = new Font.Builder(openFileDescriptor).setWeight(fontFile.weight).setSlant(fontFile.italic ? 1 : 0).setTtcIndex(fontFile.ttcIndex).build();
                            if (builder == null) {
                                builder = new FontFamily.Builder(font);
                            } else {
                                builder.addFont(font);
                            }
                        } catch (Throwable th) {
                            try {
                                openFileDescriptor.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        openFileDescriptor.close();
                    }
                } catch (IOException e) {
                }
            }
            if (builder != null) {
            FontFamily build = builder.build();
            return new Typeface.CustomFallbackBuilder(build).setStyle(findClosestFont(build).getStyle()).build();
        }
            return null;
        } catch (Exception e2) {
            return null;
        }
    }

    @Override
    public final Typeface createFromResource(Context context, Resources resources, int i, String str) {
        try {
            // The typeface style comes straight from the font read from the resource.
            Font build = new Font.Builder(resources, i).build();
            FontFamily build2 = new FontFamily.Builder(build).build();
            return new Typeface.CustomFallbackBuilder(build2).setStyle(build.getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final FontFile findBestMatch(FontFile[] fontFiles) {
        // This loader cannot pick a file by style this way, so the call fails loudly.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public final Typeface createFromStream(Context context, InputStream inputStream) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}
