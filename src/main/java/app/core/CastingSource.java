/*
 * Describes a cast sender from a protocol, an address and optional identity and name strings, and
 * works out lookup keys once in the constructor. The address is trimmed and lower-cased into a
 * protocol-prefixed key. The identity prefers the verified value over the reported one. The device
 * name has control characters removed and is capped in length. equals, hashCode and toString use
 * only the five constructor arguments; the derived fields depend only on those, so all three stay
 * consistent.
 */
package app.core;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CastingSource {
    public final CastProtocol protocol;
    public final String address;
    public final String verifiedIdentity;
    public final String deviceName;
    public final String reportedIdentity;
    public final String normalizedAddress;
    public final String protocolAddressKey;
    public final String protocolLabel;
    public final String identityKey;
    public final boolean hasIdentity;
    public final String sanitizedDeviceName;

    public CastingSource(CastProtocol protocol, String address, String verifiedIdentity, String deviceName, String reportedIdentity) {
        String str;
        // Only address is null-checked here; a null protocol would fail later at protocol.name().
        Intrinsics.checkNotNullParameter(address, "address");
        this.protocol = protocol;
        this.address = address;
        this.verifiedIdentity = verifiedIdentity;
        this.deviceName = deviceName;
        this.reportedIdentity = reportedIdentity;
        // Locale.ROOT makes lower-casing the same whatever the device locale is. For example "
        // TV.Local " becomes "tv.local", and the key is the protocol name, a colon and "tv.local".
        String lowerCase = StringsKt.trim((CharSequence) address).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        this.normalizedAddress = lowerCase;
        this.protocolAddressKey = protocol.name() + ':' + lowerCase;
        // Ordinals 0 and 1 share the label APPLE, so an identity seen under either of those
        // protocols produces the same identityKey. Every other protocol uses its enum name.
        this.protocolLabel = protocol.ordinal() == 0 ? "APPLE" : protocol.ordinal() == 1 ? "APPLE" : protocol.name();
        // The verified identity takes precedence; the reported one is used only when the verified
        // one is null or rejected as blank.
        if (verifiedIdentity == null) {
            str = null;
        } else {
            str = !StringsKt.isBlank(verifiedIdentity) ? verifiedIdentity : null;
        }
        if (str == null) {
            if (reportedIdentity != null) {
                str = !StringsKt.isBlank(reportedIdentity) ? reportedIdentity : null;
            } else {
                str = null;
            }
        }
        // Example: with ordinal 0, verified "  " and reported "abc", the verified value is blank,
        // so the key is "APPLE:abc". If both are null or blank, the key is empty and hasIdentity
        // is false.
        this.identityKey = str != null ? this.protocolLabel + ":" + str : "";
        this.hasIdentity = this.identityKey.length() > 0;
        // A null name becomes empty. Control characters are removed before trimming, so whitespace
        // they hid at either end is trimmed too. After that, at most the first 80 chars are kept.
        this.sanitizedDeviceName = StringsKt.take(StringsKt.trim((CharSequence) stripControlChars(deviceName != null ? deviceName : "")).toString(), 80);
    }

    // Drops ISO control characters and the Unicode bidirectional embedding/override and isolate controls.
    private static String stripControlChars(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char atCasting = str.charAt(i);
            if (!Character.isISOControl(atCasting)) {
                // The upper bounds are exclusive: this check drops U+202A to U+202E, and the next
                // check drops U+2066 to U+2069.
                if (!(8234 <= atCasting && atCasting < 8239)) {
                    if (!(8294 <= atCasting && atCasting < 8298)) {
                        sb.append(atCasting);
                    }
                }
            }
        }
        String paramString = sb.toString();
        Intrinsics.checkNotNullExpressionValue(paramString, "toString(...)");
        return paramString;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CastingSource)) {
            return false;
        }
        CastingSource castingSource = (CastingSource) obj;
        if (this.protocol != castingSource.protocol) {
            return false;
        }
        if (!Intrinsics.areEqual(this.address, castingSource.address)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.verifiedIdentity, castingSource.verifiedIdentity)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.deviceName, castingSource.deviceName)) {
            return false;
        }
        return Intrinsics.areEqual(this.reportedIdentity, castingSource.reportedIdentity);
    }

    @Override
    public final int hashCode() {
        // Builds a 31-based hash over the same five fields that equals compares; a null field adds
        // 0.
        int scaledPrime = Outlines.combineHash(this.address, this.protocol.hashCode() * 31, 31);
        String str = this.verifiedIdentity;
        int hashPrime = (scaledPrime + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.deviceName;
        int hash = (hashPrime + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.reportedIdentity;
        return hash + (str3 != null ? str3.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return Outlines.appendAndBuild(new StringBuilder("CastingSource(protocol=").append(this.protocol).append(", address=").append(this.address).append(", verifiedIdentity=").append(this.verifiedIdentity).append(", deviceName=").append(this.deviceName).append(", reportedIdentity="), this.reportedIdentity, ")");
    }
}
