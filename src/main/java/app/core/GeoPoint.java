/*
 * Immutable latitude/longitude pair used as a metadata entry; the constructor rejects out-of-range
 * coordinates, and equality and hashing go by the two float values.
 */
package app.core;

public final class GeoPoint implements MetadataEntry {
  public final float latitude;
  public final float longitude;

  public GeoPoint(float latitude, float longitude) {
    // Bounds are inclusive, so exactly 90 or -180 passes; NaN fails every comparison and is
    // rejected as well.
    Checks.checkArgument(
        "Invalid latitude or longitude",
        latitude >= -90.0f && latitude <= 90.0f && longitude >= -180.0f && longitude <= 180.0f);
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public void populateMediaMetadata(MediaMetadataBuilder mediaMetadataBuilder) {
  }

  @Override
  public Format2 getWrappedMetadataFormat() {
    return null;
  }

  @Override
  public byte[] getWrappedMetadataBytes() {
    return null;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || GeoPoint.class != other.getClass()) {
      return false;
    }
    GeoPoint geoPoint = (GeoPoint) other;
    return latitude == geoPoint.latitude && longitude == geoPoint.longitude;
  }

  @Override
  public int hashCode() {
    // Starts from 527 (17 * 31) and mixes in each coordinate's Float hash with the multiplier 31.
    return ((Float.valueOf(latitude).hashCode() + 527) * 31) + Float.valueOf(longitude).hashCode();
  }

  @Override
  public String toString() {
    return "xyz: latitude=" + latitude + ", longitude=" + longitude;
  }
}
