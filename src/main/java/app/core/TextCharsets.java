package app.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charsets the code names (Kotlin's Charsets). Signed text and decoded text are UTF-8, Kotlin's
 * default for String and toByteArray.
 */
public final class TextCharsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
    public static final Charset SIGNATURE_CHARSET = StandardCharsets.UTF_8;
    public static final Charset TEXT_CHARSET = StandardCharsets.UTF_8;

    private TextCharsets() {
    }
}
