/*
 * Builds GET-style query URLs against a Feedbacks endpoint and parses the JSON responses into
 * lists. Each constructor sets url, extraHeaders and method, and every constructor sets the object
 * as its own session and parser, so the base request uses getToken for a body and parseArray for
 * the response. requestType chooses both the URL shape and the parser branch. When
 * AppState.isPaused is true, the list and close constructors instead point url at a cloud path and
 * add no headers.
 */
package feedback;

import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.DateUtils;
import app.http.HttpHeader;
import app.feedback.model.FeedbackEntity;
import app.endpoint.HttpRequest;
import app.parser.FeedbackParser;
import app.config3.AppConfig;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import org.json.JSONException;

public class OfferApiRequest extends HttpRequest implements JsonResponseParser, JsonListParser {

  private String authHeader;
  /**
   * 0 lists open items with two fields, 1 lists closed items, 2 comes from the single-site
   * constructor and 4 fetches one item by id; any other value adds no status clause.
   */
  private int requestType;
  /**
   * Set only by the type-4 constructor and left null otherwise; getToken depends on it.
   */
  private FeedbackEntity filter;

  public OfferApiRequest(String idToken, ArrayList<String> selectedSiteIds, int requestType) {
    this.requestType = requestType;
    // In this branch only url is set here; headers and method are left as they are.
    if (AppState.isPaused) {
      if (requestType == 0) {
        url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(
                MyApplication.getInstance().getAppContext()) + ApiEndpoints.feedbackPath;
      } else {
        url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(
                MyApplication.getInstance().getAppContext()) + ApiEndpoints.allFeedbackPath;
      }
    } else {
      authHeader = "Bearer " + idToken;
      extraHeaders = new ArrayList<HttpHeader>();
      // ID-TOKEN and countryCode are sent only when a token is present and authState is non-null,
      // but Authorization is always added.
      if (AppState.hasIdToken && AppState.authState != null) {
        extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
        extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
      }
      extraHeaders.add(new HttpHeader("Authorization", authHeader));

      String url = PreferenceStore.getInstance().getBaseApiUrl() + "/Feedbacks?";
      if (requestType == 0) {
        // For type 0 the query starts with $select, so the filter needs a leading "&"; other types
        // start the filter right after "?".
        url += "$select=Retail_Site_ID,Status_Code";
      }

      if (selectedSiteIds != null && selectedSiteIds.size() > 0) {
        String siteidPart = "&$filter=(";
        if (requestType != 0) {
          siteidPart = "$filter=(";
        }

        if (selectedSiteIds.size() > 0) {
          siteidPart += "(";
        }

        // Example with ids A and B for type 0: "&$filter=((Retail_Site_ID eq 'A' or Retail_Site_ID
        // eq 'B')". Each id is inserted between quotes as given.
        for (int i = 0; i < selectedSiteIds.size(); i++) {
          siteidPart += "Retail_Site_ID eq '" + selectedSiteIds.get(i) + "'";

          if (i < selectedSiteIds.size() - 1) {
            siteidPart += " or ";
          }
        }

        if (selectedSiteIds.size() > 0) {
          siteidPart += ")";
        }

        url += siteidPart;
      }

      // The status clause goes straight after the site group: OPEN for type 0, CLOSED for type 1,
      // and nothing for other types.
      if (requestType == 0) {
        url += "and (Status_Code eq 'OPEN')";
      } else if (requestType == 1) {
        url += "and (Status_Code eq 'CLOSED')";
      }
      // 31536000000 ms is 365 days, so the window runs from 365 days before now up to now. The
      // trailing "Z" is removed from each formatted date.
      long year = 31536000000L;
      long date = System.currentTimeMillis();
      long lastYear = date - year;
      String startDate = DateUtils.formatIsoDate(lastYear).replace("Z", "");
      String endDate = DateUtils.formatIsoDate(date).replace("Z", "");
      // The final "))" closes the date group and the outer filter group opened before the site
      // ids.
      url += "and (Creation_DT ge datetime'" + startDate + "'  and Creation_DT le datetime'" + endDate + "'))";
      url += "&$format=json&" + PreferenceStore.getInstance().getApiKeyParam();
      // Only non-zero types are ordered, by both level codes and then creation date.
      if (requestType != 0) {
        url += "&$orderby=Feedback_Level_1_Code,Feedback_Level_2_Code,Creation_DT";
      }
      this.url = url;
      method = 3;
    }

    // Set on every path, including the paused one.
    session = this;
    parser = this;

  }

