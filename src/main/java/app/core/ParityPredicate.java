package app.core;

import kotlin.jvm.functions.Function1;

/** Tests whether an integer's remainder modulo 2 equals the given parity. */
public final class ParityPredicate implements Function1 {
  public final int parity;

  public ParityPredicate(int parity) {
    this.parity = parity;
  }

  @Override
  public final Object invoke(Object obj) {
    // Java's % keeps the sign, so -3 gives -1 and never matches parity 1.
    return ((Integer) obj).intValue() % 2 == parity;
  }
}
