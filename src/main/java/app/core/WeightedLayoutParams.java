/*
 * Layout parameters that add an int weight and gravity to BaseLayoutParams.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class WeightedLayoutParams extends BaseLayoutParams {
  public int weight;
  public int gravity;

  public WeightedLayoutParams(Context c, AttributeSet attrs) {
    super(c, attrs);
  }

  public WeightedLayoutParams(ViewGroup.LayoutParams p) {
    super(p);
  }

  public WeightedLayoutParams(ViewGroup.MarginLayoutParams p) {
    super(p);
  }

  /**
   * Only this constructor sets gravity to -1; the others leave both gravity and weight at their
   * field default of 0.
   */
  public WeightedLayoutParams(int width, int height) {
    super(width, height);
    this.gravity = -1;
    this.weight = 0;
  }
}
