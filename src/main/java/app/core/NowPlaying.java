package app.core;

/** Title and subtitle a sender gave for the current media. */
public final class NowPlaying {
    public final String title;
    public final String subtitle;

    public NowPlaying(String title, String subtitle) {
        MediaUtil.checkParameterNotNull(title, "title");
        this.title = title;
        this.subtitle = subtitle;
    }
}
