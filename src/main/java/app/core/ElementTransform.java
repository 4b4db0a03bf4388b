package app.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import kotlin.jvm.functions.Function1;

/**
 * Formats one element when stored values are joined into text: kind 18 writes a byte as two
 * lower-case hex digits, kind 19 URL-encodes a record field so '|' can separate fields.
 */
public final class ElementTransform implements Function1 {
    public final int kind;

    public ElementTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        if (this.kind == 18) {
            return String.format(Locale.ROOT, "%02x", ((Byte) obj) & 0xff);
        }
        try {
            return URLEncoder.encode((String) obj, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
