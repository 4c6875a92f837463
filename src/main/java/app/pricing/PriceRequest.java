/*
 * Builds HTTP requests for price records. The first constructor targets the Prices collection, or
 * one record for manual export; the second fetches prices for a product code. Each constructor
 * sets headers, method and URL and makes the object its own session and parser. getToken then
 * builds the JSON body from the first entry in items, and parseArray turns a response into
 * StockEntry objects with ItemSnapshot price lines, using the same field-to-key mapping in both
 * directions.
 */
package app.pricing;

import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.core.DateUtils;
import app.core.StringUtils;
import app.endpoint.HttpRequest;
import app.http.HttpHeader;
import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceRequest extends HttpRequest implements JsonResponseParser, JsonListParser{

	public String authorization;	    	
    public ArrayList items;   
    /**
     * Chooses both the method and URL in the first constructor and the body shape in getToken.
     */
    boolean manualExport;
    
    public PriceRequest(String accessToken, StockEntry product, boolean manualExport, String jwtToken) {
    	this.manualExport = manualExport;
    	this.authorization = "Bearer "+accessToken;
		extraHeaders = new ArrayList();
        extraHeaders.add(new HttpHeader("Content-Type", "application/json"));
        extraHeaders.add(new HttpHeader("Authorization", this.authorization));
        
        // ID-TOKEN and countryCode are added only when the flag is set and authState is present.
        if(AppState.hasIdToken){
            if (AppState.authState != null){
            	extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
            	extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }           
        } 
        
        // Manual export addresses one record by the product label with method 4, so label P7 gives
        // /Prices('P7')?; otherwise method 1 targets the collection.
        if(manualExport) {
        	this.method = 4;
        	this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/Prices('" + product.label + "')?" + PreferenceStore.getInstance().getApiKeyParam();
        }
        else {
        	this.method = 1;
        	this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/Prices?" + PreferenceStore.getInstance().getApiKeyParam();
        }


        // getToken reads only items.get(0), so this single product forms the whole body.
        this.items = new ArrayList();
        this.items.add(product);
        
		// The request serves as its own session and parser, so it supplies its own body and
		// response parsing.
		this.session = this;
		this.parser = this;
	}
    
    public PriceRequest(String accessToken, String productCode, boolean allItems) {
        // When paused, only the cloud URL is set here; this branch assigns no headers,
        // authorization or method.
        if(AppState.isPaused){
            url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getCloudKey()) + ApiEndpoints.sitesProductsPricesPath;
        }
    	else{
            this.authorization = "Bearer "+accessToken;
            extraHeaders = new ArrayList();
            extraHeaders.add(new HttpHeader("Content-Type", "application/json"));
            extraHeaders.add(new HttpHeader("Authorization", this.authorization));

            if(AppState.hasIdToken){
                if (AppState.authState != null){
                    extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
                    extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
                }
            }
            this.method = 3;
            // The key prefix depends on allItems: product code 42 gives Prices('0-1-42') when true
            // and Prices('0-0-42') when false, newest ValidAt first.
            if(allItems) this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/Prices('0-1-"+productCode+"')?$orderby=ValidAt desc&" + PreferenceStore.getInstance().getApiKeyParam();
            else this.url = PreferenceStore.getInstance().getBaseApiUrl() + "/Prices('0-0-"+productCode+"')?$orderby=ValidAt desc&" + PreferenceStore.getInstance().getApiKeyParam();
        }

        this.session = this;
        this.parser = this;
    }
    
	@Override
	public String getToken() throws JSONException {	
		// Stays empty when items is null or empty, as after the second constructor unless
		// parseArray has already filled items.
		String token = "";
		if(items != null && items.size() > 0){
			
			if(manualExport) {
				JSONObject jsonObj = new JSONObject();

				// The manual export body carries only ExportStatus MANUEXP; no product data is
				// sent.
				jsonObj.put("ExportStatus", "MANUEXP");
				
				token = JSONObjectInstrumentation.toString(jsonObj);
			}
			else{
				JSONObject jsonObj = new JSONObject();

				// Type, ValidAt, ShipTo, PriceComment and UnitOfMeasurement go out only for method
				// 1, and PriceComment is skipped when note is null.
				if(this.method == 1) {
					jsonObj.put("Type", ((StockEntry)items.get(0)).count);
					jsonObj.put("ValidAt", DateUtils.formatDate(((StockEntry)items.get(0)).timestamp));
					jsonObj.put("ShipTo", ((StockEntry)items.get(0)).code);
					if(((StockEntry)items.get(0)).note != null) jsonObj.put("PriceComment", ((StockEntry)items.get(0)).note);
                    jsonObj.put("UnitOfMeasurement", ((StockEntry) items.get(0)).source);
				}					
				jsonObj.put("ExportStatus", ((StockEntry)items.get(0)).status);	
				jsonObj.put("EnableExportButton", ((StockEntry)items.get(0)).verified);
																	
				JSONArray jsonArray = new JSONArray();                    
                // A null items list on the entry still sends PriceList as an empty array.
                if(((StockEntry)items.get(0)).items != null) {
                    for (int i = 0; i < ((StockEntry) items.get(0)).items.size(); i++) {
                        JSONObject jsonlist = new JSONObject();

                        // Mapping currency to ProCode, description to ProductKey, unitPrice to
                        // Price and quantity to Volume mirrors parseArray.
                        jsonlist.put("ProCode", ((StockEntry) items.get(0)).items.get(i).currency);
                        jsonlist.put("ProductKey", ((StockEntry) items.get(0)).items.get(i).description);
                        jsonlist.put("Price", ((StockEntry) items.get(0)).items.get(i).unitPrice);
                        jsonlist.put("Volume", ((StockEntry) items.get(0)).items.get(i).quantity);
                        jsonArray.put(jsonlist);
                    }
                }
				jsonObj.put("PriceList", jsonArray);
				
				token = JSONObjectInstrumentation.toString(jsonObj);				
			}
		}		
		
		return token;
	}

	@Override
	public ArrayList parseArray(String response) throws JSONException {
		// Replaces items with the parsed entries; a response without a value array yields an empty
		// list.
		items = new ArrayList();

		JSONObject jsonObject = new JSONObject(response);
		JSONArray jsonList = jsonObject.optJSONArray("value");
		if(jsonList != null){

			for(int i=0; i<jsonList.length(); i++) {
				StockEntry stock = new StockEntry();				
				JSONObject obj = jsonList.optJSONObject(i);
				
				stock.label 	= obj.optString("Key");
				// Missing numeric or date fields become -1: Type here, ValidAt as timestamp below,
				// and Price and Volume in the price lines.
				stock.count     = obj.optInt("Type", -1);			
				stock.code 		= obj.optString("ShipTo");
				
				String validAt = obj.optString("ValidAt", "");
				if (StringUtils.isNullOrEmpty(validAt))
                    stock.timestamp = -1;
				else
                    stock.timestamp = DateUtils.parseDate(validAt);

				stock.note	 	= obj.optString("PriceComment", "");
				stock.status 	= obj.optString("ExportStatus", "");
                stock.verified = obj.optBoolean("EnableExportButton");
                stock.source    =   obj.optString("UnitOfMeasurement", "");

				JSONArray jsonListItems = obj.optJSONArray("PriceList");

				if(jsonListItems != null){
							
					// stock.items is assigned only when PriceList is present; otherwise it is left
					// as StockEntry creates it.
					stock.items = new ArrayList();
					
					for(int j=0; j<jsonListItems.length(); j++) {
						
						// Unlike the opt reads, getJSONObject throws JSONException for a
						// non-object element, which ends the whole parse.
						JSONObject objItem = jsonListItems.getJSONObject(j);

						ItemSnapshot snapshot = new ItemSnapshot();
						snapshot.description = objItem.optString("ProductKey","");

						snapshot.currency = objItem.optString("ProCode","");
						snapshot.unitPrice = objItem.optDouble("Price",-1);
						try {
							snapshot.quantity = objItem.optDouble("Volume", -1);
						}
						catch (Exception e) {
							snapshot.quantity = -1;
						}
						stock.items.add(snapshot);
					}
				}							
				items.add(stock);
			}				
		}			
		return items;
	}

	@Override
	public ArrayList parseArray2(String response) {
		return null;
	}
	
	/**
	 * Neither this nor parseArray2 has work here, since the constructors already fix the method
	 * and URL.
	 */
	@Override
	public void handleResult() {
		
	}
}
