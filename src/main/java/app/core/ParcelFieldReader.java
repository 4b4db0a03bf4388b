/*
 * Reads and writes Parcel data laid out as fields that each begin with an int size and an int id,
 * the size counting those 8 header bytes. seekField walks the headers from position toward end.
 * openNested makes a reader from the parcel's current position to the end of the current field,
 * with two more spaces of prefix. writeField opens a field and back-patches the size of the one
 * before it. Nested readers share the maps passed to ParcelReaderBase.
 */
package app.core;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelFieldReader extends ParcelReaderBase {
    public final String prefix;
    public final Parcel parcel;
    public int position;
    public final int start;
    public final int end;
    public final SparseIntArray offsets;
    public int currentTag;
    public int currentFieldId;

    public ParcelFieldReader(Parcel parcel) {
        // Spans from the parcel's current position to its data size, with an empty prefix and
        // fresh maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new IndexedArrayMap(), new IndexedArrayMap(), new IndexedArrayMap());
    }

    @Override // app.core.ParcelReaderBase
    public final ParcelFieldReader openNested() {
        Parcel source = this.parcel;
        int dataPosition = source.dataPosition();
        int nestedEnd = this.position;
        // If no field header has been read yet, position still equals start, and the nested reader
        // runs to this reader's end instead.
        if (nestedEnd == this.start) {
            nestedEnd = this.end;
        }
        String nestedPrefix = Strings.concat(new StringBuilder(), this.prefix, "  ");
        IndexedArrayMap names = this.names;
        return new ParcelFieldReader(source, dataPosition, nestedEnd, nestedPrefix, this.tags, names, this.values);
    }

    @Override // app.core.ParcelReaderBase
    public final boolean seekField(int fieldId) {
        // Each step reads the header at position, leaving the parcel just past it, and advances
        // position by the stored size: a field at 100 with size 20 moves position to 120.
        while (this.position < this.end) {
            int currentId = this.currentFieldId;
            if (currentId == fieldId) {
                return true;
            }
            // Fields are laid out in ascending string order of their ids.
            if (String.valueOf(currentId).compareTo(String.valueOf(fieldId)) > 0) {
                // The comparison is on decimal strings: for fieldId 10, a current id of 9 already
                // ends the search because "9" sorts after "10".
                return false;
            }
            int offset = this.position;
            Parcel source = this.parcel;
            source.setDataPosition(offset);
            int fieldSize = source.readInt();
            this.currentFieldId = source.readInt();
            this.position += fieldSize;
        }
        return this.currentFieldId == fieldId;
    }

    @Override // app.core.ParcelReaderBase
    public final void writeField(int fieldId) {
        Parcel target = this.parcel;
        int previousTag = this.currentTag;
        SparseIntArray sparseIntArray = this.offsets;
        // The first field has nothing to back-patch, since currentTag starts at -1.
        if (previousTag >= 0) {
            // Back-patch the size of the previous field.
            int fieldStart = sparseIntArray.get(previousTag);
            Parcel out = this.parcel;
            int dataPosition = out.dataPosition();
            out.setDataPosition(fieldStart);
            // Example: a field opened at 100 whose data ends at 120 gets size 20, which includes
            // its 8-byte header; the position is restored so writing continues at the end.
            int fieldSize = dataPosition - fieldStart;
            out.writeInt(fieldSize);
            out.setDataPosition(dataPosition);
        }
        this.currentTag = fieldId;
        sparseIntArray.put(fieldId, this.parcel.dataPosition());
        // Writes 0 as a placeholder size, filled in when the next field is opened, then the id.
        target.writeInt(0);
        target.writeInt(fieldId);
    }

    public ParcelFieldReader(Parcel parcel, int start, int end, String prefix, IndexedArrayMap tags, IndexedArrayMap names, IndexedArrayMap values) {
        super(tags, names, values);
        this.offsets = new SparseIntArray();
        this.currentTag = -1;
        this.currentFieldId = -1;
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }
}
