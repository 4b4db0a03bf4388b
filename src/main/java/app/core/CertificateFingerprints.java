/*
 * Decides whether a certificate's SHA-256 fingerprint appears in a set of allowed fingerprints.
 * Both sides are normalised the same way by normalizeFingerprint, allowed entries that HASH_REGEX
 * does not accept are dropped, and the actual value must itself pass HASH_REGEX to match.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public abstract class CertificateFingerprints {
    public static final RegexPattern HASH_REGEX = new RegexPattern("[a-f0-9]{64}");

    /**
     * Returns false for a malformed actual fingerprint even if the same string is in the set.
     * Example: an input written as 32 colon-separated uppercase hex pairs becomes 64 lowercase hex
     * digits and matches an allowed entry stored lowercase without colons.
     */
    public static boolean isTrustedCertificate(String str, Set<String> set) throws IOException {
        MediaUtil.checkParameterNotNull(str, "actualCertificateSha256");
        String normalizeFingerprint = normalizeFingerprint(str);
        ArrayList arrayList = new ArrayList(CollectionHelper.sizeOrDefault(set));
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            arrayList.add(normalizeFingerprint((String) it.next()));
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (true) {
            boolean hasNext = it2.hasNext();
            RegexPattern regexPattern = HASH_REGEX;
            if (!hasNext) {
                Set fingerprints = ListHelper.toSet(arrayList2);
                if (regexPattern.matches(normalizeFingerprint) && fingerprints.contains(normalizeFingerprint)) {
                    return true;
                }
                return false;
            }
            Object next = it2.next();
            if (regexPattern.matches((CharSequence) next)) {
                arrayList2.add(next);
            }
        }
    }

    /**
     * Trims, lower-cases with Locale.ROOT so the result does not depend on the device language,
     * removes every colon, then drops each character CommonUtils.isSpace reports.
     */
    public static String normalizeFingerprint(String str) throws IOException {
        String obj = StringHelper.trim(str).toString();
        Locale locale = Locale.ROOT;
        String lowerCase = obj.toLowerCase(locale);
        MediaUtil.checkExpressionNotNull(lowerCase, "toLowerCase(...)");
        String obj2 = StringReplacer.replace(lowerCase, ":", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < obj2.length(); i++) {
            char charAt = obj2.charAt(i);
            if (!CommonUtils.isSpace(charAt)) {
                ((Appendable) sb).append(charAt);
            }
        }
        String sb2 = sb.toString();
        MediaUtil.checkExpressionNotNull(sb2, "toString(...)");
        return sb2;
    }
}
