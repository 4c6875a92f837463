/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Competitor sites (data/competitors.json). Their price lists are the Prices resource of
 * FuelPricingHandlers.
 * <ul>
 * <li>"sites": the user's sites (ShipTo, LegacyCode) with their AssignedCompetitorSites (address,
 * Products with price limits). GET Sites?$filter=ShipTo eq '..' or .. gives the selected sites with their
 * competitors; GET Sites('site')/AssignedCompetitorSites?$filter=.. the competitors of one site.</li>
 * <li>"attributes": the master data of each competitor site (by its ShipTo) as the site attribute service
 * gives it: rows {Category, Name, Values [{Value, Selected}], LastChangedDate, ChangeRequests}.
 * POST GetShellSiteAttributes with a CompetitorId gives them; POST SetShellSiteAttributes changes them
 * (each changed row gets a new change request), RequestType "2" without a known CompetitorId adds a new
 * competitor site to the site.</li>
 * </ul>
 */
final class CompetitorHandlers {

    private static final String API = "/(?:prod|dev)api";

    private CompetitorHandlers() {
    }

    static void register(LocalBackend backend) {
        backend.route("GET", API + "/Sites", req -> sites(backend, req));
        backend.route("GET", API + "/Sites\\('([^']*)'\\)/AssignedCompetitorSites", req -> assigned(backend, req));
        // POST GetShellSiteAttributes / SetShellSiteAttributes: MasterDataHandlers passes the competitor ones here.
    }

    private static JSONObject data(LocalBackend backend) {
        return backend.data("competitors");
    }

    private static JSONArray sites(LocalBackend backend) throws JSONException {
        JSONArray sites = data(backend).optJSONArray("sites");
        if (sites == null) {
            sites = new JSONArray();
            data(backend).put("sites", sites);
        }
        return sites;
    }

    private static JSONObject attributes(LocalBackend backend) throws JSONException {
        JSONObject attributes = data(backend).optJSONObject("attributes");
        if (attributes == null) {
            attributes = new JSONObject();
            data(backend).put("attributes", attributes);
        }
        return attributes;
    }

    /** The sites with their competitors; the NPS queries of the same resource go to fuel pricing. */
    private static LocalBackend.Response sites(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        String filter = req.query.get("$filter");
        if (req.query.containsKey("$expand") || filter == null || !filter.contains("ShipTo")) {
            return FuelPricingHandlers.siteNps(backend, req);
        }
        return LocalBackend.Response.ok(new JSONObject().put("value", ODataFilter.apply(sites(backend), filter)));
    }

    private static LocalBackend.Response assigned(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONObject site = site(backend, req.match.group(1));
        if (site == null) {
            return LocalBackend.Response.error(404, "No site " + req.match.group(1));
        }
        JSONArray competitors = site.optJSONArray("AssignedCompetitorSites");
        return LocalBackend.Response.ok(new JSONObject().put("value",
                ODataFilter.apply(competitors == null ? new JSONArray() : competitors, req.query.get("$filter"))));
    }

