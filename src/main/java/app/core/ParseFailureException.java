/*
 * Checked exception with no message or fields of its own.
 */
package app.core;

public final class ParseFailureException extends Exception {
}
