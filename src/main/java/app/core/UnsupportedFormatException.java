/*
 * Checked exception whose message is the given text, a space, then the format's string form.
 */
package app.core;

public final class UnsupportedFormatException extends Exception {
    public UnsupportedFormatException(AudioFormat2 inputFormat) {
        this("Unhandled input format:", inputFormat);
    }

    public UnsupportedFormatException(String message, AudioFormat2 inputFormat) {
        super(message + " " + inputFormat);
    }
}
