/*
 * Fetches site events or tank stock for a site, or submits event items, with requestType choosing
 * which. handleResult sets the method and URL for that type: a cloud endpoint while paused, a
 * filtered view query otherwise. getToken builds the submit body, and parseArray routes the
 * response to the matching StockJson parser.
 */
package app.wellerel;

import android.content.Context;

import app.api2.ApiRequest;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.Logger2;
import app.http.HttpHeader;
import app.stock.json.StockJson;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteEventRequest extends ApiRequest implements JsonResponseParser, JsonListParser{
	
	public ArrayList items;
	public String siteId;
    public enum RequestType {REQ_SITE_EVENTS, REQ_GET_TANKS, SUBMIT};
    public RequestType requestType;

    public Context context;

    /**
     * requestType is left unset here and must be assigned before handleResult or parseArray,
     * because a switch on a null enum throws NullPointerException.
     */
    public SiteEventRequest(ArrayList extraHeaders, String siteId, Context context) {
        this.extraHeaders = new ArrayList();
        // The caller's headers are copied, so adding ID-TOKEN and countryCode leaves the caller's
        // list unchanged.
        this.extraHeaders.addAll(extraHeaders);
        if(AppState.hasIdToken){
            if (AppState.authState != null){
                this.extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
                this.extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
        }

        this.siteId = siteId;
        this.context = context;

        this.session = this;
        this.parser = this;
    }

    /**
     * Used for submitting: stores items for getToken and fixes requestType to SUBMIT.
     */
    public SiteEventRequest(ArrayList extraHeaders, ArrayList items, Context context) {
        this.extraHeaders = new ArrayList();
        this.extraHeaders.addAll(extraHeaders);
        if (AppState.hasIdToken) {
            if (AppState.authState != null) {
                this.extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
                this.extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
        }

        this.items = items;
        this.context = context;

        this.session = this;
        this.parser = this;
        this.requestType = RequestType.SUBMIT;
    }


    @Override
	public ArrayList parseArray(String response) throws JSONException {
        // SUBMIT has no case here, so it returns an empty list, as does a null response.
        ArrayList logs = new ArrayList();

        if(response != null) {
            JSONObject jObject = new JSONObject(response);

            switch (requestType) {
                case REQ_SITE_EVENTS:
                    logs = StockJson.parseStockEntries(context, jObject);
                    break;
                case REQ_GET_TANKS:
                    // Tank parsing also receives siteId, unlike the event parser.
                    logs = StockJson.parseTankStock(context, jObject, siteId);
                    break;
            }
        }
		return logs;
	}

	@Override
	public void handleResult() {
    	switch (this.requestType){
            case REQ_SITE_EVENTS:{
                this.method = 3;
                // While paused, the URL comes from the cloud host for the current environment, and
                // the query text with siteId is not used.
                if(AppState.isPaused)
                    this.url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.siteEventMessagePath;
                else{
                    // siteId is concatenated into the filter: S9 gives site_id eq 'S9', limited to
                    // STOCKOUT, TANK CLOSURE and EXCEPTIONAL SALES rows, newest logged_date first.
                    this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/RSMA_combined2_view?$filter=site_id eq '" + siteId + "' and (thetype eq 'STOCKOUT' or thetype eq 'TANK CLOSURE' or thetype eq 'EXCEPTIONAL SALES' )&$format=json&$orderby=logged_date desc&"+PreferenceStore.getInstance().getApiKeyParam();
                }
                break;
            }
            case REQ_GET_TANKS:{
                this.method = 3;
                if(AppState.isPaused)
                    this.url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.pelraRioPath;
                else{
                    // Only STOCK rows are read, with just the tank and product columns selected.
                    this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/RSMA_combined2_view?$filter=site_id eq '" + siteId + "' and thetype eq 'STOCK'&$format=json&$select=tank_id,Product_Name,Product_Code,thetype&" + PreferenceStore.getInstance().getApiKeyParam();
                }
                break;
            }
            case SUBMIT:{
                // Submit uses method 1 with the base API URL regardless of the paused flag.
                this.method = 1;
                this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/site_event_message_view?" + PreferenceStore.getInstance().getApiKeyParam();
                break;
            }
        }
	}
	
	@Override
	public String getToken() throws JSONException {
		// The body is built from items, which only the submitting constructor sets, and is logged
		// under the VMIFE tag.
		JSONObject jObject = StockJson.buildSubmitPayload(items);

		String token = jObject instanceof JSONObject?JSONObjectInstrumentation.toString(jObject):jObject.toString();
		Logger2.d("VMIFE", token);
		
		return token;
	}

	@Override
	public ArrayList parseArray2(String response) {
		return null;
	}
}
