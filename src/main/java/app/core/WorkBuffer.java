package app.core;

/**
 * An {@link EntryDeque} under the name some callers use.
 */
public final class WorkBuffer extends EntryDeque {
}
