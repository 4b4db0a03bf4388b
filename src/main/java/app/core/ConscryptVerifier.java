/*
 * Conscrypt hostname verifier, held as one shared instance in INSTANCE.
 */
package app.core;

import org.conscrypt.ConscryptHostnameVerifier;

public final class ConscryptVerifier implements ConscryptHostnameVerifier {
    public static final ConscryptVerifier INSTANCE = new ConscryptVerifier();
}
