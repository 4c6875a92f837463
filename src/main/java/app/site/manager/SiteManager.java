/*
 * Keeps competitor sites and their products in local stores and exchanges site attributes with the
 * web API. A lazily created singleton holds three stores, each built on first use from whichever
 * Context the calling method receives and reused after that. Reads turn CompetitorSite rows into
 * RouteTrack objects and CompetitorProduct rows into TrackRecord segments; writes convert the
 * other way. The update methods post a RequestBuilder JSON request to SetShellSiteAttributes and
 * pass the parsed reply to TradingHoursClient.throwIfHasError before reading HasError from it.
 */
package app.site.manager;

import android.content.Context;

import app.changerequest.ChangeRequestGroup;
import app.competitor.CompetitorProduct;
import app.competitor.CompetitorSite;
import app.records.PageRecord;
import app.config.PreferenceStore;
import app.config.RemoteConfigFetcher;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.Logger2;
import app.core.StringUtils;
import app.data.CompetitorProductDao;
import app.data.CompetitorSiteDao;
import app.data.DatabaseHelper;
import app.data.ExceptionalHoursStore;
import errors.ApiException;
import app.http.HeaderList;
import app.model.ValueEntry;
import app.parser2.RequestBuilder;
import app.parser2.ResponseParser;
import app.permissions.PermissionManager;
import app.site.SiteData;
import app.stock.model.TankRecord;
import app.track.RouteTrack;
import app.track.TrackRecord;
import app.trading.TradingHoursClient;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteManager {
   private static SiteManager instance;
   /**
    * Set by fetchSiteAttributes on every call to the URL it is about to use.
    */
   private String requestUrl;
   /**
    * The three stores stay null until a method that needs one creates it with that method's
    * Context.
    */
   private CompetitorSiteDao siteStore;
   private CompetitorProductDao attrStore;
   private ExceptionalHoursStore favoriteStore;

   private SiteManager() {
   }

   /**
    * Creates the single instance on the first call and returns that same instance afterwards.
    */
   public static SiteManager getInstance() {
      if (instance == null) {
         instance = new SiteManager();
      }

      return instance;
   }

   /**
    * Copies a track record into a product row for the given shipto; a null record gives null.
    */
   private CompetitorProduct toStoredItem(TrackRecord record, String shipto) {
      CompetitorProduct product;
      if (record != null) {
         product = new CompetitorProduct();
         // The competitor_product columns: name = title, isMandatory = enabled, maxPrice / minPrice
         // = end / start value, productPrice = score, unitOfMeasurement = description,
         // pastDataLimit = timestamp, sortOrder = rank. The children (cached price pages) have no
         // column; they stay with the page cache.
         product.setFkShipto(shipto);
         product.setPastDataLimit(record.getTimestamp());
         product.setName(record.getTitle());
         product.setMandatory(record.isEnabled());
         product.setMaxPrice(record.getEndValue());
         product.setMinPrice(record.getStartValue());
         product.setUnitOfMeasurement(record.getDescription());
         product.setProductPrice(record.getScore());

         try {
            // The note holds the sort order as text. "3" gives 3 and returns at once, while null
            // or "abc" throws inside the try, so sort order is set to 0 and the product is
            // returned after the if.
            product.setSortOrder(Integer.valueOf(record.getNote()));
            return product;
         } catch (Exception e) {
            product.setSortOrder(0);
         }
      } else {
         product = null;
      }

      return product;
   }

   private CompetitorSite toStoredSite(RouteTrack route) {
      // A null route yields this empty site rather than null, so callers always receive an object
      // to store.
      CompetitorSite site = new CompetitorSite();
      if (route != null) {
         // The stored columns as CompetitorSite maps them from the track; the products are
         // stored apart (competitor_product).
         site = CompetitorSite.fromTrack(route);
      }

      return site;
   }

   /**
    * Reverses toStoredItem: the sort order goes back into the note as text, so 3 becomes "3" and a
    * round trip keeps it.
    */
   private TrackRecord toModelItem(CompetitorProduct product) {
      TrackRecord record;
      if (product != null) {
         record = new TrackRecord();
         record.note = "" + product.getSortOrder();
         record.setTimestamp(product.getPastDataLimit());
         record.setTitle(product.getName());
         record.setDescription(product.getUnitOfMeasurement());
         record.setScore(product.getProductPrice());
         record.setEnabled(product.isMandatory());
         record.setEndValue(product.getMaxPrice());
         record.setStartValue(product.getMinPrice());
      } else {
         record = null;
      }

      return record;
   }

   /**
    * Saves the site row first. Then, only when the route carries tags, it makes the stored
    * favorites for the route's shipto match those tags.
    */
   public void saveSiteDetails(Context context, RouteTrack route) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }
      CompetitorSite site = this.toStoredSite(route);
      this.siteStore.save(site);

      if (this.attrStore == null) {
         attrStore = new CompetitorProductDao(context);
      }
      boolean found;
      if (this.favoriteStore == null) {
         this.favoriteStore = new ExceptionalHoursStore(context);
      }

      if (route != null && route.tags != null) {
         List favorites = this.favoriteStore.getFavorites(route.getShipto());

         // stored records that the site no longer lists are removed
         for(TankRecord item : (Iterable<TankRecord>) favorites) {
            found = false;

            // Matching uses productName alone; a stored item is kept if any tag has the same name.
            for(int i = 0; i < route.tags.size(); ++i) {
               if (item.productName.equals(((TankRecord)route.tags.get(i)).productName)) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               // removeProduct also deletes the current user's cached page for this shipto, so
               // dropping any product clears that page.
               this.removeProduct(context, route.getShipto(), item.productName);
            }
         }

         // Every tag is added after the removals, whether or not it was already stored.
         for(int record = 0; record < route.tags.size(); ++record) {
            this.favoriteStore.addTankRecord((TankRecord)route.tags.get(record));
         }

      }

   }

   /**
    * A null site gives null; otherwise CompetitorSite.toTrack builds the route.
    */
   public RouteTrack toModelSite(CompetitorSite site) {
      RouteTrack route;
      if (site != null) {
         route = site.toTrack();
      } else {
         route = null;
      }

      return route;
   }

   /**
    * Deletes only the site row; the products and cached pages for the shipto are not touched here.
    */
   public void removeSite(Context context, String shipto) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }
      this.siteStore.deleteByShipto(shipto);
   }

   /**
    * Removes the product from the product store and the site's cached page of the current AppState
    * user from the database.
    */
   public void removeProduct(Context context, String shipto, String favs) {
      if (this.favoriteStore == null) {
         this.favoriteStore = new ExceptionalHoursStore(context);
      }
      this.favoriteStore.removeFavorite(shipto, favs);
      DatabaseHelper db = new DatabaseHelper(context);
      // AppState.getSiteDetails() is dereferenced here, so a current user must be set before this
      // call.
      db.deletePage(AppState.getSiteDetails().getUsername(), shipto);
   }

   /**
    * flag acts as the shipto for the product and page deletions and, together with group, as the
    * key for deleting the site row.
    */
   public void clearSiteData(Context context, String flag, String group) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }
      this.siteStore.deleteBySiteName(flag, group);
      if (this.attrStore == null) {
         this.attrStore = new CompetitorProductDao(context);
      }
      this.attrStore.deleteByShipto(flag);

      DatabaseHelper db = new DatabaseHelper(context);
      db.deletePage(AppState.getSiteDetails().getUsername(), flag);
   }

   /**
    * Looks up the site by (siteDetails, siteId) and loads its products using siteDetails as the
    * shipto. The result is null when no site matches. A null product list leaves the route without
    * segments.
    */
   public RouteTrack getSiteDetails(Context context, String siteId, String siteDetails) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }

      if (this.attrStore == null) {
         this.attrStore = new CompetitorProductDao(context);
      }

      CompetitorSite site = this.siteStore.findBySiteName(siteDetails, siteId);
      RouteTrack route;
      if (site != null) {
         route = this.toModelSite(site);
         List products = this.attrStore.findByShipto(siteDetails);
         if (products != null) {
            TrackRecord[] records = new TrackRecord[products.size()];

            for(int i = 0; i < products.size(); ++i) {
               records[i] = this.toModelItem((CompetitorProduct)products.get(i));
            }
            // The records keep the order in which findByShipto returned the products.
            route.setSegments(records, true);
         }
      } else {
         route = null;
      }

      return route;
   }

   /**
    * Returns null when the store returns null; otherwise one RouteTrack per row, in the same
    * order. Products are not loaded here.
    */
   public RouteTrack[] getSites(Context context, String groupId) {
      List sites = this.loadSiteList(context, groupId);
      RouteTrack[] routes;
      if (sites != null) {
         routes = new RouteTrack[sites.size()];

         for(int i = 0; i < sites.size(); ++i) {
            routes[i] = this.toModelSite((CompetitorSite)sites.get(i));
         }
      } else {
         routes = null;
      }

      return routes;
   }

   public String getSiteName(Context context, String shipto) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }

      return this.siteStore.getSiteName(shipto);
   }

   /**
    * Fetches one site's attributes and parses the reply into SiteData. The request JSON carries
    * the current user's token.
    */
   public SiteData fetchSiteAttributes(Context context, String siteId, String shipto) throws IOException, JSONException, ApiException {
      JSONObject request = RequestBuilder.CompetRequest(siteId, shipto, AppState.getSiteDetails().getToken());
      String response;
      // While AppState.isPaused, the URL is built from the cloud address for the app's environment
      // and read with fetchText, so the built request is not sent. Otherwise the request is posted
      // to GetShellSiteAttributes with the API key parameter.
      if (AppState.isPaused) {
         this.requestUrl = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.shellAttributesCsmdPath;
         response = RemoteConfigFetcher.fetchText(this.requestUrl);
      } else {
         this.requestUrl = PreferenceStore.getInstance().getBaseApiUrl() + "/GetShellSiteAttributes?" + PreferenceStore.getInstance().getApiKeyParam();
         HeaderList headers = new HeaderList();
         // For any non-null JSONObject, the instanceof check selects New Relic's instrumented
         // toString.
         response = headers.post(this.requestUrl, !(request instanceof JSONObject) ? request.toString() : JSONObjectInstrumentation.toString(request), "application/json", context);
      }

      JSONObject json = new JSONObject(response);
      // Errors reported in the reply are raised before any parsing into SiteData.
      TradingHoursClient.throwIfHasError(json);
      return ResponseParser.parseSiteData(context, json);
   }

   /**
    * The group id is passed to findByShipto, so sites are listed under that group key.
    */
   public List loadSiteList(Context context, String groupId) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }
      return this.siteStore.findByShipto(groupId);
   }

   /**
    * Returns null if the store returns null; otherwise one RouteTrack per row, in the same order,
    * without products.
    */
   public ArrayList getSitesByIds(Context context, ArrayList ids) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }
      List sites = this.siteStore.findByShiptoIds(ids);
      ArrayList result;
      if (sites != null) {
         ArrayList routes = new ArrayList();

         for(int i = 0; i < sites.size(); ++i) {
            routes.add(this.toModelSite((CompetitorSite)sites.get(i)));
         }

         result = routes;
      } else {
         result = null;
      }

      return result;
   }

   public RouteTrack[] getSiteWithAttributes(Context context, String groupId) {
      // The product store is also rebuilt when it exists but its context is null.
      if (this.attrStore == null || this.attrStore.context == null) {
         this.attrStore = new CompetitorProductDao(context);
      }

      List sites = this.loadSiteList(context, groupId);
      RouteTrack[] routes;
      if (sites != null) {
         routes = new RouteTrack[sites.size()];

         for(int i = 0; i < sites.size(); ++i) {
            routes[i] = this.toModelSite((CompetitorSite)sites.get(i));
            // Products are keyed by each site's own shipto, not by groupId.
            List products = this.attrStore.findByShipto(((CompetitorSite)sites.get(i)).getShipto());
            if (products != null) {
               TrackRecord[] records = new TrackRecord[products.size()];

               for(int j = 0; j < products.size(); ++j) {
                  records[j] = this.toModelItem((CompetitorProduct)products.get(j));
               }

               routes[i].setSegments(records, true);
            }
         }
      } else {
         routes = null;
      }

      return routes;
   }

   /**
    * Gathers the sites of every group of the current user whose rights allow it into one flat
    * list.
    */
   public ArrayList getAllSites(Context context) {
      ChangeRequestGroup[] groups = SiteRepository.getInstance().getSites(context, AppState.getSiteDetails().getUsername());
      ArrayList result = new ArrayList();

      for(int i = 0; i < groups.length; ++i) {
         ValueEntry entry = PermissionManager.getInstance(context).getSiteRights(groups[i].getSiteId());
         // Only groups whose rights pass isAllowedFor with mask 262144 contribute any sites.
         if (PermissionManager.getInstance(context).isAllowedFor(262144, entry)) {
            RouteTrack[] routes = this.getSites(context, groups[i].getSiteId());

            for(int j = 0; j < routes.length; ++j) {
               // Each route takes its group's name and summary before the shipto filter is
               // applied.
               routes[j].setGroupTitle(groups[i].getSiteName());
               routes[j].summary2 = groups[i].getSummary();
               // Routes with an empty shipto are dropped, so the result can be shorter than the
               // number of rows read.
               if (!StringUtils.isEmpty(routes[j].getShipto())) {
                  result.add(routes[j]);
               }
            }
         }
      }

      return result;
   }

   /**
    * Posts new coordinates for the route and returns {HasError from the reply, true}. getBoolean
    * throws JSONException when HasError is missing or is not a boolean.
    */
   public boolean[] updateSiteLocation(Context context, RouteTrack route, double latitude, double longitude) throws JSONException, ApiException {
      String url = PreferenceStore.getInstance().getBaseApiUrl() + "/SetShellSiteAttributes?" + PreferenceStore.getInstance().getApiKeyParam();
      JSONObject request = RequestBuilder.LatLongRequest(route, latitude, longitude);
      boolean isJsonObject = request instanceof JSONObject;
      // The request and the raw response are logged under CMD_REQ and CMD_RES.
      Logger2.debug("CMD_REQ", !isJsonObject ? request.toString() : JSONObjectInstrumentation.toString(request));
      HeaderList headers = new HeaderList();
      String response = headers.post(url, !isJsonObject ? request.toString() : JSONObjectInstrumentation.toString(request), "application/json", context);
      Logger2.debug("CMD_RES", response);
      JSONObject json = new JSONObject(response);
      TradingHoursClient.throwIfHasError(json);
      return new boolean[]{json.getBoolean("HasError"), true};
   }

   /**
    * Follows the same post-and-check flow as updateSiteLocation, with a request describing the
    * change from current to updated, and does not log.
    */
   public boolean[] updateSiteAttributes(Context context, RouteTrack current, RouteTrack updated) throws JSONException, ApiException {
      String url = PreferenceStore.getInstance().getBaseApiUrl() + "/SetShellSiteAttributes?" + PreferenceStore.getInstance().getApiKeyParam();
      JSONObject request = RequestBuilder.CommercialChangeRequest(current, updated);
      HeaderList headers = new HeaderList();
      String response = headers.post(url, !(request instanceof JSONObject) ? request.toString() : JSONObjectInstrumentation.toString(request), "application/json", context);
      JSONObject json = new JSONObject(response);
      TradingHoursClient.throwIfHasError(json);
      return new boolean[]{json.getBoolean("HasError"), true};
   }

   /**
    * Works like updateSiteAttributes but builds the request with SiteChangeRequest and logs the
    * request and response.
    */
   public boolean[] updateSiteInfo(Context context, RouteTrack current, RouteTrack updated) throws JSONException, ApiException {
      String apiUrl = PreferenceStore.getInstance().getBaseApiUrl() + "/SetShellSiteAttributes?" + PreferenceStore.getInstance().getApiKeyParam();
      JSONObject payload = RequestBuilder.SiteChangeRequest(current, updated);
      boolean isJsonObject = payload instanceof JSONObject;
      Logger2.debug("CMD_REQ", !isJsonObject ? payload.toString() : JSONObjectInstrumentation.toString(payload));
      HeaderList headerList = new HeaderList();
      String responseText = headerList.post(apiUrl, !isJsonObject ? payload.toString() : JSONObjectInstrumentation.toString(payload), "application/json", context);
      Logger2.debug("CMD_RES", responseText);
      JSONObject responseJson = new JSONObject(responseText);
      TradingHoursClient.throwIfHasError(responseJson);
      return new boolean[]{responseJson.getBoolean("HasError"), true};
   }

   /**
    * Posts the whole route through FullSiteRequest, which also receives the Context, and returns
    * {HasError, true} like the other update methods.
    */
   public boolean[] updateSite(Context context, RouteTrack route) throws JSONException, ApiException {
      String apiUrl = PreferenceStore.getInstance().getBaseApiUrl() + "/SetShellSiteAttributes?" + PreferenceStore.getInstance().getApiKeyParam();
      JSONObject requestJson = RequestBuilder.FullSiteRequest(context, route);
      HeaderList headers = new HeaderList();
      String response = headers.post(apiUrl, !(requestJson instanceof JSONObject) ? requestJson.toString() : JSONObjectInstrumentation.toString(requestJson), "application/json", context);
      JSONObject json = new JSONObject(response);
      TradingHoursClient.throwIfHasError(json);
      return new boolean[]{json.getBoolean("HasError"), true};
   }

   /**
    * Stores the converted site through updateVerified rather than save; a null route is first
    * turned into an empty site.
    */
   public void saveSiteLocally(Context context, RouteTrack routeTrack) {
      if (this.siteStore == null) {
         this.siteStore = new CompetitorSiteDao(context);
      }
      CompetitorSite siteDetails = this.toStoredSite(routeTrack);
      this.siteStore.updateVerified(siteDetails);
   }

}
