/*
 * Returns the value type of the attribute at an index of a TypedArray by delegating to
 * TypedArray.getType.
 */
package app.core;

import android.content.res.TypedArray;

public abstract class AttributeTypes {
  public static int getAttributeType(TypedArray a, int index) {
    return a.getType(index);
  }
}
