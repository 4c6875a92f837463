/*
 * Part of the local backend (see LocalBackend): the endpoints of area 8, messages and offers.
 * - GET  /{prodapi|devapi}/Messages : the messages of the site named by the ShellShipTo header ($filter applies too),
 *   as {"value":[{Header, NotificationType, ValidFrom, ValidTo, MessageBody, LCID, Key, UsrAUID, ShipTo, ReadFlag}]}.
 * - PATCH /{prodapi|devapi}/Messages('<Key>') : stores the body's ReadFlag (true when absent) on that message.
 * - GET  /offersbank_stg/api/offers?locale=&siteId= : the offers of one site, each with that site's state.
 * - GET  /offersbank_stg/api/offers/<offerNo>?locale= : one offer with the state of each of its sites.
 * - POST /offersbank_stg/api/offers/<offerNo>/optin : {"offerId", "optedIn":[site...], "optedOut":[site...]}; stores
 *   the new states.
 * Data: data/messages_offers.json, {"messages":[...], "offers":[{offerNo, locale, title, description, validFrom,
 * validTo, sites:[{siteNo, status}]}]}.
 */
package localbackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessagesOffersHandlers {

    private static final String AREA = "messages_offers";

    private MessagesOffersHandlers() {
    }

    static void register(LocalBackend backend) {
        backend.route("GET", "/(prodapi|devapi)/Messages", req -> {
            JSONArray messages = backend.data(AREA).optJSONArray("messages");
            String shipTo = req.header("ShellShipTo");
            JSONArray result = new JSONArray();
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (shipTo == null || shipTo.equals(message.optString("ShipTo"))) {
                    result.put(message);
                }
            }
            // Only $filter is applied here. An OData service also honours query options such as
            // $top, $skip and $orderby, but this stub ignores them and always answers every
            // message of the site.
            return LocalBackend.Response.ok(new JSONObject().put("value", ODataFilter.apply(result, req.query.get("$filter"))));
        });

        backend.route("*", "/(prodapi|devapi)/Messages\\('([^']*)'\\)", req -> {
            JSONObject message = find(backend.data(AREA).optJSONArray("messages"), "Key", req.match.group(2));
            if (message == null) {
                return LocalBackend.Response.error(404, "No message " + req.match.group(2));
            }
            // Every method other than GET updates ReadFlag here, DELETE included, because the
            // route is registered for any method. An OData service would remove the entry on
            // DELETE instead.
            if (req.method.equals("GET")) {
                return LocalBackend.Response.ok(new JSONObject().put("d", message));
            }
            JSONObject update = req.body == null || req.body.trim().isEmpty() ? new JSONObject() : new JSONObject(req.body);
            message.put("ReadFlag", update.optBoolean("ReadFlag", true));
            return LocalBackend.Response.ok(new JSONObject().put("d", message));
        });

        backend.route("GET", "/offersbank_stg/api/offers", req -> {
            String siteId = req.query.get("siteId");
            String locale = req.query.get("locale");
            JSONArray offers = backend.data(AREA).optJSONArray("offers");
            JSONArray result = new JSONArray();
            for (int i = 0; offers != null && i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                JSONObject site = find(offer.optJSONArray("sites"), "siteNo", siteId);
                if (site != null && inLocale(offer, locale)) {
                    JSONObject entry = copyWithoutSites(offer);
                    entry.put("siteNo", site.getString("siteNo"));
                    entry.put("status", site.getString("status"));
                    result.put(entry);
                }
            }
            return LocalBackend.Response.ok(result);
        });

        backend.route("GET", "/offersbank_stg/api/offers/(\\d+)", req -> {
            JSONObject offer = findOffer(backend, Integer.parseInt(req.match.group(1)));
            if (offer == null || !inLocale(offer, req.query.get("locale"))) {
                return LocalBackend.Response.error(404, "No offer " + req.match.group(1));
            }
            return LocalBackend.Response.ok(offer);
        });

        backend.route("POST", "/offersbank_stg/api/offers/(\\d+)/optin", req -> {
            JSONObject offer = findOffer(backend, Integer.parseInt(req.match.group(1)));
            if (offer == null) {
                return LocalBackend.Response.error(404, "No offer " + req.match.group(1));
            }
            JSONObject answer = new JSONObject(req.body);
            JSONArray sites = offer.getJSONArray("sites");
            for (String[] change : new String[][]{{"optedIn", "OPTEDIN"}, {"optedOut", "OPTEDOUT"}}) {
                JSONArray siteNos = answer.optJSONArray(change[0]);
                for (int i = 0; siteNos != null && i < siteNos.length(); i++) {
                    JSONObject site = find(sites, "siteNo", String.valueOf(siteNos.get(i)));
                    if (site == null) {
                        return LocalBackend.Response.error(400, "Site " + siteNos.get(i) + " has no offer " + req.match.group(1));
                    }
                    site.put("status", change[1]);
                }
            }
            return LocalBackend.Response.ok(offer);
        });
    }

    private static JSONObject find(JSONArray rows, String field, String value) throws JSONException {
        for (int i = 0; rows != null && value != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (value.equals(row.optString(field))) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject findOffer(LocalBackend backend, int offerNo) throws JSONException {
        return find(backend.data(AREA).optJSONArray("offers"), "offerNo", String.valueOf(offerNo));
    }

    /** An offer without a locale is offered in every locale. */
    private static boolean inLocale(JSONObject offer, String locale) throws JSONException {
        return !offer.has("locale") || locale == null || locale.isEmpty() || offer.getString("locale").equalsIgnoreCase(locale);
    }

    private static JSONObject copyWithoutSites(JSONObject offer) throws JSONException {
        JSONObject copy = new JSONObject();
        for (java.util.Iterator<String> keys = offer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sites")) {
                copy.put(key, offer.get(key));
            }
        }
        return copy;
    }
}
