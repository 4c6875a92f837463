package app.api2;

import app.core.AppState;
import app.core.Logger2;
import app.network.RequestHeader;

import g1.k_2;
import g1.m_2;
import g1.p_2;

import h1.j_2;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that wraps the parsed body and the response headers into a single object for
 * JsonSuccessListener.
 */
class JsonRequest extends j_2 {
    final ApiRequest owner;

    JsonRequest(ApiRequest owner, int method, String url, JSONObject jsonRequest, p_2.b_2 listener, p_2.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.owner = owner;
    }

    @Override
    protected p_2 H(k_2 response) {
        Logger2.d("volleyRes","volleyRes");
        try {
            String jsonString = new String(response.b, h1.e_2.g(response.c, "utf-8"));
            JSONObject jsRes = new JSONObject();
            jsRes.put("data",new JSONObject(jsonString));
            jsRes.put("headers",new JSONObject(response.c));
            // Saves the raw response so fetchList can read the X-CSRF-Token header from it.
            owner.lastResponse = response;
            Logger2.d("volleyRes",jsonString);
            Logger2.d("volleyRes",response.c.toString());
            return p_2.c(jsRes, h1.e_2.e(response));
        } catch (UnsupportedEncodingException e) {
            return p_2.a(new m_2(e));
        } catch (JSONException je) {
            return p_2.a(new m_2(je));
        }
    }

    @Override
    public byte[] l() {
        Logger2.d("HTTP_REQ 3", owner.body);
        return owner.body == null ? null : owner.body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String m() {
        return "application/json; charset=utf-8";
    }

    /**
     * The ID-TOKEN and countryCode headers are added only when extraHeaders is set and an ID token
     * is present.
     */
    @Override
    public Map<String, String> p() {
        Map<String, String> headerList = new HashMap();
        if (null != this.owner.extraHeaders) {
            for (RequestHeader header : (ArrayList<RequestHeader>)this.owner.extraHeaders) {
                headerList.put(header.name, header.value);
                Logger2.d("HTTP_REQ 3", header.name);
            }
            if(AppState.hasIdToken && AppState.authState !=null){
                headerList.put("ID-TOKEN", AppState.authState.b());
                headerList.put("countryCode", AppState.countryCode);
            }
        }
        return headerList;
    }
}
