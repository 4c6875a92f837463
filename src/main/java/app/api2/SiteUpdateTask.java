/*
 * Captures the arguments for ApiRequest.updateSites so that the call can run later as a Runnable.
 * Besides the ids, flags, names and context, it holds one extra site id and site name. run passes
 * all of these, with the owner first, in the constructor's order.
 */
package app.api2;

import android.content.Context;

public final class SiteUpdateTask implements Runnable {
   public final String[] siteIds;
   public final Boolean[] flags;
   public final String[] names;
   public final Context context;
   public final String siteId;
   public final String siteName;
   public final ApiRequest owner;

   public SiteUpdateTask(ApiRequest owner, String[] siteIds, Boolean[] flags, String[] names, Context context, String siteId, String siteName) {
      this.owner = owner;
      this.siteIds = siteIds;
      this.flags = flags;
      this.names = names;
      this.context = context;
      this.siteId = siteId;
      this.siteName = siteName;
   }

   @Override
   public final void run() {
      ApiRequest.updateSites(this.owner, this.siteIds, this.flags, this.names, this.context, this.siteId, this.siteName);
   }
}