  /**
   * Type 4 fetches one feedback by id. filter must not be null, because filter.consumerFbId is read
   * directly. In this URL, spaces in the site clause are written as %20.
   */
  public OfferApiRequest(String idToken, FeedbackEntity filter) {
    this.requestType = 4;
    this.filter = filter;
    authHeader = "Bearer " + idToken;
    extraHeaders = new ArrayList<HttpHeader>();
    // Unlike the list constructors, no countryCode header is sent here, but a CSRF Fetch header is
    // added.
    if (AppState.hasIdToken && AppState.authState != null) {
      extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
    }
    extraHeaders.add(new HttpHeader("X-CSRF-Token", "Fetch"));
    extraHeaders.add(new HttpHeader("Authorization", authHeader));
    // Example: consumerFbId X1 and bankId S give base +
    // "/Feedbacks('X1')?$filter=(Retail_Site_ID%20eq%20'S')&" + api key; with an empty bankId,
    // "$filter=" is followed directly by "&".
    String url = PreferenceStore.getInstance().getBaseApiUrl() + "/Feedbacks('" + filter.consumerFbId + "')?$filter=";
    if (filter.bankId != null && !filter.bankId.equals("")) {
      String siteidPart = "(Retail_Site_ID%20eq%20'" + filter.bankId + "')";
      url += siteidPart;
    }

    url += "&" + PreferenceStore.getInstance().getApiKeyParam();
    this.url = url;
    method = 3;

    session = this;
    parser = this;
  }

  public OfferApiRequest(String idToken, String selectedSiteId) {
    // The type is 2 whether or not the app is paused.
    this.requestType = 2;
    if (AppState.isPaused) {
      url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(
              MyApplication.getInstance().getAppContext()) + ApiEndpoints.closeFeedbackPath;
    } else {
      authHeader = "Bearer " + idToken;
      extraHeaders = new ArrayList<HttpHeader>();
      if (AppState.hasIdToken && AppState.authState != null) {
        extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
        extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
      }
      // Only this constructor declares a JSON Content-Type header.
      extraHeaders.add(new HttpHeader("Content-Type", "application/json"));
      extraHeaders.add(new HttpHeader("Authorization", authHeader));
      String url = PreferenceStore.getInstance().getBaseApiUrl() + "/Feedbacks?$filter=(";

      // The site clause is added only for a non-null, non-empty id.
      if (selectedSiteId != null && !selectedSiteId.equals("")) {
        String siteidPart = "(Retail_Site_ID eq '" + selectedSiteId + "')";
        url += siteidPart;
      }
      long year = 31536000000L;
      long date = System.currentTimeMillis();
      long lastYear = date - year;
      String startDate = DateUtils.formatIsoDate(lastYear).replace("Z", "");
      String endDate = DateUtils.formatIsoDate(date).replace("Z", "");
      url += "and (Creation_DT ge datetime'" + startDate + "'  and Creation_DT le datetime'" + endDate + "'))";

      // Ordering uses the two level codes only, without the creation date used by the list
      // constructor.
      url += "&$format=json&" + PreferenceStore.getInstance().getApiKeyParam() + "&$orderby="
              + "Feedback_Level_1_Code,Feedback_Level_2_Code";

      this.url = url;
      method = 3;
    }
    session = this;
    parser = this;
  }

  @Override
  public String getToken() throws JSONException {
    // Builds the update JSON only when filter, status and remarks are all non-null, so the other
    // constructors always yield "".
    if (filter != null && filter.status != null && filter.remarks != null) {
      return FeedbackParser.buildUpdateJson(filter.status, filter.remarks);
    } else {
      return "";
    }
  }

  @Override
  public ArrayList parseArray2(String response) {
    // Always returns null.
    return null;
  }

  @Override
  public ArrayList parseArray(String response) throws JSONException {
    // A null response gives an empty list.
    ArrayList offerList = new ArrayList();
    if (response != null) {
      if (requestType == 0) {
        // For type 0 the status summary is parsed and its return value is discarded, and then the
        // list parser still runs.
        FeedbackParser.parseStatusSummary(response);
      }
      if (requestType == 4) {
        // Only type 4 uses the single-item parser; every other type, including 2, uses the list
        // parser.
        offerList = FeedbackParser.parseSingleFeedback(response);
      } else {
        offerList = FeedbackParser.parseFeedbackList(response);
      }

    }
    return offerList;
  }

  @Override
  public void handleResult() {
  }
}
