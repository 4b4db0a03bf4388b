package app.core;

/**
 * Decodes the hex text the preference store keeps byte values in.
 */
public final class Encodings {
    private Encodings() {
    }

    /** The bytes of an even-length hex string (either case), or null when it is not one. */
    public static byte[] decodeBytes(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            result[i] = (byte) (high << 4 | low);
        }
        return result;
    }
}
