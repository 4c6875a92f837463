/*
 * Sends the given items as an order payload to a caller-supplied URL with the caller's method,
 * adding ID-TOKEN headers when available. It parses the response into stock entries.
 */
package app.wellerel;

import android.content.Context;

import app.api2.ApiRequest;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.core.AppState;
import app.core.Logger2;
import app.http.HttpHeader;
import app.stock.json.StockJson;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DuplicateRequest extends ApiRequest implements JsonResponseParser, JsonListParser{
	private Context context;
	private ArrayList items;
	
	public DuplicateRequest(int method, String contentType, ArrayList extraHeaders, ArrayList items, Context context, String url) {
		this.url = url;
		this.method = method;
		this.contentType = contentType;

		// The caller's headers are copied into a new list, so the additions below leave that list
		// unchanged; a null list throws here.
		this.extraHeaders = new ArrayList();
		this.extraHeaders.addAll(extraHeaders);
        if(AppState.hasIdToken){
            if (AppState.authState != null){
                this.extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
                this.extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
            }
        }
		this.items = items;
		this.context = context;

		this.session = this;
		this.parser = this;
	}
	
	@Override
	public String getToken() throws JSONException {
		// The body is built fresh from items on each call and logged under the DUP tag.
		JSONObject jObject = StockJson.buildOrderPayload(items);

		String token = jObject instanceof JSONObject?JSONObjectInstrumentation.toString(jObject):jObject.toString();
		Logger2.d("DUP", token);

		return token;
	}

	/** The method and url are fixed by the constructor, so there is nothing to choose here. */
	@Override
	public void handleResult() {
	}

	@Override
	public ArrayList parseArray2(String result) {
		return null;
	}

	@Override
	public ArrayList parseArray(String response) throws JSONException {
		// A null response returns this empty list; otherwise StockJson.parseStockEntries supplies
		// the list, and this local shadows the items field.
		ArrayList items = new ArrayList();
		
		if(response != null){
						
			JSONObject response_obj = new JSONObject(response);		
			items = StockJson.parseStockEntries(context, response_obj);	
		}
		
		return items;

	}
}
