/*
 * Runnable that does one of several actions on an Extractor and an ExtractorInput2, selected by
 * kind. Kind 0 retries a pending seek: it runs only while the extractor is not released, and stops
 * early if shouldSkip accepts the input. Every other kind hands sessionManager.dispatcher an event
 * for the input with Integer.MIN_VALUE, a numeric event code and a wrapped callback. Kinds 7 and 8
 * share one body, as do kind 6 and the default.
 */
package app.core;

public final class DispatchTask4 implements Runnable {
   public final int kind;
   public final Extractor sessionManager;
   public final ExtractorInput2 session;

   public DispatchTask4(Extractor sessionManager, ExtractorInput2 session, int kind) {
      this.kind = kind;
      this.sessionManager = sessionManager;
      this.session = session;
   }

   @Override
   public final void run() {
      switch (kind) {
         case 0:
            {
               Extractor sessionManager = this.sessionManager;
               if (!sessionManager.isReleased()) {
                  if (sessionManager.pendingSeek) {
                     ExtractorInput2 session = this.session;
                     // Returning here also skips the output null check below.
                     if (Extractor.shouldSkip(session)) {
                        return;
                     }
                     // pendingSeek is cleared only on success, so a later kind-0 run tries again.
                     if (sessionManager.trySeekTo(session)) {
                        sessionManager.pendingSeek = false;
                     }
                  }
                  // getClass() throws NullPointerException if output is null.
                  sessionManager.output.getClass();
               }
               return;
            }
         case 1:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 9, EventDispatcher.wrap(new CallbackDispatcher(8)));
            return;
         case 2:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 7, EventDispatcher.wrap(new CallbackDispatcher(4)));
            return;
         case 3:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 12, EventDispatcher.wrap(new CallbackDispatcher(7)));
            return;
         case 4:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 11, EventDispatcher.wrap(new CallbackDispatcher(2)));
            return;
         case 5:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 3, EventDispatcher.wrap(new CallbackDispatcher(14)));
            return;
         case 6:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 1, EventDispatcher.wrap(new Dispatcher(29)));
            return;
         case 7:
            EventDispatcher dispatcher = sessionManager.dispatcher;
            ExtractorInput2 session2 = session;
            dispatcher.getClass();
            // The ReleaseEvent captures both the dispatcher and the input that it is dispatched
            // for.
            dispatcher.dispatch(session2, Integer.MIN_VALUE, 1, EventDispatcher.wrap(new ReleaseEvent(dispatcher, session2, 6)));
            return;
         case 8:
            EventDispatcher dispatcher2 = sessionManager.dispatcher;
            ExtractorInput2 session3 = session;
            dispatcher2.getClass();
            dispatcher2.dispatch(session3, Integer.MIN_VALUE, 1, EventDispatcher.wrap(new ReleaseEvent(dispatcher2, session3, 6)));
            return;
         default:
            sessionManager.dispatcher.dispatch(session, Integer.MIN_VALUE, 1, EventDispatcher.wrap(new Dispatcher(29)));
            return;
      }
   }
}
