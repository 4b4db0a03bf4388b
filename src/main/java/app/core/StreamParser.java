package app.core;

/**
 * {@link Logger2} under the name most callers use: the JSON text reader ({@code new
 * StreamParser(text)}) and the type of {@link AppLogger#buffer}.
 */
public class StreamParser extends Logger2 {

    public StreamParser(String text) {
        super(text);
    }

    public StreamParser(int count, Object data) {
        super(count, data);
    }

    public StreamParser(int poolSize, char separator) {
        super(poolSize, separator);
    }
}
