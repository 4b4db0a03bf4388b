/*
 * ID3 table-of-contents frame with id "CTOC" that carries an element id, root and ordered flags,
 * child element ids and nested frames, and compares by value.
 */
package app.core;

import java.util.Arrays;
import java.util.Objects;

public final class ChapterTocFrame extends Id3Frame {
    public final String elementId;
    public final boolean isRoot;
    public final boolean isOrdered;
    public final String[] children;
    public final Id3Frame[] subFrames;

    public ChapterTocFrame(String elementId, boolean isRoot, boolean isOrdered, String[] children, Id3Frame[] subFrames) {
        super("CTOC");
        this.elementId = elementId;
        this.isRoot = isRoot;
        this.isOrdered = isOrdered;
        this.children = children;
        this.subFrames = subFrames;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            Class cls = obj.getClass();
            // Needs the exact same class, then compares the flags first, then the id, then the
            // child id and sub-frame arrays element by element.
            if (ChapterTocFrame.class == cls) {
                ChapterTocFrame other = (ChapterTocFrame) obj;
                if (this.isRoot != other.isRoot || this.isOrdered != other.isOrdered || !Objects.equals(this.elementId, other.elementId) || !Arrays.equals(this.children, other.children) || !Arrays.equals(this.subFrames, other.subFrames)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Hashes only the two flags and elementId, which equals also checks, so equal frames hash
        // equally and frames differing only in children collide. Example: root, unordered, null id
        // gives ((1 + 527) * 31 + 0) * 31 = 507408.
        int result = ((((this.isRoot ? 1 : 0) + 527) * 31) + (this.isOrdered ? 1 : 0)) * 31;
        String id = this.elementId;
        return result + (id != null ? id.hashCode() : 0);
    }
}
