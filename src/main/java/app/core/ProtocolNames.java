/*
 * Decodes XML character references: each match of INSTANCE goes to a callback that maps the five
 * predefined entity names to their characters and parses numeric references, keeping the reference
 * as written when its number does not fit an int or is not a valid code point.
 */
package app.core;

import kotlin.jvm.functions.Function1;

/** Decodes the XML character references in text read from DIDL-Lite metadata (res URLs, protocolInfo). */
public final class ProtocolNames {
    /** A predefined entity or a decimal / hexadecimal character reference. */
    public static final RegexPattern INSTANCE = new RegexPattern("&(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);");

    private ProtocolNames() {
    }

    public static String normalize(String text) {
        return INSTANCE.replace(text, new Function1() {
            @Override
            public Object invoke(Object value) {
                String name = ((RegexMatch) value).groups().get(1);
                switch (name) {
                    case "amp":
                        return "&";
                    case "lt":
                        return "<";
                    case "gt":
                        return ">";
                    case "quot":
                        return "\"";
                    case "apos":
                        return "'";
                    default:
                        // name keeps its leading '#', so index 1 tells hex from decimal; "&#x41;"
                        // parses "41" in base 16 to 65, giving "A".
                        boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                        int codePoint;
                        try {
                            codePoint = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                        } catch (NumberFormatException e) {
                            // Too many digits for an int: the whole match is kept.
                            return ((RegexMatch) value).groups().get(0);
                        }
                        return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : ((RegexMatch) value).groups().get(0);
                }
            }
        });
    }
}
