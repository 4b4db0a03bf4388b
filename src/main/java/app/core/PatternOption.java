package app.core;

import java.util.regex.Pattern;

/** Options of a text pattern and the java.util.regex flag each one sets. */
public enum PatternOption {
    IGNORE_CASE(Pattern.CASE_INSENSITIVE),
    DOT_MATCHES_ALL(Pattern.DOTALL);

    public final int flag;

    PatternOption(int flag) {
        this.flag = flag;
    }
}
