package app.core;

/** PUT /photo: the image bytes and their content type as sent (may be null). */
public final class PhotoEvent extends AirPlayEvent {
    public final String contentType;
    public final byte[] data;

    public PhotoEvent(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }
}
