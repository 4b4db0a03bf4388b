/*
 * Immutable record of one update check, holding the decision, the version code and name it
 * concerns, and when it was checked; equality and hashing cover all four fields.
 */
package app.core;

public final class CachedUpdateSummary {
    public final UpdateStatus decision;
    public final int versionCode;
    public final String versionName;
    public final long checkedAtEpochMillis;

    public CachedUpdateSummary(UpdateStatus decision, int versionCode, String versionName, long checkedAtEpochMillis) {
        this.decision = decision;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.checkedAtEpochMillis = checkedAtEpochMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CachedUpdateSummary)) {
            return false;
        }
        CachedUpdateSummary cachedUpdateSummary = (CachedUpdateSummary) other;
        // Decision is compared by reference, not with equals.
        if (decision != cachedUpdateSummary.decision) {
            return false;
        }
        if (versionCode != cachedUpdateSummary.versionCode) {
            return false;
        }
        if (!MediaUtil.objectsEqual(versionName, cachedUpdateSummary.versionName)) {
            return false;
        }
        // Timestamps must match exactly, so two checks of the same version made at different times
        // are unequal.
        return checkedAtEpochMillis == cachedUpdateSummary.checkedAtEpochMillis;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 chain of decision, then versionCode, then versionName
        // through HashCodes.addString; decision must be non-null here or hashing throws.
        int versionCode = ((decision.hashCode() * 31) + this.versionCode) * 31;
        int hash = HashCodes.addString(versionName, versionCode, 31);
        // The timestamp is folded to an int by XOR-ing its high and low 32 bits, the same way
        // Long.hashCode does.
        return hash + ((int) (checkedAtEpochMillis ^ (checkedAtEpochMillis >>> 32)));
    }

    @Override
    public final String toString() {
        return "CachedUpdateSummary(decision=" + decision + ", versionCode=" + versionCode + ", versionName=" + versionName + ", checkedAtEpochMillis=" + checkedAtEpochMillis + ")";
    }
}
