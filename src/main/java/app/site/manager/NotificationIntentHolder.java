/*
 * Holds one pending notification Intent and an enabled flag in static fields behind a lazily
 * created singleton. The private constructor runs only on the first getInstance call and clears
 * both values. setIntent does not keep the Intent it receives: it stores a new Intent holding only
 * notificationType, parsed to an int, and siteId, so any other extras are dropped. Passing null
 * clears the pending Intent.
 */
package app.site.manager;

import android.content.Intent;

public class NotificationIntentHolder {
   private static NotificationIntentHolder instance;
   private static Intent pendingIntent;
   private static boolean enabled;

   private NotificationIntentHolder() {
      pendingIntent = null;
      enabled = false;
   }

   public static NotificationIntentHolder getInstance() {
      if (instance == null) {
         instance = new NotificationIntentHolder();
      }

      return instance;
   }

   public Intent getIntent() {
      return pendingIntent;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setIntent(Intent intent) {
      pendingIntent = intent;
      if (intent != null) {
         Intent copy = new Intent();
         int notificationType = 0;

         try {
            // A missing or non-numeric notificationType makes parseInt throw, and the catch leaves
            // 0: "5" gives 5, while "x" or null gives 0.
            notificationType = Integer.parseInt(intent.getStringExtra("notificationType"));
         } catch (Exception e) {
         }

         String siteId = intent.getStringExtra("siteId");
         copy.putExtra("notificationType", notificationType);
         copy.putExtra("siteId", siteId);
         pendingIntent = copy;
      }

   }

   public void setEnabled(boolean value) {
      enabled = value;
   }
}