    private static JSONObject site(LocalBackend backend, String shipTo) throws JSONException {
        JSONArray sites = sites(backend);
        for (int i = 0; i < sites.length(); i++) {
            if (sites.getJSONObject(i).optString("ShipTo").equals(shipTo)) {
                return sites.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject competitor(LocalBackend backend, String shipTo) throws JSONException {
        JSONArray sites = sites(backend);
        for (int i = 0; i < sites.length(); i++) {
            JSONArray competitors = sites.getJSONObject(i).optJSONArray("AssignedCompetitorSites");
            for (int j = 0; competitors != null && j < competitors.length(); j++) {
                if (competitors.getJSONObject(j).optString("ShipTo").equals(shipTo)) {
                    return competitors.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /** The master data rows of a competitor site, with at most CRlimit change requests each. */
    static LocalBackend.Response getAttributes(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONObject param = new JSONObject(req.body).optJSONObject("RequestParam");
        String competitorId = param == null ? "" : param.optString("CompetitorId");
        JSONArray rows = attributes(backend).optJSONArray(competitorId);
        if (rows == null) {
            return fault(404);
        }
        int limit = param.optInt("CRlimit", Integer.MAX_VALUE);
        JSONArray value = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
            JSONArray requests = row.optJSONArray("ChangeRequests");
            if (requests != null && requests.length() > limit) {
                JSONArray newest = new JSONArray();
                for (int j = requests.length() - limit; j < requests.length(); j++) {
                    newest.put(requests.get(j));
                }
                row.put("ChangeRequests", newest);
            }
            value.put(row);
        }
        return LocalBackend.Response.ok(new JSONObject().put("HasError", false).put("ResponseValue", value));
    }

    /**
     * Stores the sent attribute values of a competitor site. A changed value becomes a new change
     * request (Status 0) on its row; name and address also change the site's list entry. RequestType "2"
     * for a competitor the site does not have adds it to the site.
     */
    static LocalBackend.Response setAttributes(LocalBackend backend, LocalBackend.Request req) throws JSONException {
        JSONObject param = new JSONObject(req.body).optJSONObject("RequestParam");
        if (param == null || param.optJSONArray("Attributes") == null) {
            return fault(400);
        }
        String competitorId = param.optString("CompetitorId");
        JSONObject entry = competitor(backend, competitorId);
        if (entry == null) {
            JSONObject site = site(backend, param.optString("SiteId"));
            if (!"2".equals(param.optString("RequestType")) || site == null) {
                return fault(404);
            }
            competitorId = newShipTo(backend);
            entry = new JSONObject().put("ShipTo", competitorId).put("Status", 1).put("Products", new JSONArray())
                    .put("MasterDataChangedDate", iso(System.currentTimeMillis()));
            JSONArray competitors = site.optJSONArray("AssignedCompetitorSites");
            if (competitors == null) {
                competitors = new JSONArray();
                site.put("AssignedCompetitorSites", competitors);
            }
            competitors.put(entry);
            attributes(backend).put(competitorId, new JSONArray());
        }
        JSONArray rows = attributes(backend).optJSONArray(competitorId);
        if (rows == null) {
            rows = new JSONArray();
            attributes(backend).put(competitorId, rows);
        }
        long now = System.currentTimeMillis();
        JSONArray sent = param.getJSONArray("Attributes");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject attribute = sent.getJSONObject(i);
            JSONObject row = null;
            for (int j = 0; j < rows.length(); j++) {
                if (rows.getJSONObject(j).optString("Name").equals(attribute.optString("Name"))) {
                    row = rows.getJSONObject(j);
                }
            }
            if (row == null) {
                row = new JSONObject().put("Category", attribute.optString("Category")).put("Name", attribute.optString("Name"))
                        .put("Values", new JSONArray());
                rows.put(row);
            }
            String oldValue = value(row.optJSONArray("Values"));
            String newValue = value(attribute.optJSONArray("Values"));
            row.put("Values", attribute.optJSONArray("Values") == null ? new JSONArray() : attribute.getJSONArray("Values"));
            row.put("LastChangedDate", iso(now));
            if (!oldValue.equals(newValue)) {
                JSONArray requests = row.optJSONArray("ChangeRequests");
                if (requests == null) {
                    requests = new JSONArray();
                    row.put("ChangeRequests", requests);
                }
                requests.put(new JSONObject().put("ChangeRequestId", "CR-" + competitorId + "-" + now + "-" + i)
                        .put("Status", 0).put("ChangeRequestDate", "/Date(" + now + ")/")
                        .put("LastStatusChangedDate", "/Date(" + now + ")/").put("OldValue", oldValue)
                        .put("NewValue", newValue).put("ChangeRequestUserId", param.optString("UserId"))
                        .put("ChangeRequestUserName", param.optString("UserName")));
            }
            String field = listField(attribute.optString("Name"));
            if (field != null) {
                entry.put(field, newValue);
            }
        }
        entry.put("MasterDataChangedDate", iso(now));
        return LocalBackend.Response.ok(new JSONObject().put("HasError", false).put("CompetitorId", competitorId));
    }

    // The attributes that the competitor list shows.
    private static String listField(String attribute) {
        switch (attribute) {
            case "Site_Name":
                return "Name";
            case "Site_Address":
                return "Street";
            case "City_Name":
                return "City";
            case "Country_Code":
                return "Country";
            default:
                return null;
        }
    }

    // The value of a row: the selected one, or the last one when none is selected.
    private static String value(JSONArray values) throws JSONException {
        String value = "";
        boolean selected = false;
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            if (item.optBoolean("Selected") || !selected) {
                value = item.optString("Value");
                selected = selected || item.optBoolean("Selected");
            }
        }
        return value;
    }

    private static String newShipTo(LocalBackend backend) throws JSONException {
        int highest = 20000;
        JSONArray sites = sites(backend);
        for (int i = 0; i < sites.length(); i++) {
            JSONArray competitors = sites.getJSONObject(i).optJSONArray("AssignedCompetitorSites");
            for (int j = 0; competitors != null && j < competitors.length(); j++) {
                try {
                    highest = Math.max(highest, Integer.parseInt(competitors.getJSONObject(j).optString("ShipTo")));
                } catch (NumberFormatException e) {
                    // other numbering: not counted
                }
            }
        }
        return String.valueOf(highest + 1);
    }

    private static LocalBackend.Response fault(int code) throws JSONException {
        return LocalBackend.Response.ok(new JSONObject().put("HasError", true)
                .put("Faults", new JSONArray().put(new JSONObject().put("Code", code))));
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
