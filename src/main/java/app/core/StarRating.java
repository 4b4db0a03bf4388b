/*
 * Models a star rating with a positive maximum and a value from 0 up to that maximum, where -1
 * means unrated. It writes itself to a Bundle with type code 2 and two short keys, and it compares
 * and hashes on both fields.
 */
package app.core;

import android.os.Bundle;

import java.util.Objects;

public final class StarRating extends RatingBase {
  public static final String MAX_STARS_KEY;
  
  public static final String STAR_RATING_KEY;
  
  static {
    String constantsValue = Constants.value;
    // The keys are small integers rendered in base 36, so 1 becomes "1" and 2 becomes "2".
    String maxStarsKey = Integer.toString(1, 36);
    MAX_STARS_KEY = maxStarsKey;
    STAR_RATING_KEY = Integer.toString(2, 36);
  }
  
  public final int maxStars;

  public final float starRating;
  
  public StarRating(int maxStars) {
    Preconditions.checkArgument("maxStars must be a positive integer", maxStars > 0);
    this.maxStars = maxStars;
    // Stores -1, the one value that isRated treats as unrated.
    this.starRating = -1.0F;
  }
  
  public StarRating(float starRating, int maxStars) {
    boolean bool1 = false;
    if (maxStars > 0)
      bool1 = true; 
    Preconditions.checkArgument("maxStars must be a positive integer", bool1);
    boolean bool;
    // Both bounds are inclusive: with maxStars 5, the values 0 and 5 pass, while 5.5 and -1 fail.
    // This constructor therefore always yields a rated instance, and NaN is rejected because every
    // comparison with it is false.
    if (starRating >= 0.0F && starRating <= maxStars) {
      bool = true;
    } else {
      bool = false;
    } 
    Preconditions.checkArgument("starRating is out of range [0, maxStars]", bool);
    this.maxStars = maxStars;
    this.starRating = starRating;
  }
  
  @Override
  public boolean isRated() {
    return (this.starRating != -1.0F);
  }
  
  @Override
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putInt(RatingBase.TYPE_KEY, 2);
    bundle.putInt(MAX_STARS_KEY, this.maxStars);
    bundle.putFloat(STAR_RATING_KEY, this.starRating);
    return bundle;
  }
  
  @Override
  public boolean equals(Object paramObject) {
    if (!(paramObject instanceof StarRating))
      return false; 
    StarRating other = (StarRating) paramObject;
    // Both fields must match, so 3 of 5 stars and 3 of 10 stars are not equal.
    if (this.maxStars == other.maxStars) {
      float f1 = this.starRating;
      float f2 = other.starRating;
      if (f1 == f2)
        return true; 
    } 
    return false;
  }
  
  @Override
  public int hashCode() {
    int i = this.maxStars;
    Object[] arrayOfObject = new Object[2];
    // The hash covers the same fields in the same order as Objects.hash(maxStars, starRating).
    arrayOfObject[1] = Float.valueOf(this.starRating);
    arrayOfObject[0] = Integer.valueOf(i);
    return Objects.hash(arrayOfObject);
  }

}
