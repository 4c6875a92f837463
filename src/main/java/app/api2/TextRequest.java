/*
 * GET request queued by sendText for the step after the CSRF token: it sends owner.body as UTF-8
 * with Volley's default body content type.
 */
package app.api2;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import app.core.Logger2;
import app.http.HttpHeader;



import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class TextRequest extends StringRequest {
    final ApiRequest owner;

    TextRequest(ApiRequest owner, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.owner = owner;
    }

    @Override
    public byte[] getBody() {
        return owner.body == null ? null : owner.body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Headers come only from extraHeaders; unlike the other requests it adds no ID-TOKEN or
        // countryCode.
        Map<String, String> headerList = new HashMap();
        if (null != this.owner.extraHeaders) {
            for (HttpHeader header : (ArrayList<HttpHeader>)this.owner.extraHeaders) {
                headerList.put(header.name, header.value);
                Logger2.d("HTTP_REQ 4", header.name);
            }
        }
        return headerList;
    }
}
