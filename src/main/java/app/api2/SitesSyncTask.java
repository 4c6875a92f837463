/*
 * Captures the arguments for ApiRequest.syncSites so that the call can run later as a Runnable. It
 * holds facility options, site ids, flags, form fields, keys and a context. run passes them with
 * the owner first, in the order syncSites takes them, which differs from the field order for items
 * and keys.
 */
package app.api2;

import android.content.Context;

import app.facility.FacilityOption;
import app.form.FormField;

public final class SitesSyncTask implements Runnable {
   public final FacilityOption[] sites;
   public final String[] siteIds;
   public final Boolean[] flags;
   public final String[] keys;
   public final Context context;
   public final FormField[] items;
   public final ApiRequest owner;

   public SitesSyncTask(ApiRequest owner, FacilityOption[] sites, String[] siteIds, Boolean[] flags, FormField[] items, String[] keys, Context context) {
      this.owner = owner;
      this.sites = sites;
      this.siteIds = siteIds;
      this.flags = flags;
      this.items = items;
      this.keys = keys;
      this.context = context;
   }

   @Override
   public final void run() {
      ApiRequest.syncSites(this.owner, this.sites, this.siteIds, this.flags, this.items, this.keys, this.context);
   }
}
