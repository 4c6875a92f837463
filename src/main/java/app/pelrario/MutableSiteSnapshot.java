/*
 * Holds one site's stock readings, deliveries and per-tank categories, plus a selected list that
 * edit screens change and save sends. Built with a context, it owns a LocalSiteDataSource whose
 * fallback is a RemoteSiteDataSource, and both are wired to this same object. fetch and save push
 * this object's useLocal flag into the source first, so the flag chooses database or network on
 * every call. The no-argument constructor gives a bare holder with no source, which
 * LocalSiteDataSource uses for the snapshots it loads.
 */
package app.pelrario;

import android.content.Context;

import errors.ServiceException;
import app.event.EventEntry;
import app.model3.SiteInfo;
import app.site.source.OfferRetrievable;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class MutableSiteSnapshot implements OfferRetrievable {
    private LocalSiteDataSource source;
    private boolean useLocal;
    /**
     * The selected list; getTanks, getDeliveries, getSites and every setter below read or replace
     * this one field.
     */
    private ArrayList sites;
    private Context context;

    public MutableSiteSnapshot() {
    }

    public ArrayList getSites(){
        return sites;
    }


    public MutableSiteSnapshot(Context context, boolean local) {
        this.context = context;
        this.useLocal = local;

        source = new LocalSiteDataSource(context, this);
        // The remote fallback gets this same snapshot, so its load writes straight into this
        // object.
        source.setFallback(new RemoteSiteDataSource(this.context, this));
    }

    public String siteId;

    public ArrayList deliveries = new ArrayList();
    public ArrayList<EventEntry> stockItems = new ArrayList<EventEntry>();
    public ArrayList<SiteInfo> categories=new ArrayList<>();


    // Loads a snapshot from the active source and appends its contents to this one.
    public void fetch() throws IOException, JSONException, ServiceException {

        source.setUseLocal(useLocal);
        MutableSiteSnapshot loaded = (MutableSiteSnapshot) source.load(context);
        // The remote source returns this very snapshot after replacing its stockItems, so
        // appending would add the list to itself. The database path returns a new snapshot whose
        // lists are appended here, so repeated local fetches keep adding entries.
        if (loaded == this) {
            return;
        }

        if (loaded.stockItems != null) {
            stockItems.addAll(loaded.stockItems);
        }
        if (loaded.deliveries != null) {
            deliveries.addAll (loaded.deliveries);

        }
        if (loaded.categories != null) {
            categories.addAll(loaded.categories);

        }


    }

    public void save() throws IOException, JSONException, ServiceException {
        source.setUseLocal(useLocal);
        source.save(this, context);
    }

    public void setUseLocal(boolean useLocal) {
        this.useLocal = useLocal;
    }

    public void setSites(ArrayList sites) {
        this.sites = sites;
    }

    /**
     * Puts the readings and deliveries with these ids, in that order, in the list the edit screens
     * work on and save sends. Null clears it.
     */
    public void setSelectedIds(ArrayList<String> ids) {
        sites = null;
        if (ids == null) return;
        sites = new ArrayList();
        // Readings come before deliveries, each kept in its own list's order: ids [d1, r1] still
        // gives r1 then d1.
        for (EventEntry reading : stockItems) {
            if (ids.contains(reading.getId())) sites.add(reading);
        }
        for (Object delivery : deliveries) {
            // Each delivery is cast to EventEntry, so a delivery of any other type throws
            // ClassCastException.
            if (ids.contains(((EventEntry) delivery).getId())) sites.add(delivery);
        }
    }

    // The edit screens read and replace the selected list under these names.
    public ArrayList getTanks() {
        return sites;
    }

    public ArrayList getDeliveries() {
        return sites;
    }

    public void setUpdatedTanks(ArrayList sites) {
        this.sites = sites;
    }

    public void setDeliveries(ArrayList sites) {
        this.sites = sites;
    }

    public void submitReadings(ArrayList sites) {
        this.sites = sites;
    }
}
