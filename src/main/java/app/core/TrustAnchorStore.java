/*
 * Indexes CA certificates by subject name and finds which of them signed a given certificate. The
 * constructor groups certificates that share a subject into sets kept in insertion order.
 * findIssuer looks up the certificate's issuer name and returns the first candidate whose public
 * key verifies the signature, or null if none does. Equality and hashing follow the map.
 */
package app.core;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Immutable class storing a set of trust root certificates.
 * This class disregards the subject key identifier of certificates and
 * solely relies on the subject DN.
 */
public final class TrustAnchorStore implements TrustAnchorFinder {

  /**
   * The keys are subject names, and each set ignores a certificate that equals one already
   * present.
   */
  public final LinkedHashMap<X500Principal, Set<X509Certificate>> certificatesByIssuer;

  public TrustAnchorStore(X509Certificate... caCerts) {
    MediaUtil.checkParameterNotNull(caCerts, "caCerts");
    LinkedHashMap<X500Principal, Set<X509Certificate>> certificatesByIssuer = new LinkedHashMap<>();
    for (X509Certificate caCert : caCerts) {
      // A CA's subject is the key, because findIssuer looks up a certificate's issuer name among
      // these subjects.
      X500Principal issuer = caCert.getSubjectX500Principal();
      MediaUtil.checkNotNullNamed(issuer, "caCert.subjectX500Principal");
      Set<X509Certificate> certsWithSameIssuer = certificatesByIssuer.get(issuer);
      if (certsWithSameIssuer == null) {
        certsWithSameIssuer = new LinkedHashSet<>();
        certificatesByIssuer.put(issuer, certsWithSameIssuer);
      }
      certsWithSameIssuer.add(caCert);
    }
    this.certificatesByIssuer = certificatesByIssuer;
  }

  @Override
  public X509Certificate findIssuer(X509Certificate certificate) {
    X500Principal issuerPrincipal = certificate.getIssuerX500Principal();
    Set<X509Certificate> issuerCandidates = certificatesByIssuer.get(issuerPrincipal);
    if (issuerCandidates == null) {
      // If no CA has a matching subject, the result is null and no signature is checked.
      return null;
    }
    for (X509Certificate issuerCertificate : issuerCandidates) {
      // Any exception from verify, such as a signature mismatch or an unsupported algorithm, moves
      // on to the next candidate.
      try {
        certificate.verify(issuerCertificate.getPublicKey());
        return issuerCertificate;
      } catch (Exception ignored) {
        // Not signed by this candidate; try the next one.
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object other) {
    // Two stores are equal when MediaUtil.objectsEqual accepts their subject-to-certificate maps.
    return (other == this)
        || ((other instanceof TrustAnchorStore)
        && (MediaUtil.objectsEqual(((TrustAnchorStore) other).certificatesByIssuer, certificatesByIssuer)));
  }

  @Override
  public int hashCode() {
    return certificatesByIssuer.hashCode();
  }
}
