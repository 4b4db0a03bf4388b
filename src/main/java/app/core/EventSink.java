package app.core;

/** Receives the AirPlay sender's media and photo commands. */
public interface EventSink {
    void onEvent(AirPlayEvent event);
}
