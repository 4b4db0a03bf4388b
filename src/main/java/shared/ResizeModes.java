package shared;

import app.core.ResizeMode;

/** The aspect mode a new playback screen starts with. */
public final class ResizeModes {
    public static final ResizeMode DEFAULT = ResizeMode.FIT;

    private ResizeModes() {
    }
}
