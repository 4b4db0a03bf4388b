package app.core;

import kotlin.NoWhenBranchMatchedException;

/**
 * Thrown where a switch over an enum meets a constant it has no branch for.
 */
public final class UnmatchedBranchException extends NoWhenBranchMatchedException {
}
