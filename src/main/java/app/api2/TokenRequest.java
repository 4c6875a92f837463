/*
 * PATCH request queued by sendToken that carries the CSRF token taken from the earlier JSON reply
 * and sends owner.body as UTF-8.
 */
package app.api2;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;



import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class TokenRequest extends StringRequest {
    final ApiRequest owner;
    final String csrfToken;
    final String authorization;

    TokenRequest(ApiRequest owner, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, String csrfToken, String authorization) {
        super(method, url, listener, errorListener);
        this.owner = owner;
        this.csrfToken = csrfToken;
        this.authorization = authorization;
    }

    @Override
    public byte[] getBody() {
        return owner.body == null ? null : owner.body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Exactly three headers: the token, the Authorization value taken from the earlier
        // request, and owner.contentType; extraHeaders are not used, and a missing Authorization
        // value is put as null.
        Map<String, String> headerList = new HashMap();
        headerList.put("X-CSRF-Token", this.csrfToken);
        headerList.put("Authorization", this.authorization);
        headerList.put("Content-Type", this.owner.contentType);
        return headerList;
    }
}
