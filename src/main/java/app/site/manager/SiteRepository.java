package app.site.manager;

import android.content.Context;

import app.changerequest.ChangeRequestGroup;
import app.data.ExceptionalHoursStore;
import app.data.SiteDao;
import app.model.ValueEntry;
import app.record.SiteRecord;
import app.stock.model.TankRecord;

import java.util.List;

/**
 * Process-wide singleton that creates SiteDao and ExceptionalHoursStore on first use with the
 * context passed in.
 */
public class SiteRepository {
    private static SiteRepository instance = null;
    private SiteDao siteDatabase;
    private ExceptionalHoursStore exceptionalHoursStore;

    private SiteRepository() {
    }

    public static SiteRepository getInstance() {
        if (instance == null) {
            instance = new SiteRepository();
        }
        return instance;
    }

    /**
     * Maps a stored record to a model, and maps null to null.
     */
    private ChangeRequestGroup toModel(SiteRecord record) {
        ChangeRequestGroup model = null;
        if (record != null) {
            model = new ChangeRequestGroup();
            model.setSiteId(record.getSiteId());
            model.setSiteName(record.getSiteName());
            model.setSiteAddress(record.getSiteAddress());
            model.setUserToken(record.getUserToken());
            model.setPageSize(record.getPageSize());
            model.setRegion2(record.getRegion2());
            model.setLoading(record.getLoading());
            model.setActive(record.getActive());
            // The filter is rebuilt from the stored key and value; the value is also set on its
            // own.
            model.setFilter(new ValueEntry(record.getFilterKey(), record.getFilterValue()));
            model.setFilterValue(record.getFilterValue());
            model.setKeyword(record.getKeyword());
            model.setRequestItems(record.getRequestItems());
            model.setTotalCount(record.getTotalCount());
            model.setResponseList(record.getResponseList());
            model.setItems(record.getItems());
            model.setLastQuery(record.getLastQuery());
            model.setUserToken(record.getUserToken());
            model.setToDate(record.getToDate());
            model.setSearchText(record.getSearchText());
        }
        return model;
    }

    /**
     * Maps a model to a record, and maps null to null; only the filter position is stored from the
     * filter.
     */
    private SiteRecord toRecord(ChangeRequestGroup model) {
        SiteRecord record = null;
        if (model != null) {
            record = new SiteRecord();
            record.setSiteId(model.getSiteId());
            record.setSiteName(model.getSiteName());
            record.setSiteAddress(model.getSiteAddress());
            record.setPageSize(model.getPageSize());
            record.setSiteType(model.getSiteType());
            record.setSiteSubType(model.getSiteSubType());
            record.setSiteStatus(model.getSiteStatus());
            if (model.getFilter() != null) {
                record.setFilterPosition(model.getFilter().position);
            }
            record.setUserToken(model.getUserToken());
            record.setSiteCode(model.getSiteCode());
            record.setSiteLabel(model.getSiteLabel());
            record.setSiteLocation(model.getSiteLocation());
            record.setSiteNote(model.getSiteNote());
            record.setSiteCity(model.getSiteCity());
            record.setSiteRegion(model.getSiteRegion());
            record.setActive(model.getActive());
            record.setSiteCountry(model.getSiteCountry());
        }
        return record;
    }

    /**
     * Despite its name, this removes the site from SiteManager and the exceptional-hours store by
     * siteName, then deletes the database row and returns that result.
     */
    public boolean storeSite(Context context, String siteId, String siteName) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        if (exceptionalHoursStore == null) {
            exceptionalHoursStore = new ExceptionalHoursStore(context);
        }
        SiteManager.getInstance().removeSite(context, siteName);
        exceptionalHoursStore.deleteByKey(siteName);
        return siteDatabase.deleteSite(siteId, siteName);
    }

    /**
     * This calls deleteByUser and answers whether any rows were affected.
     */
    public boolean hasRecords(Context context, String siteName) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return siteDatabase.deleteByUser(siteName) > 0;
    }

    public ChangeRequestGroup getSite(Context context, String siteId, String userToken) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return toModel(siteDatabase.getSite(siteId, userToken));
    }

    /**
     * Returns null, not an empty array, when the DAO returns null.
     */
    public ChangeRequestGroup[] getSites(Context context, String siteName) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        List records = siteDatabase.getSites(siteName);
        ChangeRequestGroup[] groups = null;
        if (records != null) {
            groups = new ChangeRequestGroup[records.size()];
            for (int i = 0; i < records.size(); i++) {
                groups[i] = toModel((SiteRecord) records.get(i));
            }
        }
        return groups;
    }

    public List getSiteRecords(Context context, String siteName) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return siteDatabase.getSites(siteName);
    }

    /**
     * Existing entries under the model's user token are replaced by tankRecords; a null model
     * leaves the store untouched.
     */
    public void saveTradingHours(Context context, String siteId, ChangeRequestGroup model) {
        if (exceptionalHoursStore == null) {
            exceptionalHoursStore = new ExceptionalHoursStore(context);
        }
        if (model != null) {
            exceptionalHoursStore.deleteByKey(model.getUserToken());
            for (int i = 0; i < model.tankRecords.size(); i++) {
                exceptionalHoursStore.insert((TankRecord) model.tankRecords.get(i));
            }
        }
    }

    /**
     * Each model is saved under siteName; a null array writes nothing, and a null element reaches
     * save as a null record.
     */
    public void saveSites(Context context, String siteName, ChangeRequestGroup[] models) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        if (exceptionalHoursStore == null) {
            exceptionalHoursStore = new ExceptionalHoursStore(context);
        }
        if (models != null) {
            for (int i = 0; i < models.length; i++) {
                SiteRecord record = toRecord(models[i]);
                siteDatabase.save(record, siteName);
            }
        }
    }

    /**
     * This only queries isVerified and deletes nothing.
     */
    public boolean deleteSite(Context context, String siteId, String isSynced) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return siteDatabase.isVerified(siteId, isSynced);
    }

    public void setSiteFlag(Context context, String isImported, String siteId, boolean value) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        siteDatabase.setVerified(context, isImported, siteId, value);
    }

    public void updateSiteFlag(Context context, String isImported, String siteId, boolean value) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        siteDatabase.setTradingHours(context, isImported, siteId, value);
    }
}
