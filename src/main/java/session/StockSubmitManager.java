/*
 * Process-wide singleton that owns one MutableSiteSnapshot for the current site. login, load, the
 * three-argument submit and loadSubmissions all build a new snapshot for the site code and fetch
 * it, while the two-argument submit, confirmSubmit and reloadSession save the existing one. Every
 * getter returns that same snapshot, and clearSession drops both it and the singleton.
 */
package session;

import android.content.Context;

import app.pelrario.MutableSiteSnapshot;

import errors.ServiceException;

import java.io.IOException;

import org.json.JSONException;

public class StockSubmitManager {
    private static StockSubmitManager instance = null;
    MutableSiteSnapshot session;

    private StockSubmitManager() {

    }

    public static StockSubmitManager getInstance() {
        if (instance == null) {
            instance = new StockSubmitManager();
        }
        return instance;
    }

    /**
     * The snapshot is stored before fetch runs, so if fetch throws, session still holds the new,
     * partly loaded snapshot.
     */
    public void login(Context context,String siteCode,boolean isLocal) throws IOException, JSONException, ServiceException {
        session=null;
        session = new MutableSiteSnapshot(context,isLocal);
        session.siteId = siteCode;
        session.fetch();
    }

    public MutableSiteSnapshot getSession() {
        return session;
    }

    // The screens and loaders call the same steps under these names.
    public void load(Context context, String siteCode, boolean isLocal) throws IOException, JSONException, ServiceException {
        login(context, siteCode, isLocal);
    }

    public void submit(Context context, String siteCode, boolean isLocal) throws IOException, JSONException, ServiceException {
        login(context, siteCode, isLocal);
    }

    public void loadSubmissions(Context context, String siteCode, boolean isLocal) throws IOException, JSONException, ServiceException {
        login(context, siteCode, isLocal);
    }

    public MutableSiteSnapshot getData() {
        return session;
    }

    public MutableSiteSnapshot getReadingData() {
        return session;
    }

    public MutableSiteSnapshot getDeliveryData() {
        return session;
    }

    public MutableSiteSnapshot getStockSession() {
        return session;
    }

    public void submit(Context context, boolean isLocal) throws IOException, JSONException, ServiceException {
        reloadSession(context, isLocal);
    }

    public void confirmSubmit(Context context, boolean isLocal) throws IOException, JSONException, ServiceException {
        reloadSession(context, isLocal);
    }

    /**
     * Needs an earlier login or load, since session is dereferenced directly; isLocal is applied
     * to the snapshot before save runs.
     */
    public void reloadSession(Context context,boolean isLocal) throws IOException, JSONException, ServiceException {

        session.setUseLocal(isLocal);
        session.save();
    }


    public void clearSession() {
        session = null;
        instance = null;
    }

    public void clear() {
        clearSession();
    }

    public void reset() {
        clearSession();
    }

}
