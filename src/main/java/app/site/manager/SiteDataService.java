/*
 * Wraps the site-attribute and trading-hours web calls. Most public methods build a JSON request,
 * either through RequestBuilder or by hand, and post it with the shared HeaderList client. The
 * reply is then checked with TradingHoursClient.throwIfHasError before its fields are read or it
 * goes to a ResponseParser method. Read calls choose between a cloud URL (when AppState.isPaused)
 * and the base API URL with the API key parameter, while write calls always use the base API URL.
 * Each call that builds a request reads the session token from AppState.getSiteDetails(), and the
 * write methods return two-element boolean arrays whose first element means different things per
 * method.
 */
package app.site.manager;

import android.content.Context;

import app.api2.ApiRequest;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config.RemoteConfigFetcher;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.StringUtils;
import app.core.TradingHoursPaths;
import app.data.ExceptionalHoursStore;
import errors.ApiException;
import errors.ServiceException;
import app.model2.Address;
import app.model2.Counter;
import app.model2.GeoPoint;
import app.model2.Stop;
import app.model2.SyncState;
import app.model2.Trip;
import app.model2.TripDraft;
import app.http.HeaderList;
import app.parser2.RequestBuilder;
import app.parser2.ResponseParser;
import app.trading.TradingHoursClient;
import tradinghours.TradingHoursRequest;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteDataService {
    /**
     * One client instance is shared by every post this service makes.
     */
    private HeaderList httpClient = new HeaderList();

    /**
     * Builds the request from the token, site id and the two flags. Its only caller here is
     * getSiteItems, which passes 2 and 0.
     */
    private String requestSiteAttributes(Context context, String siteId, int selectionFlag,
                                         int optionFlag) throws JSONException, ServiceException {
        JSONObject requestBody = RequestBuilder.BuildRequest(AppState.getSiteDetails().getToken(),
                siteId, selectionFlag, optionFlag);
        String endpoint;
        // Paused mode posts to the cloud host for the current environment plus a fixed path.
        // Otherwise the call goes to the GetShellSiteAttributes action with the key parameter
        // appended.
        if (AppState.isPaused) {
            endpoint = AppConfig.protocol + PreferenceStore.getInstance()
                    .getCloudUrl(MyApplication.getInstance().getEnvironment())
                    + ApiEndpoints.shellAttributesSmdPath;
        } else {
            endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                    + "/GetShellSiteAttributes?"
                    + PreferenceStore.getInstance().getApiKeyParam();
        }
        return httpClient.post(endpoint, requestBody.toString(), "application/json", context);
    }

    /**
     * Sends each entry on its own TradingHoursRequest, one after another, with entries cast to
     * SyncState. Request types 0 and 1 both pass mode 4 and type 2 passes mode 1. Any other type
     * sends nothing.
     */
    public void sendEntries(Context context, ArrayList entries, String siteId, int requestType)
            throws IOException, JSONException, ServiceException {
        String token = AppState.getSiteDetails().getToken();
        switch (requestType) {
            case 0:
                for (int i = 0; i < entries.size(); i++) {
                    TradingHoursRequest request = new TradingHoursRequest(context, token, siteId,
                            (SyncState) entries.get(i), 4);
                    request.execute(context);
                }
                break;
            case 1:
                for (int i = 0; i < entries.size(); i++) {
                    TradingHoursRequest request = new TradingHoursRequest(context, token, siteId,
                            (SyncState) entries.get(i), 4);
                    request.execute(context);
                }
                break;
            case 2:
                for (int i = 0; i < entries.size(); i++) {
                    TradingHoursRequest request = new TradingHoursRequest(context, token, siteId,
                            (SyncState) entries.get(i), 1);
                    request.execute(context);
                }
                break;
        }
    }

    /**
     * Reads the site summary and wraps any Throwable with sneakyThrow, so checked exceptions
     * escape even though none are declared.
     */
    public ChangeRequestGroup getSiteInfo(Context context, String siteId) {
        try {
            String token = AppState.getSiteDetails().getToken();
            JSONObject requestBody = RequestBuilder.SelectionRequest(siteId, token, 3);
            String response;
            if (AppState.isPaused) {
                String localUrl = AppConfig.protocol + PreferenceStore.getInstance()
                        .getCloudUrl(MyApplication.getInstance().getEnvironment())
                        + ApiEndpoints.shellAttributesSmdPath;
                // In paused mode the built request body is not sent; the cloud URL is only read as
                // text.
                response = RemoteConfigFetcher.fetchText(localUrl);
            } else {
                String apiUrl = PreferenceStore.getInstance().getBaseApiUrl()
                        + "/GetShellSiteAttributes?"
                        + PreferenceStore.getInstance().getApiKeyParam();
                response = httpClient.post(apiUrl, requestBody.toString(), "application/json", context);
            }
            JSONObject json = new JSONObject(response);
            // An error reply throws here before parsing, so parseSiteInfo only sees replies that
            // passed the check.
            TradingHoursClient.throwIfHasError(json);
            return ResponseParser.parseSiteInfo(context, json);
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw keyword only tells the compiler this
            // path ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Delegates to requestSiteAttributes with selection 2 and option 0, then turns the checked
     * reply into the change-request list.
     */
    public ArrayList getSiteItems(Context context, String siteId)
            throws JSONException, ApiException {
        String response = requestSiteAttributes(context, siteId, 2, 0);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        return ResponseParser.parseChangeRequests(context, json);
    }

    /**
     * Fetches the list through a TradingHoursRequest built without an entry or mode, and wraps it
     * in a Counter stamped with a fixed version constant.
     */
    public Counter buildDefaultRecord(Context context, ChangeRequestGroup group, String siteId) {
        String token = AppState.getSiteDetails().getToken();
        ApiRequest client = new TradingHoursRequest(context, token, siteId);
        Counter record = new Counter();
        record.setItems(client.fetchList(context));
        record.setVersion(978307200000L);
        return record;
    }

    public ArrayList getFacilities(Context context, String siteId, boolean loadDetails)
            throws JSONException, ApiException {
        // The three category names select which attributes the service returns.
        String[] filters = new String[]{"Facility", "Facility Type Value", "Commercial"};
        // loadDetails chooses request type 3 over type 1, the same switch used by getCoordinates
        // and getFuelProducts.
        int type = loadDetails ? 3 : 1;
        String token = AppState.getSiteDetails().getToken();
        JSONObject requestBody = RequestBuilder.CategoryRequest(token, siteId, filters, type);
        String endpoint;
        if (AppState.isPaused) {
            endpoint = AppConfig.protocol + PreferenceStore.getInstance()
                    .getCloudUrl(MyApplication.getInstance().getEnvironment())
                    + ApiEndpoints.shellAttributesSmdPath;
        } else {
            endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                    + "/GetShellSiteAttributes?"
                    + PreferenceStore.getInstance().getApiKeyParam();
        }
        String response = httpClient.post(endpoint, requestBody.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        return ResponseParser.parseProductGroups(json);
    }

    /**
     * Same request flow as getFacilities, but filtered to the single Coordinate category and
     * parsed into a GeoPoint.
     */
    public GeoPoint getCoordinates(Context context, String siteId, boolean loadDetails)
            throws JSONException, ApiException {
        String[] filters = new String[]{"Coordinate"};
        int type = loadDetails ? 3 : 1;
        String token = AppState.getSiteDetails().getToken();
        JSONObject requestBody = RequestBuilder.CategoryRequest(token, siteId, filters, type);
        String endpoint;
        if (AppState.isPaused) {
            endpoint = AppConfig.protocol + PreferenceStore.getInstance()
                    .getCloudUrl(MyApplication.getInstance().getEnvironment())
                    + ApiEndpoints.shellAttributesSmdPath;
        } else {
            endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                    + "/GetShellSiteAttributes?"
                    + PreferenceStore.getInstance().getApiKeyParam();
        }
        String response = httpClient.post(endpoint, requestBody.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        return ResponseParser.parseCoordinates(json);
    }

    /**
     * Same request flow, filtered to Fuel Product and parsed into a list of fuel products.
     */
    public ArrayList getFuelProducts(Context context, String siteId, boolean loadDetails)
            throws JSONException, ApiException {
        String[] filters = new String[]{"Fuel Product"};
        int type = loadDetails ? 3 : 1;
        String token = AppState.getSiteDetails().getToken();
        JSONObject requestBody = RequestBuilder.CategoryRequest(token, siteId, filters, type);
        String endpoint;
        if (AppState.isPaused) {
            endpoint = AppConfig.protocol + PreferenceStore.getInstance()
                    .getCloudUrl(MyApplication.getInstance().getEnvironment())
                    + ApiEndpoints.shellAttributesSmdPath;
        } else {
            endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                    + "/GetShellSiteAttributes?"
                    + PreferenceStore.getInstance().getApiKeyParam();
        }
        String response = httpClient.post(endpoint, requestBody.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        return ResponseParser.parseFuelProducts(json);
    }

    /**
     * Uses a new TradingHoursClient for each call, so no client state carries between schedule
     * loads.
     */
    public Trip loadHoursSchedule(Context context, ChangeRequestGroup group, String siteId)
            throws IOException, JSONException, ApiException {
        TradingHoursClient tradingHoursClient = new TradingHoursClient();
        return tradingHoursClient.fetchTradingHours(context, group, siteId);
    }

    public ArrayList loadStoredEntries(Context context, String siteId) {
        ArrayList records = new ArrayList();
        ExceptionalHoursStore store = new ExceptionalHoursStore(context);
        // The cast requires the store to hand back an ArrayList; any other List type throws
        // ClassCastException.
        records = (ArrayList) store.getEntries(siteId);
        return records;
    }

    /**
     * Same as loadHoursSchedule but calls the client's site-level fetch.
     */
    public Trip loadRemoteSchedule(Context context, ChangeRequestGroup group, String siteId)
            throws IOException, JSONException, ApiException {
        TradingHoursClient tradingHoursClient = new TradingHoursClient();
        return tradingHoursClient.fetchSiteTradingHours(context, group, siteId);
    }

    /**
     * Builds the body by hand. A RequestParam object holds SiteId, the user's id and name, and one
     * ExceptionalTradingHours item per SyncState entry, while Token sits at the top level. The
     * body is posted to SetShellExceptionalTradingHours without the API key parameter.
     */
    public boolean[] setExceptionalTradingHours(Context context, ArrayList entryList, String siteId)
            throws JSONException, ApiException {
        JSONObject root = new JSONObject();
        JSONObject contentObj = new JSONObject();
        contentObj.put("SiteId", siteId);
        contentObj.put("UserId", AppState.getSiteDetails().getUserId());
        contentObj.put("UserName", AppState.getSiteDetails().getUsername());
        JSONArray hourArray = new JSONArray();
        for (int i = 0; i < entryList.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("Description", ((SyncState) entryList.get(i)).getTag());
            item.put("IsOpening", ((SyncState) entryList.get(i)).isEnabled());
            // Both ends of each period are formatted by StringUtils.formatDateTime with its first
            // argument true.
            item.put("FromDateTime", StringUtils.formatDateTime(true,
                    ((SyncState) entryList.get(i)).getStartTime()));
            item.put("ToDateTime", StringUtils.formatDateTime(true,
                    ((SyncState) entryList.get(i)).getEndTime()));
            // entryId comes from the entry's label and DeleteItem from its dirty flag, so a dirty
            // entry is sent as a deletion request.
            item.put("entryId", ((SyncState) entryList.get(i)).getLabel());
            item.put("DeleteItem", ((SyncState) entryList.get(i)).isDirty());
            hourArray.put(item);
        }
        contentObj.put("ExceptionalTradingHours", hourArray);
        root.put("RequestParam", contentObj);
        String token = AppState.getSiteDetails().getToken();
        root.put("Token", token);
        String endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                + "/SetShellExceptionalTradingHours";
        String response = httpClient.post(endpoint, root.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        // Despite its name, success holds the reply's HasError value. HasError true gives {false,
        // true} and false gives {true, true}, so the first element is true only when HasError is
        // false and the second is always true.
        boolean success = json.getBoolean("HasError");
        if (success) {
            return new boolean[]{false, true};
        }
        return new boolean[]{true, true};
    }

    /**
     * Sends only the days whose opening ranges changed. Steps are paired by index, and the
     * original must have at least as many steps as the updated one or get(i) throws. The returned
     * array holds the negated HasError first and the changed flag second.
     */
    public boolean[] saveWeeklyHours(Context context, Trip originalTrip, Trip updatedTrip,
                                     String siteId) throws JSONException, ApiException {
        JSONObject root = new JSONObject();
        JSONObject contentObj = new JSONObject();
        JSONArray daysArray = new JSONArray();
        contentObj.put("SiteId", siteId);
        // UserId and UserName are sent empty here, unlike setExceptionalTradingHours, which fills
        // them from the site details.
        contentObj.put("UserId", "");
        contentObj.put("UserName", "");
        String timestamp = StringUtils.getCurrentDateTime(false);
        contentObj.put("LastChangedDate", timestamp);
        boolean changed = false;
        // Each step is a Stop whose addresses are that day's opening ranges, with street, city,
        // region and postal code carrying from-hours, from-minutes, to-hours and to-minutes.
        List originalSteps = originalTrip.getSteps();
        List updatedSteps = updatedTrip.getSteps();
        int size = updatedSteps.size();
        for (int i = 0; i < size; i++) {
            Stop originalStop = (Stop) originalSteps.get(i);
            Stop updatedStop = (Stop) updatedSteps.get(i);
            ArrayList originalItems = originalStop.getAddresses();
            ArrayList updatedItems = updatedStop.getAddresses();
            JSONObject dayObj = new JSONObject();
            JSONArray hoursArray = new JSONArray();
            int originalCount = originalItems.size();
            int updatedCount = updatedItems.size();
            boolean modified;
            // A different range count marks the day changed before any field is compared. For
            // example, an original day with 2 ranges and an updated day with 1 range is sent with
            // its single range, and no comparison runs.
            if (originalCount != updatedCount) {
                modified = true;
            } else {
                modified = false;
            }
            for (int j = 0; j < updatedCount; j++) {
                Address updatedItem = (Address) updatedItems.get(j);
                // Comparison stops once a difference is found, but every updated range is still
                // serialized. The original's getters are the equals receivers, so a null field
                // there throws.
                if (!modified && originalCount == updatedCount) {
                    Address originalItem = (Address) originalItems.get(j);
                    if (!originalItem.getStreet().equals(updatedItem.getStreet())
                            || !originalItem.getCity().equals(updatedItem.getCity())
                            || !originalItem.getRegion().equals(updatedItem.getRegion())
                            || !originalItem.getPostalCode().equals(updatedItem.getPostalCode())) {
                        modified = true;
                    }
                }
                JSONObject entryObj = new JSONObject();
                entryObj.put("Opening_From_Hours", updatedItem.getStreet());
                entryObj.put("Opening_From_Minutes", updatedItem.getCity());
                entryObj.put("Opening_To_Hours", updatedItem.getRegion());
                entryObj.put("Opening_To_Minutes", updatedItem.getPostalCode());
                hoursArray.put(entryObj);
            }
            if (modified) {
                changed = true;
            }
            // the request body is only filled once a day has changed
            if (modified) {
                // DayName is the stop's id turned into a string.
                dayObj.put("DayName", "" + updatedStop.getId());
                dayObj.put("OpeningHours", hoursArray);
                daysArray.put(dayObj);
                // Days and RequestParam are attached only when a day has changed. Later changed
                // days re-put the same objects, so the keys keep pointing at the growing array.
                contentObj.put("Days", daysArray);
                root.put("RequestParam", contentObj);
                String token = AppState.getSiteDetails().getToken();
                root.put("Token", token);
            }
        }
        // With no changed day, root was never filled and the post body is an empty JSON object.
        String endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                + TradingHoursPaths.setShellSiteTradingHoursPath
                + "?" + PreferenceStore.getInstance().getApiKeyParam();
        String response = httpClient.post(endpoint, root.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        // operationFailed is HasError, so {true, changed} means the reply reported no error.
        boolean operationFailed = json.getBoolean("HasError");
        if (operationFailed) {
            return new boolean[]{false, changed};
        }
        return new boolean[]{true, changed};
    }

    /**
     * Sends the previous and the new coordinates through LocationRequest to
     * SetShellSiteAttributes.
     */
    public boolean[] updateSiteAttributes(Context context, String siteId, double lat, double lng,
                                          double prevLat, double prevLng, String userId)
            throws JSONException, ApiException {
        JSONObject root = RequestBuilder.LocationRequest(AppState.getSiteDetails().getToken(), prevLat,
                prevLng, lat, lng, siteId);
        String endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                + "/SetShellSiteAttributes?"
                + PreferenceStore.getInstance().getApiKeyParam();
        String response = httpClient.post(endpoint, root.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        boolean success = json.getBoolean("HasError");
        // Here the first element is the raw HasError value, the opposite of the set-hours methods,
        // where it is negated.
        return new boolean[]{success, true};
    }

    public boolean[] setSiteAttributeList(Context context, ArrayList items, String siteId,
                                          String userId) throws JSONException, ApiException {
        JSONObject root = RequestBuilder.FacilityRequest(items, AppState.getSiteDetails().getToken(), siteId);
        // getJSONObject and getJSONArray throw JSONException when a key is missing, so this check
        // stops the call before posting unless the built request has RequestParam.Attributes.
        if (root.getJSONObject("RequestParam") != null
                && root.getJSONObject("RequestParam").getJSONArray("Attributes") != null) {
            root.getJSONObject("RequestParam").getJSONArray("Attributes").length();
        }
        String endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                + "/SetShellSiteAttributes?"
                + PreferenceStore.getInstance().getApiKeyParam();
        String response = httpClient.post(endpoint, root.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        boolean success = json.getBoolean("HasError");
        return new boolean[]{success, true};
    }

    /**
     * Product and fuel item lists go into one ProductRequest and one post.
     */
    public boolean[] setSiteAttributeValues(Context context, ArrayList items, ArrayList fuelItems,
                                            String siteId, String userId)
            throws JSONException, ApiException {
        JSONObject root = RequestBuilder.ProductRequest(items, fuelItems, AppState.getSiteDetails().getToken(), siteId);
        String endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                + "/SetShellSiteAttributes?"
                + PreferenceStore.getInstance().getApiKeyParam();
        String response = httpClient.post(endpoint, root.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        boolean success = json.getBoolean("HasError");
        // As in updateSiteAttributes, the first element is HasError itself and the second is
        // always true.
        return new boolean[]{success, true};
    }

    /**
     * Same change detection and body as saveWeeklyHours, run over TripDraft steps, but posted to
     * the shop trading-hours path instead of the site path.
     */
    public boolean[] saveWeeklyHoursOverride(Context context, TripDraft originalTrip,
                                             TripDraft updatedTrip, String siteId)
            throws JSONException, ApiException {
        JSONObject root = new JSONObject();
        JSONObject contentObj = new JSONObject();
        JSONArray daysArray = new JSONArray();
        contentObj.put("SiteId", siteId);
        contentObj.put("UserId", "");
        contentObj.put("UserName", "");
        String timestamp = StringUtils.getCurrentDateTime(false);
        contentObj.put("LastChangedDate", timestamp);
        boolean changed = false;
        List originalSteps = originalTrip.getSteps();
        List updatedSteps = updatedTrip.getSteps();
        int size = updatedSteps.size();
        for (int i = 0; i < size; i++) {
            Stop originalStop = (Stop) originalSteps.get(i);
            Stop updatedStop = (Stop) updatedSteps.get(i);
            ArrayList originalItems = originalStop.getAddresses();
            ArrayList updatedItems = updatedStop.getAddresses();
            JSONObject dayObj = new JSONObject();
            JSONArray hoursArray = new JSONArray();
            int originalCount = originalItems.size();
            int updatedCount = updatedItems.size();
            boolean modified;
            // A range-count difference marks the day changed without comparing fields, as in
            // saveWeeklyHours.
            if (originalCount != updatedCount) {
                modified = true;
            } else {
                modified = false;
            }
            for (int j = 0; j < updatedCount; j++) {
                Address updatedItem = (Address) updatedItems.get(j);
                // Once a day is marked changed, the remaining ranges are serialized without
                // comparison. The original's field getters must not return null.
                if (!modified && originalCount == updatedCount) {
                    Address originalItem = (Address) originalItems.get(j);
                    if (!originalItem.getStreet().equals(updatedItem.getStreet())
                            || !originalItem.getCity().equals(updatedItem.getCity())
                            || !originalItem.getRegion().equals(updatedItem.getRegion())
                            || !originalItem.getPostalCode().equals(updatedItem.getPostalCode())) {
                        modified = true;
                    }
                }
                JSONObject entryObj = new JSONObject();
                entryObj.put("Opening_From_Hours", updatedItem.getStreet());
                entryObj.put("Opening_From_Minutes", updatedItem.getCity());
                entryObj.put("Opening_To_Hours", updatedItem.getRegion());
                entryObj.put("Opening_To_Minutes", updatedItem.getPostalCode());
                hoursArray.put(entryObj);
            }
            if (modified) {
                changed = true;
            }
            // the request body is only filled once a day has changed
            if (modified) {
                dayObj.put("DayName", "" + updatedStop.getId());
                dayObj.put("OpeningHours", hoursArray);
                daysArray.put(dayObj);
                contentObj.put("Days", daysArray);
                root.put("RequestParam", contentObj);
                String token = AppState.getSiteDetails().getToken();
                root.put("Token", token);
            }
        }
        String endpoint = PreferenceStore.getInstance().getBaseApiUrl()
                + TradingHoursPaths.setShellShopTradingHoursPath
                + "?" + PreferenceStore.getInstance().getApiKeyParam();
        String response = httpClient.post(endpoint, root.toString(), "application/json", context);
        JSONObject json = new JSONObject(response);
        TradingHoursClient.throwIfHasError(json);
        // Returns {true, changed} when the reply's HasError is false.
        boolean operationFailed = json.getBoolean("HasError");
        if (operationFailed) {
            return new boolean[]{false, changed};
        }
        return new boolean[]{true, changed};
    }

    // rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the same Throwable object is thrown. Because T is inferred
        // as RuntimeException at the call site, the compiler accepts checked throwables passing
        // through.
        throw (T) thrown;
    }
}
