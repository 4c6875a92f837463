/*
 * Process-wide singleton that stores and reads page records through a DatabaseHelper, mostly
 * scoped by the country of the current site details in AppState. Writes go through saveAll, which
 * turns item snapshots into records and passes each one to savePage. savePage caps the stored
 * matches per key and currency before it inserts. collectStats clears the country's pages first,
 * then gathers pending records for each nearby group and site into QueryParams. One registered
 * CacheListener hears about count changes after successful bulk saves and about changes to the
 * sync flag.
 */
package app.cache;

import android.content.Context;

import app.sitedetails.SiteDetails;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.core.AppState;
import app.data.DatabaseHelper;
import app.records.PageRecord;
import app.site.manager.SiteManager;
import app.stock.model.ItemSnapshot;
import app.track.QueryParams;
import app.track.RouteTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageCacheManager {

	/**
	 * Created on the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static PageCacheManager instance;
	private SiteManager config;
	private DatabaseHelper database;
  private CacheListener listener;
	private Context context;

	/*********************************************************************************
	 * Constructor
	 *********************************************************************************/
	private PageCacheManager(Context context) {
		// A null context leaves the field null, and the helper below is then built with that null
		// value.
		if (context != null) this.context = context;
    config = SiteManager.getInstance();
    database = new DatabaseHelper(this.context);
	}

	public static PageCacheManager getInstance(Context context) {
    if (instance == null)
    {
    	instance = new PageCacheManager(context);
    }
    return instance;
	}

	/**
	 * Deletes the page for site_code under the current country taken from AppState, not under a
	 * country passed in by the caller.
	 */
	public void removeItem(String site_code) {
    String saved_site = AppState.getSiteDetails().getCountry();
    database.deletePage(saved_site, site_code);
	}

  public int countItems(String country, String master_site) {
    return database.countPages(country, master_site);
  }

  /**
   * Treats the argument as an epoch-millisecond time. The elapsed milliseconds are divided by
   * 3,600,000 and then by 24, truncated to whole days, and subtracted from the configured offline
   * day limit. Example: 2.5 days elapsed gives 2, so a limit of 7 returns 5. The result goes
   * negative once the limit is passed.
   */
  public int remainingDays(long seconds) {
    long date_diff = System.currentTimeMillis();
    int days = (int)((date_diff - seconds) / (60*60*1000.0) / 24.0);
    days = PreferenceStore.getInstance().getOfflineNoDays(context) - days;
    return days;
  }

  /**
   * Any exception, including missing site details, is swallowed and reported as zero.
   */
  public int getPageCount() {
    int count = 0;
    try {
       SiteDetails local_user = AppState.getSiteDetails();
       List saved_sites = database.getPages(local_user.getCountry());
       if(saved_sites != null)
       {
           count = saved_sites.size ();
       }
    } catch(Exception exp) {

    }
    return count;
  }

  public List getPages(String country) {
    return database.getPages(country);
  }

	/**
	 * Clears stored pages for the current country before any lookup. For each group it then asks
	 * SiteManager for the group's sites and reads each site's records for that group. A count that
	 * fails is logged and left at 0. Only sites with at least one record produce a QueryParams, so
	 * the returned array can be empty but is never null.
	 */
	public QueryParams[] collectStats(ChangeRequestGroup[] summary) {
		List<QueryParams> full_summary = new ArrayList<QueryParams>();
		List<QueryParams> batches = new ArrayList<QueryParams>();

    database.clearPages(AppState.getSiteDetails().getCountry());
		for (int i = 0; i < summary.length; i++) {
			//- loop over nearby sites and collect pending records
      ChangeRequestGroup summary_entry = summary[i];

    	RouteTrack[] main_sites = SiteManager.getInstance().getSites(context, summary_entry.getTitle());
    	for (RouteTrack main_site : main_sites) {
      		List records = database.getPageRecords(AppState.getSiteDetails().getCountry(), main_site.getTitle(), summary_entry.getTitle());
        int pages = 0;

        try {
          pages = database.countPages(AppState.getSiteDetails().getCountry(), main_site.getTitle());
        } catch (Exception exp) {
          exp.printStackTrace();
        }

			  if (records != null && records.size() > 0)
      		full_summary.add(new QueryParams(summary_entry.getTitle(), main_site.getTitle(), main_site.getSubtitle(), records, pages));
	  	}
	  }
	  QueryParams[] results = new QueryParams[full_summary.size()];
	  results = full_summary.toArray(results);
	  return results;
	}

	/**
	 * Sets both global flags to the same value, then notifies the listener if one is set.
	 */
	public void setSyncing(boolean startSyncing) {
		AppState.isLocationEnabled = startSyncing;
    AppState.isSyncing = startSyncing;
    if (listener != null) listener.onSyncChanged(startSyncing);
	}

  /**
   * Every element must be an ItemSnapshot or the cast throws. Saving stops at the first failed
   * record and returns false; records saved before it stay stored and the listener is skipped. An
   * empty list returns true and still reports the count.
   */
  public boolean saveAll(ArrayList items, String key, long timestamp) {
    boolean success = true;

    for (int i = 0; i < items.size(); i++) {
      PageRecord page = new PageRecord(((ItemSnapshot)items.get(i)).unitPrice, timestamp);
      page.key = key;
      page.currency = ((ItemSnapshot)items.get(i)).currency;
      page.description = ((ItemSnapshot)items.get(i)).description;
      // Records get a null siteId when no current site is selected.
      page.siteId = AppState.currentSite != null ? AppState.currentSite.getSiteId() : null;

      success = savePage(AppState.getSiteDetails().getCountry(), page);
      if (!success) return success;
    }

    if (listener != null) {
      int count = this.getPageCount();
      listener.onCountChanged(count);
    }
    return success;
  }

  /**
   * Returns false without touching storage when no database helper exists.
   */
  public boolean savePage(String country, PageRecord page) {
    boolean success = false;

    if (database != null) {
      List pages = database.findPages(country, page.key, page.currency);
      // RecordTimeComparator sorts newest first, so the last element is the oldest. With ten or
      // more matches, that oldest record's currency and key are passed for deletion before the
      // insert.
      if (pages.size() >= 10) {
        //- delete old pages over the limit
        //- take current size and remove the last one because current page will be inserted
        Collections.sort(pages, new RecordTimeComparator());
        PageRecord old_page = (PageRecord)pages.get(pages.size() - 1);
        database.deleteRecord(country, old_page.currency, old_page.key);
      }

      // A non-negative insert code counts as success.
      long success_code = database.insertPage(country, page);
      if (success_code >= 0) success = true;
    }
    return success;
  }

  /**
   * Replaces any earlier listener; passing null stops notifications.
   */
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

}
