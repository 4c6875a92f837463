/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fuel pricing and the diagnostic tool (data/fuel_pricing.json).
 * <ul>
 * <li>"sites": the products of each site and competitor site (Sites('id')?$select=ShipTo,Products).</li>
 * <li>"prices": the price lists of all ship-tos (Type 1 sell-in, 2 sell-out, 3 pump prices and volumes,
 * 4 competitor prices). GET Prices('type-all-shipTo') gives the lists of one ship-to (type 0: every type;
 * all 0: only the newest list of each type), POST Prices adds a list, PATCH Prices('key') changes one.</li>
 * <li>"diagnostics": the NPS of each site (Sites?$expand=NPS), its types with subtypes
 * (Sites('id')/Types?$expand=SubTypes) and the touch points with questions of a subtype
 * (Sites('id')/Types(t)/SubTypes(s)/TouchPoints?$expand=Questions).</li>
 * </ul>
 */
final class FuelPricingHandlers {

    private static final String API = "/(?:prod|dev)api";

    private FuelPricingHandlers() {
    }

    static void register(LocalBackend backend) {
        backend.route("GET", API + "/Sites\\('([^']*)'\\)", req -> siteProducts(backend, req));
        backend.route("GET", API + "/Prices\\('(\\d+)-(\\d+)-([^']*)'\\)", req -> priceLists(backend, req));
        backend.route("POST", API + "/Prices", req -> addPriceList(backend, req));
        backend.route("PATCH", API + "/Prices\\('([^']*)'\\)", req -> changePriceList(backend, req));
        backend.route("GET", API + "/Sites\\('([^']*)'\\)/Types", req -> siteTypes(backend, req));
        backend.route("GET", API + "/Sites\\('([^']*)'\\)/Types\\((\\d+)\\)/SubTypes\\((\\d+)\\)/TouchPoints",
                req -> touchPoints(backend, req));
    }

    private static JSONObject data(LocalBackend backend) throws JSONException {
        return backend.data("fuel_pricing");
    }

