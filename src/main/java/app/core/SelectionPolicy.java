/*
 * Chooses, checks and creates a DecoderCodec handler for a Format2; DEFAULT is one shared
 * instance.
 */
package app.core;

public interface SelectionPolicy {
  DefaultSelectionPolicy DEFAULT = new DefaultSelectionPolicy();

  int selectHandler(Format2 format);

  boolean isUsable(Format2 format);

  DecoderCodec createHandler(Format2 format);
}
