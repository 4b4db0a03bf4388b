package app.core;

/** POST /play: the media URL and the Start-Position the sender gave, if any. */
public final class PlayEvent extends AirPlayEvent {
    public final String url;
    public final Double startPosition;

    public PlayEvent(String url, Double startPosition) {
        this.url = url;
        this.startPosition = startPosition;
    }
}