    private static JSONArray rows(LocalBackend backend, String name) throws JSONException {
        JSONArray rows = data(backend).optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            data(backend).put(name, rows);
        }
        return rows;
    }

    private static JSONObject diagnostics(LocalBackend backend) throws JSONException {
        JSONObject diagnostics = data(backend).optJSONObject("diagnostics");
        if (diagnostics == null) {
            diagnostics = new JSONObject();
            data(backend).put("diagnostics", diagnostics);
        }
        return diagnostics;
    }

    private static LocalBackend.Response siteProducts(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONArray sites = ODataFilter.apply(rows(backend, "sites"), "ShipTo eq " + literal(req.match.group(1)));
        return LocalBackend.Response.ok(new JSONObject().put("value", select(sites, req.query.get("$select"))));
    }

    private static LocalBackend.Response priceLists(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        int type = Integer.parseInt(req.match.group(1));
        boolean all = !req.match.group(2).equals("0");
        String filter = "ShipTo eq " + literal(req.match.group(3)) + (type == 0 ? "" : " and Type eq " + type);
        List<JSONObject> lists = list(ODataFilter.apply(rows(backend, "prices"), filter));
        order(lists, req.query.get("$orderby"));
        JSONArray value = new JSONArray();
        List<Integer> typesSeen = new ArrayList<>();
        for (JSONObject list : lists) {
            if (all || !typesSeen.contains(list.optInt("Type"))) {
                typesSeen.add(list.optInt("Type"));
                value.put(list);
            }
        }
        return LocalBackend.Response.ok(new JSONObject().put("value", value));
    }

    private static LocalBackend.Response addPriceList(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONObject list = new JSONObject(req.body);
        if (list.optString("ShipTo").length() == 0 || !list.has("Type") || !list.has("ValidAt")) {
            return LocalBackend.Response.error(400, "A price list needs ShipTo, Type and ValidAt");
        }
        JSONArray prices = rows(backend, "prices");
        int number = 0;
        for (int i = 0; i < prices.length(); i++) {
            JSONObject row = prices.getJSONObject(i);
            if (row.optString("ShipTo").equals(list.optString("ShipTo")) && row.optInt("Type") == list.optInt("Type")) {
                number++;
            }
        }
        list.put("Key", list.optInt("Type") + "-" + (number + 1) + "-" + list.optString("ShipTo"));
        prices.put(list);
        return LocalBackend.Response.json(201, list);
    }

    // An export (ExportStatus MANUEXP) also switches the list's export button off.
    private static LocalBackend.Response changePriceList(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONArray prices = rows(backend, "prices");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject row = prices.getJSONObject(i);
            if (row.optString("Key").equals(req.match.group(1))) {
                JSONObject change = new JSONObject(req.body);
                for (java.util.Iterator<String> names = change.keys(); names.hasNext(); ) {
                    String name = names.next();
                    row.put(name, change.get(name));
                }
                if ("MANUEXP".equals(change.optString("ExportStatus"))) {
                    row.put("EnableExportButton", false);
                }
                return LocalBackend.Response.ok(row);
            }
        }
        return LocalBackend.Response.error(404, "No price list " + req.match.group(1));
    }

    /**
     * The NPS summary of the sites the $filter selects (Sites?$expand=NPS&$filter=SiteId eq '..'); the Sites
     * route of CompetitorHandlers hands these requests here.
     */
    static LocalBackend.Response siteNps(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONArray sites = ODataFilter.apply(diagnostics(backend).optJSONArray("sites"), req.query.get("$filter"));
        JSONArray d = new JSONArray();
        for (int i = 0; i < sites.length(); i++) {
            JSONObject site = new JSONObject(sites.getJSONObject(i).toString());
            // Only a $expand of exactly "NPS" keeps the NPS data. A list such as "NPS,Types" drops
            // it, whereas OData reads $expand as a comma-separated list of navigation properties.
            if (!"NPS".equals(req.query.get("$expand"))) {
                site.remove("NPS");
            }
            d.put(site);
        }
        return LocalBackend.Response.ok(new JSONObject().put("d", d));
    }

    private static LocalBackend.Response siteTypes(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        String filter = "SiteId eq " + literal(req.match.group(1)) + and(req.query.get("$filter"));
        return LocalBackend.Response.ok(new JSONObject().put("d",
                ODataFilter.apply(diagnostics(backend).optJSONArray("types"), filter)));
    }

    private static LocalBackend.Response touchPoints(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        String filter = "SiteId eq " + literal(req.match.group(1)) + " and TypeID eq " + req.match.group(2)
                + " and SubTypeId eq " + req.match.group(3) + and(req.query.get("$filter"));
        return LocalBackend.Response.ok(new JSONObject().put("d",
                ODataFilter.apply(diagnostics(backend).optJSONArray("touchPoints"), filter)));
    }

    private static String and(String filter) {
        return filter == null || filter.trim().length() == 0 ? "" : " and (" + filter + ")";
    }

    private static String literal(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    private static List<JSONObject> list(JSONArray rows) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(rows.getJSONObject(i));
        }
        return list;
    }

    private static final Pattern ORDER = Pattern.compile("\\s*(\\w+)(?:\\s+(asc|desc))?\\s*");

    /** Sorts by an OData $orderby of one field ("ValidAt desc"); dates compare as ISO text. */
    private static void order(List<JSONObject> rows, String orderBy) throws JSONException {
        if (orderBy == null) {
            return;
        }
        Matcher m = ORDER.matcher(orderBy);
        // The pattern takes one field with an optional asc or desc. An OData $orderby that lists
        // several fields, such as "Type,ValidAt desc", does not match, so the lists are returned
        // unsorted; OData would sort by each field in turn.
        if (!m.matches()) {
            return;
        }
        String field = m.group(1);
        // Values compare as String.valueOf text, so numbers sort as text (10 before 9) and a
        // missing field compares as "null". OData compares numbers by value.
        rows.sort((a, b) -> String.valueOf(a.opt(field)).compareTo(String.valueOf(b.opt(field))));
        if ("desc".equals(m.group(2))) {
            Collections.reverse(rows);
        }
    }

    /** Only the fields an OData $select names (all of them without one). */
    private static JSONArray select(JSONArray rows, String select) throws JSONException {
        if (select == null || select.trim().length() == 0) {
            return rows;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = new JSONObject();
            for (String field : select.split(",")) {
                if (rows.getJSONObject(i).has(field.trim())) {
                    row.put(field.trim(), rows.getJSONObject(i).get(field.trim()));
                }
            }
            result.put(row);
        }
        return result;
    }
}
