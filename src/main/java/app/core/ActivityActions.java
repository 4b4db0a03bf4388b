/*
 * A callback whose action depends on kind. Kind 0 takes a SessionInfo and runs a kind-2
 * BrowserCastTask on the activity's UI thread. Any other kind takes an AccessState, requires it to
 * be non-null, and posts it in a kind-1 OutcomePost to the activity's main handler. Both paths
 * return Unit.
 */
package app.core;

import com.ralsatro.receiver.ui.BrowserCastActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActivityActions implements Function1 {
   public final int kind;
   public final BrowserCastActivity activity;

   public ActivityActions(BrowserCastActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object obj) {
      switch (kind) {
         case 0:
            SessionInfo info = (SessionInfo) obj;
            int initialDownload = BrowserCastActivity.INITIAL_STATE;
            BrowserCastActivity host = activity;
            host.getClass();
            host.runOnUiThread(new BrowserCastTask(host, 2));
            return Unit.INSTANCE;
         default:
            BrowserCastActivity activity = this.activity;
            AccessState outcome = (AccessState) obj;
            int initialDownload2 = BrowserCastActivity.INITIAL_STATE;
            MediaUtil.checkParameterNotNull(outcome, "outcome");
            // Once the activity is marked destroyed, the outcome is dropped instead of posted.
            if (!activity.destroyed) {
               activity.mainHandler.post(new OutcomePost(activity, outcome, 1));
            }
            return Unit.INSTANCE;
      }
   }
}
