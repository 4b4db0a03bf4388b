/*
 * Single-method factory that builds a Session from a SessionRequest.
 */
package app.core;

public interface SessionFactory2 {
  Session createSession(SessionRequest request);
}
