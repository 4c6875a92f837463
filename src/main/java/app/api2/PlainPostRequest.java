/*
 * DELETE request queued by sendPlainPost: it sends owner.body as UTF-8 with Volley's default body
 * content type, and the reply is a plain string for PlainSuccessListener.
 */
package app.api2;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import app.core.AppState;
import app.core.Logger2;
import app.http.HttpHeader;



import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class PlainPostRequest extends StringRequest {
    final ApiRequest owner;

    PlainPostRequest(ApiRequest owner, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.owner = owner;
    }

    @Override
    public byte[] getBody() {
        return owner.body == null ? null : owner.body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Extra headers come from owner.extraHeaders, plus ID-TOKEN and countryCode only when that
        // list is non-null and AppState holds an ID token and an auth state.
        Map<String, String> headerList = new HashMap();
        if (null != this.owner.extraHeaders) {
            for (HttpHeader header : (ArrayList<HttpHeader>)this.owner.extraHeaders) {
                headerList.put(header.name, header.value);
                Logger2.d("HTTP_REQ 1", header.name);
            }
            if(AppState.hasIdToken && AppState.authState !=null){
                headerList.put("ID-TOKEN", AppState.authState.getIdToken());
                headerList.put("countryCode", AppState.countryCode);
            }
        }
        return headerList;
    }

}
