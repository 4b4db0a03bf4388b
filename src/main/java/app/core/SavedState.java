/*
 * Parcelable saved state that nests one more Parcelable after the fields handled by
 * AbstractSavedState.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends AbstractSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new StateCreator(1);
    public Parcelable savedState;

    public SavedState(Parcel source, ClassLoader classLoader) {
        super(source, classLoader);
        // When no class loader is supplied, SavedStateHost's loader is used to rebuild the nested
        // Parcelable.
        if (classLoader == null) {
            classLoader = SavedStateHost.class.getClassLoader();
        }
        this.savedState = source.readParcelable(classLoader);
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The superclass fields are written first so the write order matches the order the parcel
        // constructor reads them in.
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(this.savedState, 0);
    }

    public SavedState(Parcelable superState) {
        super(superState);
    }
}
