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

/**
 * Serves the snapshot from the local TankEventDao unless useLocal is cleared, in which case it
 * forwards to the fallback.
 */
public class LocalSiteDataSource implements SiteDataSource {
    private MutableSiteSnapshot data;
    private Context context;
    private SiteDataSource fallback;
    private  boolean  useLocal;


    public LocalSiteDataSource(Context context, MutableSiteSnapshot data) {
        this.context = context;
        this.data = data;
        // Local is the default until setUseLocal(false) is called.
        useLocal=true;
    }

    private OfferRetrievable loadFromDatabase() {
        TankEventDao tankEventDao = new TankEventDao(context);

        MutableSiteSnapshot snapshot = new MutableSiteSnapshot();

        ArrayList<String> tankids = tankEventDao.getTankIds(data.siteId);

        for (int i = 0; i < tankids.size(); i++) {

            ArrayList delivarylist = tankEventDao.getDeliveries(data.siteId, tankids.get(i));

            EventEntry stockdata = tankEventDao.getLatestStock(data.siteId, tankids.get(i));
            SiteInfo siteInfo;
            if (delivarylist != null && delivarylist.size() > 0) {
                siteInfo = new SiteInfo();
                // The stock fields are copied only when a latest stock entry exists.
                if (stockdata != null) {
                    siteInfo.setName(stockdata.getName());
                    siteInfo.setToken(stockdata.getToken());
                    siteInfo.setCode(stockdata.getCode());
                    siteInfo.setCulture(stockdata.getCulture());
                }
                siteInfo.setPumps(delivarylist);
                snapshot.deliveries.addAll(delivarylist);
            } else {
                siteInfo = new SiteInfo();
                if (stockdata != null) {
                    siteInfo.setName(stockdata.getName());
                    siteInfo.setCulture(stockdata.getCulture());
                    siteInfo.setToken(stockdata.getToken());
                    siteInfo.setCode(stockdata.getCode());
                }
                siteInfo.setPumps(new ArrayList<>());
                // When delivarylist is null this throws NullPointerException; when empty it adds
                // nothing.
                snapshot.deliveries.addAll(delivarylist);
            }


            if (stockdata != null) {
                siteInfo.setSettings(stockdata);
                snapshot.stockItems.add(stockdata);
            }
            snapshot.categories.add(siteInfo);
        }

        return snapshot;
    }

    private void saveToDatabase(OfferRetrievable snapshot) {
        // Saves this source's own data.stockItems; the snapshot argument is not read.
        ArrayList<EventEntry> items = data.stockItems;
        TankEventDao tankEventDao = new TankEventDao(context);
        // Every stored event is removed first, so the table ends up holding exactly this list.
        tankEventDao.deleteAll();
        for (int i = 0; i < items.size(); i++) {
            // getType must be non-null, otherwise equals throws partway through, after deleteAll.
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
