package tradinghours;

import android.content.Context;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import org.json.JSONException;

import app.api2.ApiRequest;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.model2.SyncState;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.ApiEndpoints;
import app.core.AppState;
import app.history.HistoryJson;
import app.http.HttpHeader;

/**
 * Request for exceptional trading hours; it acts as its own session and response parser.
 */
public class TradingHoursRequest extends ApiRequest implements JsonResponseParser, JsonListParser
{
	private Context context;

	private ArrayList entries;

	private String shipTo;

	/**
	 * <p>Method for preparing an http request to retrieve exceptional trading hours list for
	 * given customer</p>
	 * @param _context		activity context
	 * @param _token		bearer access token for authorized access
	 * @param _shipTo		customer key
	 */
	public TradingHoursRequest(Context _context, String _token, String _shipTo)
	{
		super();
		ArrayList headers = new ArrayList();

		headers.add(new HttpHeader("Authorization", "Bearer " + _token));
		String _url = PreferenceStore.getInstance().getBaseApiUrl() + "/ExceptionalTradingHours";

		if (_shipTo != null)
		{
			// single quotes are doubled so the key stays inside the filter literal
			_url = _url + "?$filter=ShipTo eq '" + _shipTo.replace("'", "''") + "'";
		}

		// The API key parameter joins with "&" when a filter query already started the query
		// string, otherwise with "?".
		_url = _url + (_shipTo != null ? "&" : "?") + PreferenceStore.getInstance().getApiKeyParam();
		headers.add(new HttpHeader("Content-Type", "application/json"));

		// While paused, the whole URL, including filter and key, is replaced by the cloud
		// endpoint.
		if (AppState.isPaused)
		{
			_url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(MyApplication.getInstance().getEnvironment()) + ApiEndpoints.exceptionalTradingHoursPath;
		}

		url = _url;
		// Method code 3 is used for the list request; the sync constructor takes its code from the
		// caller.
		method = 3;
		contentType = "application/json";
		extraHeaders = new ArrayList();
		extraHeaders.addAll(headers);

		// ID token and country headers are added only when enabled and an auth state exists.
		if (AppState.hasIdToken && AppState.authState != null)
		{
			extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
			extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
		}

		context = _context;
		session = this;
		parser = this;
	}

	/**
	 * <p>Method for preparing an http request to synchronize exceptional trading hours list for
	 * given customer</p>
	 * @param _context		activity context
	 * @param _token		bearer access token for authorized access
	 * @param _shipTo		customer key
	 * @param _state		entity with synchronize instructions
	 * @param _method		http method code to use
	 */
	public TradingHoursRequest(Context _context, String _token, String _shipTo, SyncState _state, int _method)
	{
		super();
		ArrayList headers = new ArrayList();

		headers.add(new HttpHeader("Authorization", "Bearer " + _token));
		String _url = PreferenceStore.getInstance().getBaseApiUrl() + "/ExceptionalTradingHours";

		// method code 4 addresses the single entry by its key
		if (_method == 4)
		{
			// The label is inserted without quote escaping, unlike the ship-to filter above.
			_url = _url + "('" + _state.getLabel() + "')";
		}

		_url = _url + "?" + PreferenceStore.getInstance().getApiKeyParam();
		headers.add(new HttpHeader("Content-Type", "application/json"));
		// The sync request always sends exactly one entry, serialised in getToken.
		entries = new ArrayList();
		entries.add(_state);
		shipTo = _shipTo;

		url = _url;
		method = _method;
		contentType = "application/json";
		extraHeaders = new ArrayList();
		extraHeaders.addAll(headers);

		if (AppState.hasIdToken && AppState.authState != null)
		{
			extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
			extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
		}

		context = _context;
		session = this;
		parser = this;
	}

	/**
	 * <p>Converts the entities to http request data</p>
	 * @return converted data entity
	 * @throws JSONException
	 */
	@Override
	public String getToken() throws JSONException
	{
		// Only the sync constructor sets entries and shipTo; on a list request both are null here.
		return HistoryJson.buildHistoryJson(entries, shipTo);
	}

	/**
	 * Implementation of the http request response parsing method
	 * @param data	http response text
	 * @return	always null
	 */
	@Override
	public ArrayList parseArray2(String data)
	{
		return null;
	}

	/**
	 * Implementation of the http request response parsing method
	 * @param data	http response text
	 * @return	list of entities parsed from http response
	 * @throws JSONException
	 */
	@Override
	public ArrayList parseArray(String data) throws JSONException
	{
		ArrayList result = new ArrayList();

		// A null response gives an empty list, not null.
		if (data != null)
		{
			result = HistoryJson.parseHistory(context, data);
		}

		return result;
	}

	/**
	 * Nothing follows a URL change here: each constructor sets the URL once.
	 */
	@Override
	public void handleResult()
	{
	}
}
