/*
 * Hands the seek map to its superclass but reports duration from the track's durationUs field.
 */
package app.core;

public final class TrackHolder extends SeekMapWrapper {
  public final ReceiverController track;

  public TrackHolder(ReceiverController track, SeekMap seekMap) {
    super(seekMap);
    this.track = track;
  }

  @Override
  public long getDurationUs() {
    return track.durationUs;
  }
}
