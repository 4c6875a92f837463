/*
 * Serves a site's tank events either from the local database or, when switched off local, through
 * a fallback source. On the local path each load builds a fresh MutableSiteSnapshot: one SiteInfo
 * per tank id, with that tank's deliveries as pumps and its latest stock entry as settings. Each
 * save wipes the stored events and writes the shared snapshot's stockItems back. The useLocal flag
 * decides every load and save, and MutableSiteSnapshot sets it before each call.
 */
package app.pelrario;

import android.content.Context;

import app.data.TankEventDao;
import errors.ServiceException;
import app.event.EventEntry;
import app.model3.SiteInfo;
import app.site.source.OfferRetrievable;
import app.site.source.SiteDataSource;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class LocalSiteDataSource implements SiteDataSource {
    /**
     * Snapshot this source serves: its siteId picks the rows to load, and its stockItems are what
     * saveToDatabase writes.
     */
    private MutableSiteSnapshot data;
    private Context context;
    /**
     * Used only while useLocal is false; MutableSiteSnapshot's two-argument constructor sets a
     * RemoteSiteDataSource here.
     */
    private SiteDataSource fallback;
    private  boolean  useLocal;


    public LocalSiteDataSource(Context context, MutableSiteSnapshot data) {
        this.context = context;
        this.data = data;
        // Starts on the local path, so load and save use the database until setUseLocal(false).
        useLocal=true;
    }

    /**
     * Returns a new snapshot rather than filling data, so callers merge it themselves. A site with
     * no tank ids yields a snapshot whose lists are all empty.
     */
    private OfferRetrievable loadFromDatabase() {
        TankEventDao tankEventDao = new TankEventDao(context);

        MutableSiteSnapshot snapshot = new MutableSiteSnapshot();

        ArrayList<String> tankids = tankEventDao.getTankIds(data.siteId);

        for (int i = 0; i < tankids.size(); i++) {

            ArrayList deliveries = tankEventDao.getDeliveries(data.siteId, tankids.get(i));

            EventEntry latestStock = tankEventDao.getLatestStock(data.siteId, tankids.get(i));
            SiteInfo siteInfo;
            // A tank with deliveries gets them as its pumps and adds them to the snapshot's
            // deliveries; otherwise it gets an empty pump list.
            if (deliveries != null && deliveries.size() > 0) {
                siteInfo = new SiteInfo();
                // The stock fields are copied only when a latest stock entry exists.
                if (latestStock != null) {
                    siteInfo.setName(latestStock.getName());
                    siteInfo.setToken(latestStock.getToken());
                    siteInfo.setCode(latestStock.getCode());
                    siteInfo.setCulture(latestStock.getCulture());
                }
                siteInfo.setPumps(deliveries);
                snapshot.deliveries.addAll(deliveries);
            } else {
                siteInfo = new SiteInfo();
                if (latestStock != null) {
                    siteInfo.setName(latestStock.getName());
                    siteInfo.setCulture(latestStock.getCulture());
                    siteInfo.setToken(latestStock.getToken());
                    siteInfo.setCode(latestStock.getCode());
                }
                siteInfo.setPumps(new ArrayList<>());
                // When deliveries is null this throws NullPointerException; when empty it adds
                // nothing.
                snapshot.deliveries.addAll(deliveries);
            }


            // The latest stock entry, when present, also becomes the category's settings and goes
            // into stockItems, so stockItems holds at most one entry per tank.
            if (latestStock != null) {
                siteInfo.setSettings(latestStock);
                snapshot.stockItems.add(latestStock);
            }
            snapshot.categories.add(siteInfo);
        }

        return snapshot;
    }

    /**
     * The snapshot argument is not read; the entries come from the shared data.stockItems, and
     * each entry's type picks the write: STOCK uses saveEventByTank, DELIVERY uses saveEvent, and
     * any other type uses insertEvent.
     */
    private void saveToDatabase(OfferRetrievable snapshot) {
        ArrayList<EventEntry> items = data.stockItems;
        TankEventDao tankEventDao = new TankEventDao(context);
        // Clearing first leaves the table holding only the current items; an empty list leaves it
        // empty.
        tankEventDao.deleteAll();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType().equals("STOCK")) {
                tankEventDao.saveEventByTank(items.get(i));
            } else if (items.get(i).getType().equals("DELIVERY")) {
                tankEventDao.saveEvent(items.get(i));
            } else {
                tankEventDao.insertEvent(items.get(i));
            }
        }
    }

    @Override
    public void setFallback(SiteDataSource fallback) {
        this.fallback = fallback;
    }

    @Override
    public OfferRetrievable load(Context context) throws IOException, JSONException, ServiceException {
        // The fallback gets this source's stored context, not the argument.
        if(useLocal)
        return loadFromDatabase();
        else
           return fallback.load(this.context);
    }

    @Override
    public void save(OfferRetrievable snapshot, Context context) throws IOException, JSONException, ServiceException {

        if (useLocal) {
            saveToDatabase(snapshot);
        } else {
            fallback.save(snapshot, context);
        }
    }

    public void setUseLocal(boolean useLocal) {
        this.useLocal = useLocal;
    }

}
