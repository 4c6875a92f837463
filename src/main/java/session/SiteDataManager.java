/*
 * Process-wide singleton holding site event state: the chosen submission, a LoaderResult config
 * and a list of SiteInfo results. loadSiteData rebuilds results from TankEventDao, grouping
 * stockouts, tank closures and exceptional sales per tank id recorded since a given date.
 * getInstance creates the instance lazily, and clearInstance drops it so the next getInstance
 * returns a new, empty one.
 */
package session;

import android.content.Context;

import app.data.TankEventDao;
import app.event.EventEntry;
import app.model3.SiteInfo;
import app.sync.LoaderResult;

import java.util.ArrayList;

public class SiteDataManager {
    private static SiteDataManager instance = null;

    //    LoaderResult
    private LoaderResult config;

    //    entry
    EventEntry selectedSubmission;

    ArrayList sitesList = new ArrayList();

    ArrayList productList = new ArrayList();

    //    results
    ArrayList results = new ArrayList();

    private SiteDataManager() {
    }

    public static SiteDataManager getInstance() {
        if (instance == null) {
            instance = new SiteDataManager();
        }
        return instance;
    }

    public EventEntry getSelectedSubmission() {
        return selectedSubmission;
    }

    public LoaderResult getConfig() {
        return config;
    }

    /**
     * Assigns a new list to results instead of clearing it, so a list handed out earlier by
     * getResults keeps its old contents. Each tank id costs three DAO queries.
     */
    public void loadSiteData(Context context, String fromDate) {
        results = new ArrayList();
        TankEventDao tankEventDao = new TankEventDao(context);

        ArrayList tankList = tankEventDao.getTankIds(fromDate);

        for (int i = 0; i < tankList.size(); i++) {

            ArrayList stockoutEntries = tankEventDao.getStockoutEvents(fromDate, (String) tankList.get(i));


            ArrayList tankClosureEntries = tankEventDao.getTankClosures(fromDate, (String) tankList.get(i));


            ArrayList exceptionalSalesEntries = tankEventDao.getExceptionalSales(fromDate, (String) tankList.get(i));

            // The first non-empty list among stockouts, closures and exceptional sales, in that
            // order, supplies name, token, code and culture; a tank with no stockouts but two
            // closures takes them from the first closure.
            SiteInfo siteInfo = null;
            if (stockoutEntries != null && stockoutEntries.size() > 0) {
                siteInfo = new SiteInfo();
                siteInfo.setName(((EventEntry) stockoutEntries.get(0)).getName());
                siteInfo.setToken(((EventEntry) stockoutEntries.get(0)).getToken());
                siteInfo.setCode(((EventEntry) stockoutEntries.get(0)).getCode());
                siteInfo.setCulture(((EventEntry) stockoutEntries.get(0)).getCulture());
                // Stockout events go to setSites, closures to setTanks and exceptional sales to
                // setProducts.
                siteInfo.setSites(stockoutEntries);
            }
            if (tankClosureEntries != null && tankClosureEntries.size() > 0) {
                if(siteInfo==null){
                    siteInfo = new SiteInfo();
                    siteInfo.setName(((EventEntry) tankClosureEntries.get(0)).getName());
                    siteInfo.setToken(((EventEntry) tankClosureEntries.get(0)).getToken());
                    siteInfo.setCode(((EventEntry) tankClosureEntries.get(0)).getCode());
                    siteInfo.setCulture(((EventEntry) tankClosureEntries.get(0)).getCulture());
                }
                siteInfo.setTanks(tankClosureEntries);
            }
            if (exceptionalSalesEntries != null && exceptionalSalesEntries.size() > 0) {
                if(siteInfo==null){
                    siteInfo = new SiteInfo();
                    siteInfo.setName(((EventEntry) exceptionalSalesEntries.get(0)).getName());
                    siteInfo.setToken(((EventEntry) exceptionalSalesEntries.get(0)).getToken());
                    siteInfo.setCode(((EventEntry) exceptionalSalesEntries.get(0)).getCode());
                    siteInfo.setCulture(((EventEntry) exceptionalSalesEntries.get(0)).getCulture());
                }
                siteInfo.setProducts(exceptionalSalesEntries);
            }
            // A tank whose three lists are all null or empty adds nothing, so results can hold
            // fewer entries than there are tank ids.
            if (siteInfo != null) {
                results.add(siteInfo);
            }
        }
    }


    public ArrayList getResults() {
        return results;
    }

    /**
     * Only the static reference is dropped; callers still holding this object see its fields
     * unchanged.
     */
    public void clearInstance() {
        instance = null;
    }

    public void setSelectedSubmission(EventEntry selectedSubmission) {
        this.selectedSubmission = selectedSubmission;
    }

    public void setConfig(LoaderResult config) {
        this.config = config;
    }

    /**
     * Kept as given until the next loadSiteData assigns a fresh list.
     */
    public void setResults(ArrayList results) {
        this.results = results;
    }
}
