/*
 * A single shared success value, kept unique by the private constructor.
 */
package app.core;

/**
 * The purchase was restored.
 */
public final class RecoverySuccess implements RecoveryResult {
    public static final RecoverySuccess INSTANCE = new RecoverySuccess();

    private RecoverySuccess() {
    }
}
