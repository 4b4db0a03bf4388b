package app.core;

/**
 * A {@link LogEntryQueue} under the name some callers use.
 */
public class EntryDeque extends LogEntryQueue {
}
