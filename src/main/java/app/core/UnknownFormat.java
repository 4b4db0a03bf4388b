/*
 * Value type holding a required reason and an optional hex preview. equals compares both fields
 * through MediaUtil.objectsEqual. hashCode combines them so that a null previewHex is tolerated
 * but a null reason is not.
 */
package app.core;

/**
 * ⟨MediaUtil⟩의 자식.
 */
public final class UnknownFormat extends MediaUtil {

    /**
     * 인식할 수 없는 사유.
     */
    public final String reason;

    /**
     * 미리보기용 16진수 문자열.
     */
    public final String previewHex;

    /**
     * @param reason     인식할 수 없는 사유. null 불가.
     * @param previewHex 미리보기용 16진수 문자열.
     */
    public UnknownFormat(String reason, String previewHex) {
        super();
        // reason must be present, because hashCode calls reason.hashCode() without a null check.
        MediaUtil.checkParameterNotNull(reason, "reason");
        this.reason = reason;
        this.previewHex = previewHex;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnknownFormat)) {
            return false;
        }
        UnknownFormat that = (UnknownFormat) other;
        String otherReason = that.reason;
        if (!MediaUtil.objectsEqual(this.reason, otherReason)) {
            return false;
        }
        if (!MediaUtil.objectsEqual(previewHex, that.previewHex)) {
            return false;
        }
        // 둘 다 같음.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = reason.hashCode();
        hash = hash * 31;
        // The result is reason's hash times 31 plus previewHex's hash. previewHex contributes 0
        // when it is null, so only reason's hash remains.
        return (previewHex == null ? 0 : previewHex.hashCode()) + hash;
    }

    @Override
    public String toString() {
        return "Unknown(reason=" + reason + ", previewHex=" + previewHex + ")";
    }
}
