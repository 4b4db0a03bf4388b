package app.core;

/**
 * What the recovery dialog shows after a restore attempt: RecoverySuccess or a RecoveryFailure
 * with its message.
 */
public interface RecoveryResult {
}
