package app.core;

/**
 * The form of a recovery code after trimming and upper-casing: four groups of four letters or
 * digits joined by hyphens.
 */
public final class CodeValidator {
    public static final RegexPattern FORMAT = new RegexPattern("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}");

    private CodeValidator() {
    }
}
