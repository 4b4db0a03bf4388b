package app.core;

/** A media or photo command from an AirPlay sender, handed to an EventSink. */
public abstract class AirPlayEvent {
}
