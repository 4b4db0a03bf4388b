/*
 * Describes which TLS versions and cipher suites a socket connection may use, or a cleartext
 * connection with no TLS. The static block builds specs through ConnectionSpecBuilder, checking
 * that each builder is in TLS mode before turning on extensions, and keeps MODERN_TLS and
 * CLEARTEXT as constants. supportsSocket tests a socket's enabled protocols and suites against the
 * spec. The list methods map the stored Java names back to cipher-suite and version objects.
 * equals and hashCode ignore the TLS fields when TLS is off, so every cleartext spec is equal to
 * every other.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

public final class ConnectionSpec {

    public static final ConnectionSpec MODERN_TLS;
    public static final ConnectionSpec CLEARTEXT;
    public final boolean tlsEnabled;
    public final boolean supportsTlsExtensions;
    /**
     * Java names of the allowed cipher suites; null means no suite filter, which supportsSocket
     * skips and toString shows as [all enabled].
     */
    public final String[] cipherSuites;
    /**
     * Java names of the allowed TLS versions; null has the same meaning as a null cipherSuites.
     */
    public final String[] tlsVersions;

    static {
        // These nine suites form the restricted spec on their own; the full list below repeats
        // them and adds seven more.
        CipherSuite[] restrictedSuites = {
                CipherSuite.RESTRICTED_SUITE_1, CipherSuite.RESTRICTED_SUITE_2, CipherSuite.RESTRICTED_SUITE_3,
                CipherSuite.RESTRICTED_SUITE_4, CipherSuite.RESTRICTED_SUITE_5, CipherSuite.RESTRICTED_SUITE_6,
                CipherSuite.RESTRICTED_SUITE_7, CipherSuite.RESTRICTED_SUITE_8, CipherSuite.RESTRICTED_SUITE_9};
        CipherSuite[] suites = new CipherSuite[]{
                CipherSuite.RESTRICTED_SUITE_1, CipherSuite.RESTRICTED_SUITE_2, CipherSuite.RESTRICTED_SUITE_3,
                CipherSuite.RESTRICTED_SUITE_4, CipherSuite.RESTRICTED_SUITE_5, CipherSuite.RESTRICTED_SUITE_6,
                CipherSuite.RESTRICTED_SUITE_7, CipherSuite.RESTRICTED_SUITE_8, CipherSuite.RESTRICTED_SUITE_9,
                CipherSuite.APPROVED_SUITE_1, CipherSuite.APPROVED_SUITE_2, CipherSuite.APPROVED_SUITE_3,
                CipherSuite.APPROVED_SUITE_4, CipherSuite.APPROVED_SUITE_5, CipherSuite.APPROVED_SUITE_6,
                CipherSuite.APPROVED_SUITE_7};

        ConnectionSpecBuilder restrictedBuilder = new ConnectionSpecBuilder();
        restrictedBuilder.cipherSuites(Arrays.copyOf(restrictedSuites, 9));
        restrictedBuilder.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2);
        // Extensions may only be enabled on a TLS builder. A failure throws
        // IllegalArgumentException inside the static initializer, which makes loading
        // ConnectionSpec fail with ExceptionInInitializerError.
        if (!restrictedBuilder.tls) {
            throw new IllegalArgumentException("no TLS extensions for cleartext connections");
        }
        restrictedBuilder.supportsTlsExtensions = true;
        restrictedBuilder.build();

        ConnectionSpecBuilder modernBuilder = new ConnectionSpecBuilder();
        modernBuilder.cipherSuites(Arrays.copyOf(suites, 16));
        modernBuilder.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2);
        if (!modernBuilder.tls) {
            throw new IllegalArgumentException("no TLS extensions for cleartext connections");
        }
        modernBuilder.supportsTlsExtensions = true;
        MODERN_TLS = modernBuilder.build();

        ConnectionSpecBuilder compatibleBuilder = new ConnectionSpecBuilder();
        compatibleBuilder.cipherSuites(Arrays.copyOf(suites, 16));
        // Same sixteen suites as MODERN_TLS, but also accepts TLS 1.1 and TLS 1.0.
        compatibleBuilder.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0);
        if (!compatibleBuilder.tls) {
            throw new IllegalArgumentException("no TLS extensions for cleartext connections");
        }
        compatibleBuilder.supportsTlsExtensions = true;
        compatibleBuilder.build();

        // Cleartext: TLS off, extensions off and both lists null, so the list methods return null
        // for it.
        CLEARTEXT = new ConnectionSpec(false, false, null, null);
    }

    public ConnectionSpec(boolean tlsEnabled, boolean supportsTlsExtensions, String[] cipherSuites, String[] tlsVersions) {
        this.tlsEnabled = tlsEnabled;
        this.supportsTlsExtensions = supportsTlsExtensions;
        this.cipherSuites = cipherSuites;
        this.tlsVersions = tlsVersions;
    }

    /**
     * Maps each stored Java name through CipherSuite.Companion.forJavaName, keeping its order, and
     * returns null rather than an empty list when no suite list is set.
     */
    public final List cipherSuiteList() {
        if (this.cipherSuites != null) {
            Collection list = new ArrayList(this.cipherSuites.length);
            String[] arrstring = this.cipherSuites;
            int n2 = arrstring.length;
            int n3 = 0;
            while (n3 < n2) {
                list.add(CipherSuite.Companion.forJavaName(arrstring[n3]));
                ++n3;
            }
            return Lists.toList(list);

        }
        return null;
    }

    public final boolean supportsSocket(SSLSocket socket) {
        // A cleartext spec never matches an SSLSocket.
        if (!this.tlsEnabled) {
            return false;
        }
        String[] arrstring = this.tlsVersions;
        // A null version list skips this check. Otherwise TimeZones.intersects gets the spec's
        // versions, the socket's enabled protocols and NaturalOrder, and a false result rejects
        // the socket.
        if (arrstring != null && !TimeZones.intersects(arrstring, socket.getEnabledProtocols(), NaturalOrder.INSTANCE)) {
            return false;
        }
        arrstring = this.cipherSuites;
        // The cipher-suite check works the same way, using the socket's enabled suites and
        // CipherSuite.ORDER_BY_NAME.
        if (arrstring != null && !TimeZones.intersects(arrstring, socket.getEnabledCipherSuites(), CipherSuite.ORDER_BY_NAME)) {
            return false;
        }
        return true;
    }

    /**
     * Maps each stored version name through AtomicUpdaterBase.forJavaName, and returns null when
     * no version list is set.
     */
    public final List tlsVersionList() {
        if (this.tlsVersions != null) {
            ArrayList list = new ArrayList(this.tlsVersions.length);
            String[] arrstring = this.tlsVersions;
            int n2 = arrstring.length;
            int n3 = 0;
            while (n3 < n2) {
                list.add(AtomicUpdaterBase.forJavaName(arrstring[n3]));
                ++n3;
            }
            return Lists.toList(list);

        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        ConnectionSpec connectionSpec;
        block6:
        {
            block5:
            {
                if (!(other instanceof ConnectionSpec)) {
                    return false;
                }
                if (other == this) {
                    return true;
                }
                connectionSpec = (ConnectionSpec) other;
                // Checks run in this order: type, identity, TLS flag. Two cleartext specs are
                // equal without comparing anything else. TLS specs must also match suites and
                // versions element by element (Arrays.equals depends on order) and the extensions
                // flag.
                if (this.tlsEnabled != connectionSpec.tlsEnabled) break block5;
                if (!this.tlsEnabled) break block6;
                if (!Arrays.equals(this.cipherSuites, connectionSpec.cipherSuites)) {
                    return false;
                }

                if (!Arrays.equals(this.tlsVersions, connectionSpec.tlsVersions)) {
                    return false;
                }

                if (this.supportsTlsExtensions != connectionSpec.supportsTlsExtensions) {
                    return false;
                }
                break block6;
            }
            // Reached only when the two tlsEnabled flags differ.
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Kept consistent with equals: every cleartext spec hashes to 17. For a TLS spec with both
        // arrays null and extensions on, the steps give (17*31 + 0)*31 = 16337, then 16337*31 + 0
        // = 506447. The flag adds 1 when extensions are off and 0 when they are on.
        int n = 17;
        if (this.tlsEnabled) {
            n = (17 * 31 + (this.cipherSuites != null ? Arrays.hashCode(this.cipherSuites) : 0)) * 31 + (this.tlsVersions != null ? Arrays.hashCode(this.tlsVersions) : 0);
            n = n * 31 + (!this.supportsTlsExtensions ? 1 : 0);
        }
        return n;
    }

    @Override
    public final String toString() {
        Object object = "ConnectionSpec(";
        boolean bl = this.tlsEnabled;
        // A null list from the list methods prints as this text. A cleartext spec prints as just
        // ConnectionSpec().
        String string = "[all enabled]";
        if (bl) {
            return (String) object + "cipherSuites=" + Objects.toString(this.cipherSuiteList(), string) + ", " + "tlsVersions=" + Objects.toString(this.tlsVersionList(), string) + ", " + "supportsTlsExtensions=" + this.supportsTlsExtensions + ")";
        }
        return (String) object + ")";
    }

}
