/*
 * One SecureRandom instance that every caller shares through RANDOM.
 */
package app.core;

import java.security.SecureRandom;

public abstract class SecureRandoms {
    public static final SecureRandom RANDOM = new SecureRandom();
}
