/*
 * Converts stored SiteRecord rows to ChangeRequestGroup models and back, and forwards site
 * operations to a SiteDao and an ExceptionalHoursStore. The shared instance creates each store
 * lazily from the Context of the first method that needs it and keeps it afterwards. toModel and
 * toRecord mirror each other field by field, so changing one mapping needs the same change in the
 * other.
 */
package app.site.manager;

import android.content.Context;

import app.changerequest.ChangeRequestGroup;
import app.data.ExceptionalHoursStore;
import app.data.SiteDao;
import app.model.ValueEntry;
import app.model.SiteRecord;
import app.stock.model.TankRecord;

import java.util.List;

public class SiteRepository {
    /**
     * Created without synchronization on first use, and it holds the stores for the life of the
     * process.
     */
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
     * A null record gives a null model, so callers must handle null from getSite.
     */
    private ChangeRequestGroup toModel(SiteRecord record) {
        ChangeRequestGroup model = null;
        if (record != null) {
            model = new ChangeRequestGroup();
            // The stored columns map onto the site fields as the site list parser fills them:
            // title = shipto, category = name, label = brand, summary = city, details = country,
            // code = street, color = zip code, region = unit of price, extra = currency,
            // rank = status; locked = master data verified, hidden = trading hours verified.
            model.setTitle(record.getShipto());
            model.setCategory(record.getName());
            model.setLabel(record.getBrand());
            model.setSummary(record.getCity());
            model.setDetails(record.getCountry());
            model.setCode(record.getStreet());
            model.setColor(record.getZipcode());
            model.setRegion(record.getUnitOfPrice());
            model.setExtra(record.getCurrency());
            model.setRank(record.getStatus());
            model.setSubtitle(record.getSiteId());
            // The filter is rebuilt from the stored permission bits and the shipto.
            model.setFilter(new ValueEntry(record.getPermission(), record.getShipto()));
            // locked carries the verified flag and hidden carries the trading-hours flag, matching
            // setSiteFlag and updateSiteFlag.
            model.setLocked(record.isVerified());
            model.setHidden(record.isTradingHours());
            model.setModifiedAt(record.getMasterDataChangedDate());
        }
        return model;
    }

    /**
     * Reverses toModel, and a null model gives a null record.
     */
    private SiteRecord toRecord(ChangeRequestGroup model) {
        SiteRecord record = null;
        if (model != null) {
            record = new SiteRecord();
            record.setShipto(model.getTitle());
            record.setName(model.getCategory());
            record.setBrand(model.getLabel());
            record.setCity(model.getSummary());
            record.setCountry(model.getDetails());
            record.setStreet(model.getCode());
            record.setZipcode(model.getColor());
            record.setUnitOfPrice(model.getRegion());
            record.setCurrency(model.getExtra());
            record.setStatus(model.getRank());
            record.setSiteId(model.getSubtitle());
            // Without a filter the permission is left at the new record's default rather than
            // copied.
            if (model.getFilter() != null) {
                record.setPermission(model.getFilter().position);
            }
            record.setVerified(model.isLocked());
            record.setTradingHours(model.isHidden());
            record.setMasterDataChangedDate(model.getModifiedAt());
        }
        return record;
    }

    /**
     * Despite its name this removes the site: it first clears it from SiteManager, then deletes
     * exceptional hours keyed by the site name, and finally deletes the row. The result is the
     * DAO's delete result.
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
     * Calls deleteByUser, so the rows for that name are removed. The method returns true when at
     * least one row was affected.
     */
    public boolean hasRecords(Context context, String siteName) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return siteDatabase.deleteByUser(siteName) > 0;
    }

    /**
     * The DAO looks the row up by site id and user token. A missing row comes back as a null
     * model.
     */
    public ChangeRequestGroup getSite(Context context, String siteId, String userToken) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return toModel(siteDatabase.getSite(siteId, userToken));
    }

    /**
     * Returns null rather than an empty array when the DAO returns no list, and the models keep
     * the DAO's order.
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

    /**
     * Returns the stored rows without converting them to models.
     */
    public List getSiteRecords(Context context, String siteName) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return siteDatabase.getSites(siteName);
    }

    /**
     * Replaces all exceptional-hours rows keyed by the model's title with its tags, each cast to
     * TankRecord. A null model leaves the store untouched.
     */
    public void saveTradingHours(Context context, String siteId, ChangeRequestGroup model) {
        if (exceptionalHoursStore == null) {
            exceptionalHoursStore = new ExceptionalHoursStore(context);
        }
        if (model != null) {
            exceptionalHoursStore.deleteByKey(model.getTitle());
            for (int i = 0; i < model.tags.size(); i++) {
                exceptionalHoursStore.insert((TankRecord) model.tags.get(i));
            }
        }
    }

    /**
     * Each model is converted and saved under siteName. A null array saves nothing, and a null
     * element reaches save as a null record.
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
     * Despite its name this only queries the DAO's verified state for the site and deletes
     * nothing.
     */
    public boolean deleteSite(Context context, String siteId, String isSynced) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        return siteDatabase.isVerified(siteId, isSynced);
    }

    /**
     * Sets the verified flag, which toModel exposes as locked.
     */
    public void setSiteFlag(Context context, String isImported, String siteId, boolean value) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        siteDatabase.setVerified(context, isImported, siteId, value);
    }

    /**
     * Sets the trading-hours flag, which toModel exposes as hidden.
     */
    public void updateSiteFlag(Context context, String isImported, String siteId, boolean value) {
        if (siteDatabase == null) {
            siteDatabase = new SiteDao(context);
        }
        siteDatabase.setTradingHours(context, isImported, siteId, value);
    }
}
