/*
 * Loads the per-country shop-hours configuration once and answers flag queries from the parsed
 * CountryHoursList. On the first query, RemoteConfigFetcher.fetchAndSave is called with a fixed
 * remote path and local file name. The string it returns is passed as a path to
 * AssetReader.readAsset, and parseHours turns that JSON array into entries. The shared instance
 * keeps the first Context it is given and the parsed list, so later queries reuse both.
 */
package app.site.manager;

import android.content.Context;

import app.storage.AssetReader;
import app.config.RemoteConfigFetcher;
import errors.HttpStatusException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopHoursCache {
    /**
     * Created without synchronization on the first getInstance call; the Context passed on later
     * calls is ignored.
     */
    private static ShopHoursCache instance = null;
    private static String hoursPath = "/rsma/RSMAv4.2/ShowShopOpeningHoursInfo.json";
    private Context appContext;
    /**
     * Null until a query loads it. parseHours never returns null, so once loading finishes, even
     * with a parse error, no further fetch is made.
     */
    private CountryHoursList cachedHours;
    private static String hoursFileName = "ShowShopOpeningHoursInfo.json";

    private ShopHoursCache(Context context) {
        this.appContext = context;
    }

    private String readCachedFile() {
        return RemoteConfigFetcher.fetchAndSave(this.appContext, hoursPath, hoursFileName);
    }

    public static ShopHoursCache getInstance(Context context) {
        if (instance == null) {
            instance = new ShopHoursCache(context);
        }
        return instance;
    }

    private String readContent(String filePath) {
        return AssetReader.readAsset(appContext, filePath);
    }

    /**
     * Every element must carry all five keys with the right types. A single missing or mistyped
     * key throws JSONException and discards the whole array, not just that entry.
     */
    private CountryHoursList parseHours(String content) {
        try {
            JSONArray array = new JSONArray(content);
            List countries = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                CountryHoursInfo country = new CountryHoursInfo();
                JSONObject item = array.getJSONObject(i);
                country.setCountryName(item.getString("countryName"));
                country.setCountryCode(item.getString("countryCode"));
                country.setShowShopOpeningHours(item.getBoolean("showShopOpeningHours"));
                country.setOfferBankEnabled(item.getBoolean("isOfferBankEnabled"));
                country.setMultipleTradingHoursEnabled(item.getBoolean("isMultipleTradingHoursEnabled"));
                countries.add(country);
            }
            return new CountryHoursList(countries);
        } catch (JSONException e) {
            // A list built on null answers false for every code.
            return new CountryHoursList(null);
        }
    }

    /**
     * Unlike the two queries below, this one has no catch, so any exception from fetching or
     * reading reaches the caller and leaves the cache unset.
     */
    public boolean showsShopOpeningHours(String countryCode) {
        if (this.cachedHours == null) {
            String content = readContent(readCachedFile());
            this.cachedHours = parseHours(content);
        }
        return this.cachedHours.showsShopOpeningHours(countryCode);
    }

    public boolean isOfferBankEnabled(String countryCode) {
        try {
            if (this.cachedHours == null) {
                String content = readContent(readCachedFile());
                this.cachedHours = parseHours(content);
            }
            return this.cachedHours.isOfferBankEnabled(countryCode);
        } catch (Exception e) {
            // the fetch and read helpers may throw these without declaring them
            if (e instanceof IOException || e instanceof HttpStatusException) {
                // cachedHours stays null here, so the next query tries the fetch again.
                return false;
            }
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block declares no checked exceptions, so only unchecked ones reach this line.
            throw e;
        }
    }

    public boolean hasMultipleTradingHours(String countryCode) {
        try {
            if (this.cachedHours == null) {
                String content = readContent(readCachedFile());
                this.cachedHours = parseHours(content);
            }
            return this.cachedHours.hasMultipleTradingHours(countryCode);
        } catch (Exception e) {
            // the fetch and read helpers may throw these without declaring them
            if (e instanceof IOException || e instanceof HttpStatusException) {
                return false;
            }
            throw e;
        }
    }
}
