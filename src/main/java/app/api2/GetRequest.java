package app.api2;

import app.core.AppState;
import app.core.Logger2;
import app.network.RequestHeader;

import g1.p_2;

import h1.n_2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Request for GET calls; it still attaches the owner's body, encoded as UTF-8, when one is set.
 */
class GetRequest extends n_2 {
    final ApiRequest owner;

    GetRequest(ApiRequest owner, int method, String url, p_2.b_2 listener, p_2.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.owner = owner;
    }

    @Override
    public byte[] l() {
        return owner.body == null ? null : owner.body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The ID-TOKEN and countryCode headers are added only when extraHeaders is set and an ID token
     * with an auth state is available.
     */
    @Override
    public Map<String, String> p() {
        Map<String, String> headerList = new HashMap();
        if (null != this.owner.extraHeaders) {
            for (RequestHeader header : (ArrayList<RequestHeader>)this.owner.extraHeaders) {
                headerList.put(header.name, header.value);
                Logger2.d("HTTP_REQ 1", header.name);
            }
            if(AppState.hasIdToken && AppState.authState !=null){
                headerList.put("ID-TOKEN", AppState.authState.b());
                headerList.put("countryCode", AppState.countryCode);
            }
        }
        return headerList;
    }
}
