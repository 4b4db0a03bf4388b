/*
 * Owns an Android MediaSession for a MediaPlaybackActivity, plus a ControllerWrapper bound to its
 * session token through a SessionCallbackAdapter. The constructor creates the session through the
 * overridable createSession, then builds the adapter and the controller, and finally sets the
 * session flags. currentState and latestInfo are read and written under lock by the shown
 * accessors.
 */
package app.core;

import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.RemoteCallbackList;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.util.ArrayList;

public class MediaSessionWrapper {
   public MediaSessionCallback currentState;
   public final ControllerWrapper controller;
   public final Bundle extras;
   public PlaybackInfo playbackInfo;
   public SessionInfo latestInfo;
   public final MediaSession session;
   /**
    * Guards currentState and latestInfo in getState, getInfo and setInfo.
    */
   public final Object lock = new Object();
   public int shuffleMode;
   public int repeatMode;
   public final RemoteCallbackList callbacks = new RemoteCallbackList();
   public ArrayList queueItems;
   public QueueState controllerQueue;
   public final SessionCallbackAdapter sessionCallback;

   public MediaSessionWrapper(final MediaPlaybackActivity activity, final String tag, final Bundle extras) {
      // The session must exist first because the controller is built from its token; an override
      // of createSession runs before any other field here is assigned.
      this.session = this.createSession(activity, tag, extras);
      this.sessionCallback = new SessionCallbackAdapter(this);
      this.controller = new ControllerWrapper(this.session.getSessionToken(), this.sessionCallback);
      this.extras = extras;
      // 3 combines MediaSession's FLAG_HANDLES_MEDIA_BUTTONS and FLAG_HANDLES_TRANSPORT_CONTROLS.
      this.session.setFlags(3);
   }

   public MediaSession createSession(final MediaPlaybackActivity activity, final String tag, final Bundle extras) {
      return new MediaSession(activity, tag);
   }

   public final MediaSessionCallback getState() {
      synchronized (this.lock) {
         return this.currentState;
      }
   }

   public SessionInfo getInfo() {
      synchronized (this.lock) {
         return this.latestInfo;
      }
   }

   public void setInfo(final SessionInfo info) {
      synchronized (this.lock) {
         this.latestInfo = info;
      }
   }
}
