/*
 * Persists the user's acceptance of legal text in private SharedPreferences and reads it back as a
 * LegalAcceptance. readAcceptance returns null unless the accepted flag is set, the stored release
 * id equals RELEASE_ID, the acceptance id passes uuidPattern and accepted_at is non-blank.
 * hasAcceptance and markSynced both go through it. markSynced records which installation and
 * acceptance were synchronized, but only for the acceptance that is currently stored.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class LegalConsentStore {
   /**
    * The legal text release the user accepts; written on acceptance and required on read.
    */
   public static final String RELEASE_ID = "velmora-cn-v0.6-20260920";
   /**
    * Lowercase hex only, with version digit 1 to 5 and variant digit 8, 9, a or b.
    */
   public static final RegexPattern uuidPattern = new RegexPattern("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
   public final SharedPreferences preferences;

   public LegalConsentStore(Context context) {
      // Mode 0 is Context.MODE_PRIVATE.
      this.preferences = context.getSharedPreferences("ralsatro_legal_consent", 0);
   }

   public final LegalAcceptance readAcceptance() {
      SharedPreferences preferences = this.preferences;
      if (!preferences.getBoolean("accepted", false)) {
         return null;
      }
      // An acceptance stored under any other release id, or under none, reads as absent.
      if (!MediaUtil.objectsEqual(preferences.getString("release_id", null), RELEASE_ID)) {
         return null;
      }
      String acceptanceId = preferences.getString("acceptance_id", null);
      if (acceptanceId != null) {
         if (!uuidPattern.matches(acceptanceId)) {
            acceptanceId = null;
         }
         if (acceptanceId != null) {
            String acceptedAt = preferences.getString("accepted_at", null);
            if (acceptedAt != null) {
               if (StringUtils.isBlank(acceptedAt)) {
                  acceptedAt = null;
               }
               if (acceptedAt != null) {
                  String scenario;
                  // A missing scenario defaults to "INITIAL_ONLINE_SERVICE"; the id and timestamp
                  // are returned as stored.
                  return new LegalAcceptance(acceptanceId,
                        (scenario = preferences.getString("scenario", null)) == null ? "INITIAL_ONLINE_SERVICE" : scenario,
                        acceptedAt);
               }
            }
         }
      }
      return null;
   }

   public final boolean hasAcceptance() {
      return this.readAcceptance() != null;
   }

   public final void markSynced(String installationId, String acceptanceId) {
      LegalAcceptance acceptance = this.readAcceptance();
      if (acceptance == null) {
         return;
      }

      // A null or different acceptanceId returns silently without writing anything.
      if (!acceptance.acceptanceId.equals(acceptanceId)) {
         return;
      }

      // commit writes synchronously and returns false on failure, which is raised here instead of
      // being ignored.
      if (!this.preferences.edit().putString("synced_installation_id", installationId).putString("synced_acceptance_id", acceptanceId).commit()) {
         throw new IllegalStateException("Unable to persist legal acceptance synchronization");
      }
   }
}
