/*
 * Builds one Messages request that serves as its own body source and response parser. The
 * constructor copies the caller's headers and adds ID-TOKEN and countryCode when a token exists.
 * getToken gives the read-flag body for a MessageItem, and parseArray turns a list answer into
 * MessageItems through ResponseParser.
 */
package app.request;

import android.content.Context;

import app.api2.ApiRequest;
import app.api2.JsonListParser;
import app.api2.JsonResponseParser;
import app.core.AppState;
import app.http.HttpHeader;
import app.messages.MessageItem;
import app.parser2.ResponseParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request on the Messages service: a list read (fetchList) is parsed into MessageItems by
 * ResponseParser.parseNotifications; an update (execute) sends the given message marked as read.
 */
public class HttpRequest extends ApiRequest implements JsonResponseParser, JsonListParser {
    private Context context;
    private Object item;

    /**
     * extraHeaders must not be null, because its items are copied with addAll.
     */
    public HttpRequest(int method, String contentType, ArrayList extraHeaders, Object item, Context context, String url) {
        this.url = url;
        this.method = method;
        this.contentType = contentType;

        // Copies the caller's headers, so appending auth headers leaves that list unchanged.
        this.extraHeaders = new ArrayList();
        this.extraHeaders.addAll(extraHeaders);
        // Both auth headers are added only when AppState says an ID token exists and authState is
        // set. Otherwise the request carries the caller's headers alone.
        if (AppState.hasIdToken && AppState.authState != null) {
            this.extraHeaders.add(new HttpHeader("ID-TOKEN", AppState.authState.getIdToken()));
            this.extraHeaders.add(new HttpHeader("countryCode", AppState.countryCode));
        }
        this.item = item;
        this.context = context;

        this.session = this;
        this.parser = this;
    }

    /** The update body: the message key with its read flag set. */
    @Override
    public String getToken() throws JSONException {
        // Any item that is not a MessageItem, null included, gives an empty body, as for a list
        // read.
        if (!(item instanceof MessageItem)) {
            return "";
        }
        JSONObject body = new JSONObject();
        body.put("Key", ((MessageItem) item).key);
        body.put("ReadFlag", true);
        return body.toString();
    }

    @Override
    public void handleResult() {
    }

    @Override
    public ArrayList parseArray2(String result) {
        return null;
    }

    @Override
    public ArrayList parseArray(String response) throws JSONException {
        // A null answer gives an empty list rather than a JSONException.
        if (response == null) {
            return new ArrayList();
        }
        return ResponseParser.parseNotifications(new JSONObject(response), context);
    }
}
