/*
 * A no-argument callback tied to a LegalConsentActivity, where the action code chooses what
 * happens. Codes 0 and 1 open the terms and privacy documents. Code 2 records an acceptance in the
 * consent store's SharedPreferences with a synchronous commit, reads it back, and returns to
 * MainActivity. Any other code declines: it closes the task, or in settings mode starts a
 * withdrawal once on the activity's executor. Every path returns Unit.INSTANCE.
 */
package app.core;

import android.content.Intent;
import android.widget.TextView;

import com.ralsatro.receiver.MainActivity;
import com.ralsatro.receiver.R;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.legal.LegalDocumentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LegalConsentAction implements Function0 {

   public final LegalConsentActivity activity;

   public final int action;

   public LegalConsentAction(LegalConsentActivity activity, int action) {
       this.action = action;
       this.activity = activity;
   }

   @Override
   public final Object invoke() {
        LegalConsentActivity activity = this.activity;
        switch (this.action) {
            case 0:
                int i = LegalConsentActivity.noFlags;
                Utilities.checkParameterNotNull(activity, "context");
                Intent putExtra = new Intent(activity, LegalDocumentActivity.class).putExtra("document", "terms");
                Utilities.checkNotNullNamed(putExtra, "putExtra(...)");
                activity.startActivity(putExtra);
                break;
            case 1:
                int i2 = LegalConsentActivity.noFlags;
                Utilities.checkParameterNotNull(activity, "context");
                Intent putExtra2 = new Intent(activity, LegalDocumentActivity.class).putExtra("document", "privacy");
                Utilities.checkNotNullNamed(putExtra2, "putExtra(...)");
                activity.startActivity(putExtra2);
                break;
            case 2:
                // In settings mode with an acceptance already stored, accepting again just closes
                // the screen and leaves the stored record untouched.
                if (activity.settingsMode) {
                    LegalConsentStore legalConsentStore = activity.consentStore;
                    if (legalConsentStore == null) {
                        // An unset consentStore raises the uninitialized-property error. The
                        // following throw null is never reached.
                        Utilities.throwUninitialized("store");
                        throw null;
                    } else if (legalConsentStore.hasAcceptance()) {
                        activity.finish();
                        break;
                    }
                }
                LegalConsentStore legalConsentStore2 = activity.consentStore;
                if (legalConsentStore2 == null) {
                    Utilities.throwUninitialized("store");
                    throw null;
                }
                // The scenario records whether acceptance came from settings or from the first use
                // of online services.
                String scenario = activity.settingsMode ? "SETTINGS" : "INITIAL_ONLINE_SERVICE";
                // A random UUID gives every acceptance record its own id.
                String acceptanceId = UUID.randomUUID().toString();
                // ISO-8601 timestamp in UTC
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                // UTC is required because the pattern writes a literal Z suffix. Non-lenient
                // formatting is also set before use.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                String acceptedAt = format.format(new Date());
                // commit writes synchronously and returns false on failure, which is turned into
                // an exception. The synced_ keys are removed so that no earlier sync ids stay
                // attached to the new acceptance.
                if (!legalConsentStore2.preferences.edit().putBoolean("accepted", true).putString("release_id", LegalConsentStore.RELEASE_ID)
                        .putString("acceptance_id", acceptanceId).putString("accepted_at", acceptedAt).putString("scenario", scenario)
                        .remove("synced_installation_id").remove("synced_acceptance_id").commit()) {
                    throw new IllegalStateException("Unable to persist legal acceptance");
                }
                // Reading the record back confirms that the stored fields form a readable
                // acceptance before the app moves on.
                if (legalConsentStore2.readAcceptance() == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // 67108864 | 536870912 are FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP.
                // An existing MainActivity is brought forward and the activities above it are
                // cleared.
                activity.startActivity(new Intent(activity, MainActivity.class).addFlags(67108864 | 536870912));
                activity.finish();
                break;
            default:
                // Declining outside settings mode closes the whole task rather than only this
                // screen.
                if (!activity.settingsMode) {
                    activity.finishAndRemoveTask();
                    break;
                } else {
                    LegalConsentStore legalConsentStore3 = activity.consentStore;
                    if (legalConsentStore3 == null) {
                        Utilities.throwUninitialized("store");
                        throw null;
                    } else if (!legalConsentStore3.hasAcceptance()) {
                        activity.finishAndRemoveTask();
                        break;
                    } else if (activity.busyFlag.compareAndSet(false, true)) {
                        // The action buttons are disabled and the status text is set before the
                        // background work is queued.
                        activity.setActionsEnabled(false);
                        ((TextView) activity.findViewById(R.id.legal_status)).setText(R.string.legal_withdraw_working);
                        activity.executor.execute(new TaskRunner2(19, activity));
                        break;
                    }
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
