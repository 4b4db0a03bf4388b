/*
 * Immutable major.minor.patch version that orders by fields in sequence, compares by value, prints
 * as "major.minor.patch" and round-trips through a Parcel.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class Version implements Comparable, Parcelable {
	public static final String FIELD_MAJOR = Integer.toString(0, 36);
	public static final String FIELD_MINOR = Integer.toString(1, 36);
	public static final String FIELD_PATCH = Integer.toString(2, 36);

	public final int major, minor, patch;

	/**
	 * Reads in the order writeToParcel writes, major then minor then patch; changing one order
	 * without the other scrambles the fields.
	 */
	public Version(Parcel parcel) {
		major = parcel.readInt();
		minor = parcel.readInt();
		patch = parcel.readInt();
	}

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final int compareTo(Object other) {
		Version otherVersion = (Version) other;
		// The first nonzero difference decides: comparing 1.2.3 with 1.4.0 gives 2 − 4 = −2, so
		// this version sorts first.
		int result = this.major - otherVersion.major;
		if (result == 0) {
			result = this.minor - otherVersion.minor;
			if (result == 0) {
				result = this.patch - otherVersion.patch;
			}
		}
		return result;
	}

	@Override
	public final void writeToParcel(Parcel target, int flags) {
		target.writeInt(this.major);
		target.writeInt(this.minor);
		target.writeInt(this.patch);
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		Version otherVersion = (Version) other;
		return this.major == otherVersion.major
				&& this.minor == otherVersion.minor
				&& this.patch == otherVersion.patch;
	}

	@Override
	public final int hashCode() {
		int hashCode = this.major;
		// Uses the same fields equals compares, so equal versions hash alike; 1.2.3 gives (31 + 2)
		// × 31 + 3 = 1026.
		return ((hashCode * 31) + this.minor) * 31 + this.patch;
	}

	@Override
	public final String toString() {
		return this.major + "." + this.minor + "." + this.patch;
	}

	/**
	 * Android looks up this static CREATOR field to rebuild Version objects from a Parcel.
	 */
	public static final Parcelable.Creator<Version> CREATOR =
		new ParcelCreatorFactory(24);
}
