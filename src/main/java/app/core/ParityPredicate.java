package app.core;

/** Tests whether an integer's remainder modulo 2 equals the given parity. */
public final class ParityPredicate implements Transform {
  public final int parity;

  public ParityPredicate(int parity) {
    this.parity = parity;
  }

  @Override
  public final Object apply(Object obj) {
    // Java's % keeps the sign, so -3 gives -1 and never matches parity 1.
    return ((Integer) obj).intValue() % 2 == parity;
  }
}
