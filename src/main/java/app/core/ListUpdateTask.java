/*
 * Runnable that applies a track-list change to the session's extractor and then attaches the
 * callback to that extractor.
 */
package app.core;

import android.util.SparseBooleanArray;

import java.util.List;

public final class ListUpdateTask implements Runnable {
  public final MirrorConfig owner;
  public final int index;
  public final List tracks;
  public final ExtractorInput2 callback;

  public ListUpdateTask(
      MirrorConfig owner,
      int index,
      List tracks,
      ExtractorInput2 callback) {
    this.owner = owner;
    this.index = index;
    this.tracks = tracks;
    this.callback = callback;
  }

  @Override
  public void run() {
    SessionHost session = (SessionHost) owner.session;
    // An index of -1 replaces the whole track list; any other index inserts the tracks at that
    // position.
    if (index == -1) {
      session.extractor.trackController.replaceTracks(tracks);
    } else {
      session.extractor.trackController.insertTracks(index, tracks);
    }

    var extractor = session.extractor;
    SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
    sparseBooleanArray.append(20, true);
    Object obj = EmptyHolder.EMPTY;
    // Attaching comes after the track change, so the callback sees the updated list.
    extractor.attach(callback);
  }
}
