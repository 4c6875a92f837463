/*
 * Captures the arguments for ApiRequest.deleteSites so that the call can run later as a Runnable.
 * run passes the owner first, then the ids, flags, names and context exactly as the constructor
 * received them.
 */
package app.api2;

import android.content.Context;

public final class SiteDeleteTask implements Runnable {
   public final String[] siteIds;
   public final Boolean[] flags;
   public final String[] names;
   public final Context context;
   public final ApiRequest owner;

   public SiteDeleteTask(ApiRequest owner, String[] siteIds, Boolean[] flags, String[] names, Context context) {
      this.owner = owner;
      this.siteIds = siteIds;
      this.flags = flags;
      this.names = names;
      this.context = context;
   }

   @Override
   public final void run() {
      ApiRequest.deleteSites(this.owner, this.siteIds, this.flags, this.names, this.context);
   }
}
