/*
 * A listener event whose only state is an int kind chosen by the constructor; the EventContext and
 * all other arguments are dropped. accept does the same cast-and-check whatever the kind.
 */
package app.core;

public final class TypedAction implements ListenerEvent {
  /**
   * The switch lists kinds 0 to 28, and any other value reaches the default branch, which acts the
   * same.
   */
  public final int kind;

  /**
   * In this constructor and the next four, kind is the last int argument, so new TypedAction(ctx,
   * 7, 12) gets kind 12, not 7.
   */
  public TypedAction(EventContext context, int i) {
    this.kind = i;
  }

  public TypedAction(EventContext context, int i, int j) {
    this.kind = j;
  }

  public TypedAction(EventContext context, boolean b, int i) {
    this.kind = i;
  }

  public TypedAction(EventContext context, Object o, int i) {
    this.kind = i;
  }

  public TypedAction(EventContext context, Object o, Object o2, int i) {
    this.kind = i;
  }

  /**
   * This constructor and the ones after it fix kind to a constant: 3 for a long, 20 for a float,
   * 21 for an int with two longs, 0 for the Sequence form and 5 for the int, long, context form.
   */
  public TypedAction(EventContext context, long l) {
    this.kind = 3;
  }

  public TypedAction(EventContext context, float f) {
    this.kind = 20;
  }

  public TypedAction(EventContext context, int i, long l, long l2) {
    this.kind = 21;
  }

  public TypedAction(
      EventContext context, Sequence sequence, app.core.PlaybackController playbackController, int i) {
    this.kind = 0;
  }

  public TypedAction(int i, long l, EventContext context) {
    this.kind = 5;
  }

  // Every kind only checks the listener for null.
  @Override
  public final void accept(Object listener) {
    // Each branch casts listener to ValueHolder and calls getClass. A null listener throws
    // NullPointerException and a listener of another type throws ClassCastException; otherwise
    // nothing happens.
    switch (this.kind) {
      case 0:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 1:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 2:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 3:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 4:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 5:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 6:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 7:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 8:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 9:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 10:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 11:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 12:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 13:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 14:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 15:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 16:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 17:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 18:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 19:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 20:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 21:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 22:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 23:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 24:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 25:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 26:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 27:
        ((app.core.ValueHolder) listener).getClass();
        break;
      case 28:
        ((app.core.ValueHolder) listener).getClass();
        break;
      // Kinds outside 0 to 28 get the same cast and null check as the listed kinds.
      default:
        ((app.core.ValueHolder) listener).getClass();
        break;
    }
  }
}
