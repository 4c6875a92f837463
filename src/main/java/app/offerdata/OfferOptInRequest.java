/*
 * Holds one offer's answer, which is the site numbers to opt in and the site numbers to opt out,
 * and writes it as the JSON body shown on toJson.
 */
package app.offerdata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one offer: the site numbers opted in and those opted out.
 */
public class OfferOptInRequest {
    private final int offerId;
    private final List optedIn;
    private final List optedOut;

    /**
     * The lists are kept as given, not copied, so later changes by the caller show in the getters
     * and in toJson.
     */
    public OfferOptInRequest(int offerId, List optedIn, List optedOut) {
        this.offerId = offerId;
        this.optedIn = optedIn;
        this.optedOut = optedOut;
    }

    public int getOfferId() {
        return offerId;
    }

    public List getOptedIn() {
        return optedIn;
    }

    public List getOptedOut() {
        return optedOut;
    }

    /** {"offerId":1,"optedIn":[..],"optedOut":[..]} */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("offerId", offerId);
            json.put("optedIn", new JSONArray(optedIn));
            json.put("optedOut", new JSONArray(optedOut));
            return json.toString();
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to let callers use toJson
            // without a try block.
            throw new IllegalStateException(e);
        }
    }
}
