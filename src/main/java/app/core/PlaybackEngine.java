/*
 * Contract for a component that rates Format2 support, builds sessions from a SessionConfig and
 * format, and has initialize, attach and release calls.
 */
package app.core;

public interface PlaybackEngine {

  DeviceNames DEFAULT = new DeviceNames(11);

  MediaSession createSession(SessionConfig config, Format2 format);

  int getSupportLevel(Format2 format);
  void initialize();
  void attach(android.os.Looper looper, DrmSession session);
  void release();
  SessionHandle createSessionWithOptions(SessionConfig config, Format2 format);
}
