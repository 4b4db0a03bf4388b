package app.core;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogBufferTest {

    private static List entries() {
        synchronized (AppLogger.buffer) {
            return new java.util.ArrayList(AppLogger.buffer.getEntries());
        }
    }

    private static LogEntry last() {
        List entries = entries();
        return (LogEntry) entries.get(entries.size() - 1);
    }

    @Test
    public void redactsCredentialsPinsAndPhoneNumbers() {
        AppLogger.warn("Test", "token=abc123 pin: 1234 call 13812345678");

        LogEntry entry = last();
        assertEquals("token=<redacted> pin: <redacted-code> call <redacted-phone>", entry.message);
        assertEquals(LogLevel.WARN, entry.level);
        assertEquals("Test", entry.tag);
    }

    @Test
    public void keepsTheNewest300Entries() {
        for (int i = 0; i < 310; i++) {
            AppLogger.info("Test", "line " + i);
        }

        List entries = entries();
        assertEquals(300, entries.size());
        assertEquals("line 10", ((LogEntry) entries.get(0)).message);
        assertEquals("line 309", ((LogEntry) entries.get(299)).message);
    }

    @Test
    public void keepsEntriesInLoggingOrder() {
        AppLogger.info("Test", "first");
        AppLogger.error("Test", "second");
        AppLogger.d("Test", "third");

        List entries = entries();
        int n = entries.size();
        assertEquals("I/Test: first", entries.get(n - 3).toString());
        assertEquals("E/Test: second", entries.get(n - 2).toString());
        assertEquals("D/Test: third", entries.get(n - 1).toString());
    }
}
