/*
 * A single-method factory that builds an object from an Extractor, an ExtractorInput2 and an int.
 */
package app.core;

public interface ValueCreator {
   Object create(Extractor extractor, ExtractorInput2 extractorInput, int i);
}
