package app.core;

public final class OffloadAttributesBuilder {

  /**
   * All flags start false, so a fresh builder builds without error.
   */
  public boolean primarySupported;
  public boolean secondaryOffloadFlagOne;
  public boolean secondaryOffloadFlagTwo;

  
  /**
   * Builds a {@link FlagSet} instance.
   *
   * @throws IllegalStateException if {@code primarySupported} is {@code false} but {@code
   *     secondaryOffloadFlagOne} or {@code secondaryOffloadFlagTwo} is {@code true}.
   */
  public FlagSet build() {
    // The secondary flags require primary support. Setting either one without it fails the build.
    if (!primarySupported && (secondaryOffloadFlagOne || secondaryOffloadFlagTwo)) {
      throw new IllegalStateException(
          "Secondary offload attribute fields are true but primary isFormatSupported"
              + " is false");
    }
    return new FlagSet(this);
  }
}
