/*
 * Comparator whose ordering is chosen by kind. Kind 0 compares strings character by character from
 * index 4 on. Kinds 2 and 3 compare DeviceNames-normalized strings through compareNullable, in
 * opposite directions. Every other kind, including 1, compares TrustedSender ranks.
 */
package app.core;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0: {
                String descriptor1 = (String) left;
                String descriptor2 = (String) right;
                MediaUtil.checkParameterNotNull(descriptor1, "a");
                MediaUtil.checkParameterNotNull(descriptor2, "b");
                int min = Math.min(descriptor1.length(), descriptor2.length());
                // The first four characters are skipped
                for (int i = 4; i < min; i++) {
                    char char1 = descriptor1.charAt(i);
                    char char2 = descriptor2.charAt(i);
                    if (char1 != char2) {
                        // The first differing character decides, so "abcdX" against "abcdY"
                        // returns -1.
                        return MediaUtil.compareInts(char1, char2) >= 0 ? 1 : -1;
                    }
                }
                // When no character from index 4 differs, length decides and the shorter string
                // sorts first. Two strings of equal length under five characters therefore compare
                // as 0 even if they differ.
                if (descriptor1.length() == descriptor2.length()) {
                    return 0;
                }
                return descriptor1.length() >= descriptor2.length() ? 1 : -1;
            }
            case 2: {
                String name = (String) left;
                return CommonUtils.compareNullable(DeviceNames.normalize(name), DeviceNames.normalize((String) right));
            }
            case 3: {
                String name2 = (String) left;
                // The arguments are swapped relative to kind 2, which reverses that order.
                return CommonUtils.compareNullable(DeviceNames.normalize((String) right), DeviceNames.normalize(name2));
            }
            default: {
                TrustedSender a2 = (TrustedSender) left;
                TrustedSender b2 = (TrustedSender) right;
                // b2's rank is passed first, reversing compareNullable's own order for ranks.
                return CommonUtils.compareNullable(b2.rank, a2.rank);
            }
        }
    }
}
