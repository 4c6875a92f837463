/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trading hours (data/trading_hours.json).
 * <ul>
 * <li>"sites": per ship-to the "standard" (site) and "shop" trading hours: LastChangedDate and Days
 * [{DayName 1-7, OpeningHours [{Opening_From_Hours, Opening_From_Minutes, Opening_To_Hours,
 * Opening_To_Minutes}], ChangeRequests [...]}]. POST GetShellSiteTradingHours / GetShellShopTradingHours
 * (body {Token, RequestParam: ship-to}) answer {HasError, Faults, ResponseValue} with the dates as
 * "/Date(ms)/"; POST SetShellSiteTradingHours / SetShellShopTradingHours (body {RequestParam: {SiteId,
 * LastChangedDate, Days}, Token}) replace the days sent and note a change request on each.</li>
 * <li>"exceptional": the ExceptionalTradingHours entity set (Key, ShipTo, Description, IsOpening,
 * FromDateTime, ToDateTime, ChangedDate, IsHistoric): GET with $filter, POST adds one (a new Key when
 * it has none), PATCH ExceptionalTradingHours('Key') changes one.</li>
 * <li>"shopOpeningHoursInfo": the per-country flags file the config host serves
 * (/rsma/RSMAv4.2/ShowShopOpeningHoursInfo.json).</li>
 * </ul>
 */
final class TradingHoursHandlers {

    private static final String API = "/(?:prod|dev)api";
    private static final String AREA = "trading_hours";

    private TradingHoursHandlers() {
    }

    static void register(LocalBackend backend) {
        backend.route("POST", API + "/GetShell(Site|Shop)TradingHours", req -> tradingHours(backend, req));
        backend.route("POST", API + "/SetShell(Site|Shop)TradingHours", req -> saveTradingHours(backend, req));
        backend.route("GET", API + "/ExceptionalTradingHours", req -> exceptionalHours(backend, req));
        backend.route("POST", API + "/ExceptionalTradingHours", req -> addExceptionalHours(backend, req));
        backend.route("PATCH", API + "/ExceptionalTradingHours\\('([^']*)'\\)", req -> changeExceptionalHours(backend, req));
        backend.route("GET", "/rsma/[^/]+/ShowShopOpeningHoursInfo\\.json",
                req -> LocalBackend.Response.ok(rows(backend, "shopOpeningHoursInfo")));
    }

