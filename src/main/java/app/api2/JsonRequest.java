/*
 * GET request queued by sendJson that keeps the response headers with the body. It wraps each
 * reply as {"data": body, "headers": header map} so JsonSuccessListener can unpack the data, and
 * records the raw response in owner.lastResponse, from which fetchList reads the X-CSRF-Token
 * header.
 */
package app.api2;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import app.core.AppState;
import app.core.Logger2;
import app.http.HttpHeader;



import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonRequest extends JsonObjectRequest {
    final ApiRequest owner;

    JsonRequest(ApiRequest owner, int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.owner = owner;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Logger2.d("volleyRes","volleyRes");
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject jsRes = new JSONObject();
            jsRes.put("data",new JSONObject(jsonString));
            jsRes.put("headers",new JSONObject(response.headers));
            owner.lastResponse = response;
            Logger2.d("volleyRes",jsonString);
            Logger2.d("volleyRes",response.headers.toString());
            return Response.success(jsRes, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public byte[] getBody() {
        Logger2.d("HTTP_REQ 3", owner.body);
        return owner.body == null ? null : owner.body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headerList = new HashMap();
        if (null != this.owner.extraHeaders) {
            for (HttpHeader header : (ArrayList<HttpHeader>)this.owner.extraHeaders) {
                headerList.put(header.name, header.value);
                Logger2.d("HTTP_REQ 3", header.name);
            }
            if(AppState.hasIdToken && AppState.authState !=null){
                headerList.put("ID-TOKEN", AppState.authState.getIdToken());
                headerList.put("countryCode", AppState.countryCode);
            }
        }
        return headerList;
    }
}
