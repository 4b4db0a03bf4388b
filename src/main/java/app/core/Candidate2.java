/*
 * Immutable record of one ICE candidate as signalled. withCandidateLine copies it with only the
 * candidate line replaced. equals compares the m-line index by value and the other three fields
 * through MediaUtil.objectsEqual, and hashCode hashes the same four fields.
 */
package app.core;

/** One ICE candidate as signalled: m-line index, mid, the candidate line and the ufrag. */
public final class Candidate2 {
    public final int sdpMLineIndex;
    public final String sdpMid;
    public final String sdp;
    public final String usernameFragment;

    public Candidate2(int sdpMLineIndex, String sdpMid, String sdp, String usernameFragment) {
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdpMid = sdpMid;
        this.sdp = sdp;
        this.usernameFragment = usernameFragment;
    }

    /** The same candidate with another candidate line. */
    public static Candidate2 withCandidateLine(Candidate2 candidate, String sdp) {
        return new Candidate2(candidate.sdpMLineIndex, candidate.sdpMid, sdp, candidate.usernameFragment);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Candidate2)) {
            return false;
        }
        Candidate2 other = (Candidate2) obj;
        return this.sdpMLineIndex == other.sdpMLineIndex && MediaUtil.objectsEqual(this.sdpMid, other.sdpMid)
                && MediaUtil.objectsEqual(this.sdp, other.sdp) && MediaUtil.objectsEqual(this.usernameFragment, other.usernameFragment);
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hash(this.sdpMLineIndex, this.sdpMid, this.sdp, this.usernameFragment);
    }

    @Override
    public final String toString() {
        // Only the index and mid are printed, so candidates that differ in candidate line or ufrag
        // print the same text.
        return "Candidate2(sdpMLineIndex=" + this.sdpMLineIndex + ", sdpMid=" + this.sdpMid + ")";
    }
}