    private static JSONArray rows(LocalBackend backend, String name) throws JSONException {
        JSONArray rows = backend.data(AREA).optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            backend.data(AREA).put(name, rows);
        }
        return rows;
    }

    /** The "standard" or "shop" hours of a ship-to, or null for an unknown ship-to. */
    private static JSONObject hours(LocalBackend backend, String shipTo, String kind) throws JSONException {
        JSONObject sites = backend.data(AREA).optJSONObject("sites");
        JSONObject site = sites == null ? null : sites.optJSONObject(shipTo);
        return site == null ? null : site.optJSONObject(kind);
    }

    private static String kind(LocalBackend.Request req) {
        return req.match.group(1).equals("Site") ? "standard" : "shop";
    }

    private static LocalBackend.Response fault(int code) throws JSONException {
        return LocalBackend.Response.ok(new JSONObject().put("HasError", true)
                .put("Faults", new JSONArray().put(new JSONObject().put("Code", code))));
    }

    private static LocalBackend.Response tradingHours(LocalBackend backend, LocalBackend.Request req) throws Exception {
        String shipTo = new JSONObject(req.body).optString("RequestParam", "");
        JSONObject hours = hours(backend, shipTo, kind(req));
        if (hours == null) {
            return fault(404);
        }
        JSONArray days = new JSONArray();
        JSONArray stored = hours.optJSONArray("Days");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject day = stored.getJSONObject(i);
            JSONArray requests = day.optJSONArray("ChangeRequests");
            JSONArray sent = null;
            if (requests != null && requests.length() > 0) {
                sent = new JSONArray();
                for (int j = 0; j < requests.length(); j++) {
                    JSONObject request = new JSONObject(requests.getJSONObject(j).toString());
                    request.put("ChangeRequestDate", jsonDate(request.optString("ChangeRequestDate")));
                    request.put("LastStatusChangedDate", jsonDate(request.optString("LastStatusChangedDate")));
                    sent.put(request);
                }
            }
            days.put(new JSONObject().put("DayName", day.getInt("DayName"))
                    .put("OpeningHours", day.optJSONArray("OpeningHours"))
                    .put("ChangeRequests", sent == null ? JSONObject.NULL : sent));
        }
        JSONObject value = new JSONObject().put("SiteId", shipTo)
                .put("LastChangedDate", jsonDate(hours.optString("LastChangedDate"))).put("Days", days);
        return LocalBackend.Response.ok(new JSONObject().put("HasError", false).put("Faults", new JSONArray())
                .put("ResponseValue", value));
    }

    /**
     * Replaces the hours of each day sent. Each change is noted as an implemented change request
     * (status 5) with the old and the new hours, so the change request list shows it.
     */
    private static LocalBackend.Response saveTradingHours(LocalBackend backend, LocalBackend.Request req) throws Exception {
        JSONObject param = new JSONObject(req.body).optJSONObject("RequestParam");
        if (param == null) {
            // nothing changed: the app still posts an empty body
            return LocalBackend.Response.ok(new JSONObject().put("HasError", false));
        }
        JSONObject hours = hours(backend, param.optString("SiteId"), kind(req));
        if (hours == null) {
            return fault(404);
        }
        String now = isoDate(System.currentTimeMillis());
        JSONArray stored = hours.getJSONArray("Days");
        JSONArray changed = param.optJSONArray("Days");
        for (int i = 0; changed != null && i < changed.length(); i++) {
            JSONObject change = changed.getJSONObject(i);
            int dayName = Integer.parseInt(change.getString("DayName"));
            for (int j = 0; j < stored.length(); j++) {
                JSONObject day = stored.getJSONObject(j);
                if (day.getInt("DayName") == dayName) {
                    JSONArray requests = day.optJSONArray("ChangeRequests");
                    if (requests == null) {
                        requests = new JSONArray();
                        day.put("ChangeRequests", requests);
                    }
                    requests.put(new JSONObject().put("ChangeRequestId", "CR-" + param.optString("SiteId") + "-" + (requests.length() + 1) + "-" + dayName)
                            .put("ChangeRequestDate", now).put("LastStatusChangedDate", now).put("Status", 5)
                            .put("ChangeRequestUserId", param.optString("UserId"))
                            .put("ChangeRequestUserName", param.optString("UserName"))
                            .put("OldValue", day.optJSONArray("OpeningHours")).put("NewValue", change.getJSONArray("OpeningHours")));
                    day.put("OpeningHours", change.getJSONArray("OpeningHours"));
                }
            }
        }
        hours.put("LastChangedDate", now);
        return LocalBackend.Response.ok(new JSONObject().put("HasError", false));
    }

    private static LocalBackend.Response exceptionalHours(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        // Only $filter is applied; $orderby, $select, $top and $skip are ignored and rows come
        // back in stored order, whereas an OData service applies those options.
        return LocalBackend.Response.ok(new JSONObject().put("value",
                ODataFilter.apply(rows(backend, "exceptional"), req.query.get("$filter"))));
    }

    private static final String[] FIELDS = {"ShipTo", "Description", "IsOpening", "FromDateTime", "ToDateTime", "ChangedDate", "IsHistoric"};

    private static void copyFields(JSONObject from, JSONObject to) throws JSONException {
        for (String field : FIELDS) {
            if (from.has(field)) {
                to.put(field, from.get(field));
            }
        }
    }

    private static LocalBackend.Response addExceptionalHours(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONObject sent = new JSONObject(req.body);
        JSONArray rows = rows(backend, "exceptional");
        JSONObject row = new JSONObject();
        String key = sent.optString("Key", "");
        if (key.length() == 0) {
            int next = rows.length() + 1;
            while (find(rows, "EX" + next) != null) {
                next++;
            }
            key = "EX" + next;
        }
        row.put("Key", key);
        copyFields(sent, row);
        rows.put(row);
        return LocalBackend.Response.json(201, row);
    }

    private static LocalBackend.Response changeExceptionalHours(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONObject row = find(rows(backend, "exceptional"), req.match.group(1));
        if (row == null) {
            return LocalBackend.Response.error(404, "No exceptional trading hours " + req.match.group(1));
        }
        copyFields(new JSONObject(req.body), row);
        // Answers 200 with the whole changed row, where an OData v4 service answers a PATCH with
        // 204 and no body unless the request asks for return=representation.
        return LocalBackend.Response.ok(row);
    }

    private static JSONObject find(JSONArray rows, String key) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (key.equals(rows.getJSONObject(i).optString("Key"))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String isoDate(long millis) {
        return utc().format(new Date(millis));
    }

    /** A stored UTC date-time as the service's "/Date(ms)/" text. */
    private static String jsonDate(String iso) {
        try {
            return "/Date(" + utc().parse(iso).getTime() + ")/";
        } catch (ParseException e) {
            return "";
        }
    }
}
