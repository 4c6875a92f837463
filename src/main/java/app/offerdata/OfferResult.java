/*
 * Models one offer as it stands at one site and turns an offers answer into a flat list with one
 * entry per offer and site. parse wraps a lone object into an array and either reads site and
 * status from the offer itself or expands its "sites" array. fromJson merges the offer-level texts
 * with the site-level number and status.
 */
package app.offerdata;

import app.offers2.OffersManager.OfferStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer of the offers bank as it stands at one site: number, texts, validity and the site's
 * state (pending, opted in, opted out).
 */
public class OfferResult {
    private int offerNo;
    private String siteNo;
    private String title;
    private String description;
    private String validFrom;
    private String validTo;
    private OfferStatus status;

    public int getOfferNo() {
        return offerNo;
    }

    public String getSiteNo() {
        return siteNo;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public OfferStatus getStatus() {
        return status;
    }

    public void setStatus(OfferStatus status) {
        this.status = status;
    }

    /**
     * Reads an offers answer: an array of offers, or one offer. An offer holds either its own
     * "siteNo" and "status" or a "sites" array of {siteNo, status}; it gives one entry per site.
     */
    public static List<OfferResult> parse(String body) throws JSONException {
        List<OfferResult> result = new ArrayList<>();
        String text = body.trim();
        // Trimming first lets leading whitespace before "[" still read as an array. Any other text
        // must be a single JSON object, or JSONException is thrown.
        JSONArray offers = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONArray sites = offer.optJSONArray("sites");
            if (sites == null) {
                // Without "sites" the offer object doubles as the site object, so "siteNo" and
                // "status" are read from the offer itself.
                result.add(fromJson(offer, offer));
            } else {
                // An offer with an empty "sites" array gives no entries at all.
                for (int j = 0; j < sites.length(); j++) {
                    result.add(fromJson(offer, sites.getJSONObject(j)));
                }
            }
        }
        return result;
    }

    private static OfferResult fromJson(JSONObject offer, JSONObject site) throws JSONException {
        OfferResult item = new OfferResult();
        item.offerNo = offer.getInt("offerNo");
        item.title = offer.optString("title", "");
        item.description = offer.optString("description", "");
        item.validFrom = offer.optString("validFrom", "");
        item.validTo = offer.optString("validTo", "");
        // "offerNo" and "siteNo" are required: a missing one throws JSONException out of parse,
        // and nothing is returned. The texts default to "".
        item.siteNo = site.getString("siteNo");
        // A missing status counts as PENDING. Upper-casing lets "pending" match, while a name that
        // is no OfferStatus constant makes valueOf throw IllegalArgumentException.
        item.status = OfferStatus.valueOf(site.optString("status", "PENDING").toUpperCase());
        return item;
    }
}
