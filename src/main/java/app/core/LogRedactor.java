/*
 * Masks sensitive values in a log message in three passes, each run on the output of the one
 * before. First come credential-style key/value pairs, then PIN, pairing-code or activation-code
 * labels followed by 3 to 8 digits. Last, any standalone 11-digit number that starts with 1 and
 * then a digit from 3 to 9 is replaced with <redacted-phone>.
 */
package app.core;

import java.util.regex.Pattern;

public abstract class LogRedactor {
    public static final RegexPattern authPattern = new RegexPattern("(?i)(authorization|token|secret|password|purchase[_-]?token)\\s*[:=]\\s*([^\\s,;]+)");
    public static final RegexPattern phonePattern = new RegexPattern("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
    public static final RegexPattern pinPattern = new RegexPattern("(?i)(\\b(?:pin|pairing[_ -]?code|activation[_ -]?code)\\b\\s*[:=]\\s*)[0-9]{3,8}");

    public static String redact(String message) {
        MediaUtil.checkParameterNotNull(message, "message");
        String authRedacted = authPattern.replace(message, new ValueMapper(7));
        String pinRedacted = pinPattern.replace(authRedacted, new ValueMapper(8));
        RegexPattern phone = phonePattern;
        phone.getClass();
        MediaUtil.checkParameterNotNull(pinRedacted, "input");
        String phoneRedacted = ((Pattern) phone.pattern).matcher(pinRedacted).replaceAll("<redacted-phone>");
        MediaUtil.checkNotNullNamed(phoneRedacted, "replaceAll(...)");
        return phoneRedacted;
    }
}
