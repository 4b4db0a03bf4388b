/*
 * Mutable pair holding a paused flag and an integer position.
 */
package app.core;

public final class PlaybackState2 {
    public boolean paused;
    public int position;
}
