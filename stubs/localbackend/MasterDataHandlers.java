/*
 * Part of the local backend (see LocalBackend): the endpoints of one area of the app, site master data.
 * GetShellSiteAttributes answers a site's attribute rows (data/master_data.json: sites.<id>.attributes), narrowed
 * to the asked categories (with their "<category> Agr" rows) and with the change requests when the selection
 * asks for them; SetShellSiteAttributes stores each sent attribute as a new change request (status 0, new) on its
 * row, so the next read shows it pending while the row keeps its value.
 */
package localbackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MasterDataHandlers {

    private static final String API = "/(prodapi|devapi)";

    private MasterDataHandlers() {
    }

    static void register(LocalBackend backend) {
        // Requests about a competitor site (RequestParam.CompetitorId) are CompetitorHandlers' (area 4).
        backend.route("POST", API + "/GetShellSiteAttributes",
                req -> competitor(req) ? CompetitorHandlers.getAttributes(backend, req) : attributes(backend, req));
        backend.route("POST", API + "/SetShellSiteAttributes",
                req -> competitor(req) ? CompetitorHandlers.setAttributes(backend, req) : changeAttributes(backend, req));
    }

    private static boolean competitor(LocalBackend.Request req) throws Exception {
        JSONObject param = new JSONObject(req.body).optJSONObject("RequestParam");
        return param != null && param.has("CompetitorId");
    }

    private static JSONObject site(LocalBackend backend, JSONObject param) throws Exception {
        return backend.data("master_data").getJSONObject("sites").optJSONObject(param.optString("SiteId"));
    }

    private static LocalBackend.Response fault(int code) throws Exception {
        return LocalBackend.Response.ok(new JSONObject().put("HasError", true)
                .put("Faults", new JSONArray().put(new JSONObject().put("Code", code))).toString());
    }

    /**
     * SelectionOption 2 lists the change requests, 3 gives values and change requests, 1 values only; Category
     * ("A,B") keeps those categories' rows, TypeValueIndex re-pointed into the answered list.
     */
    private static LocalBackend.Response attributes(LocalBackend backend, LocalBackend.Request req) throws Exception {
        JSONObject param = new JSONObject(req.body).getJSONObject("RequestParam");
        JSONObject site = site(backend, param);
        if (site == null) {
            return LocalBackend.Response.ok(new JSONObject().put("HasError", false).put("ResponseValue", new JSONArray()).toString());
        }
        int option = Integer.parseInt(String.valueOf(param.opt("SelectionOption")));
        List<String> categories = null;
        if (param.has("Category")) {
            categories = new ArrayList<>();
            for (String category : param.getString("Category").split(",")) {
                categories.add(category.trim());
                categories.add(category.trim() + " Agr");
            }
        }
        JSONArray rows = site.getJSONArray("attributes");
        Map<Integer, Integer> position = new HashMap<>();
        List<JSONObject> kept = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (categories == null || categories.contains(row.getString("Category"))) {
                position.put(i, kept.size());
                JSONObject copy = new JSONObject(row.toString());
                if (option == 1) {
                    copy.remove("ChangeRequests");
                }
                kept.add(copy);
            }
        }
        JSONArray answer = new JSONArray();
        for (JSONObject row : kept) {
            int index = row.optInt("TypeValueIndex", -1);
            if (index >= 0) {
                row.put("TypeValueIndex", position.containsKey(index) ? position.get(index) : -1);
            }
            answer.put(row);
        }
        return LocalBackend.Response.ok(new JSONObject().put("HasError", false).put("ResponseValue", answer).toString());
    }

    /** The values a row or a sent attribute stands for: the selected ones, or the only one. */
    private static String shown(JSONArray values) throws Exception {
        if (values.length() == 1) {
            return values.getJSONObject(0).optString("Value");
        }
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).optBoolean("Selected")) {
                selected.add(values.getJSONObject(i).optString("Value"));
            }
        }
        return String.join(", ", selected);
    }

    private static LocalBackend.Response changeAttributes(LocalBackend backend, LocalBackend.Request req) throws Exception {
        JSONObject request = new JSONObject(req.body);
        JSONObject param = request.getJSONObject("RequestParam");
        JSONObject site = site(backend, param);
        if (site == null) {
            return fault(404);
        }
        JSONArray rows = site.getJSONArray("attributes");
        JSONArray sent = param.getJSONArray("Attributes");
        JSONArray ids = new JSONArray();
        String now = "/Date(" + System.currentTimeMillis() + ")/";
        for (int i = 0; i < sent.length(); i++) {
            JSONObject attribute = sent.getJSONObject(i);
            JSONObject target = null;
            for (int j = 0; j < rows.length() && target == null; j++) {
                JSONObject row = rows.getJSONObject(j);
                if (row.getString("Category").equalsIgnoreCase(attribute.optString("Category"))
                        && row.getString("Name").equalsIgnoreCase(attribute.optString("Name"))) {
                    target = row;
                }
            }
            if (target == null) {
                return fault(400);
            }
            String id = "CR-" + param.getString("SiteId") + "-" + site.getInt("nextRequest");
            site.put("nextRequest", site.getInt("nextRequest") + 1);
            JSONObject change = new JSONObject()
                    .put("ChangeRequestId", id)
                    .put("ChangeRequestDate", now)
                    .put("LastStatusChangedDate", now)
                    .put("Status", 0)
                    .put("ChangeRequestUserId", param.optString("UserId"))
                    .put("ChangeRequestUserName", param.optString("UserName"))
                    .put("NewValue", shown(attribute.getJSONArray("Values")))
                    .put("OldValue", shown(target.getJSONArray("Values")));
            if (!target.has("ChangeRequests")) {
                target.put("ChangeRequests", new JSONArray());
            }
            target.getJSONArray("ChangeRequests").put(change);
            ids.put(id);
        }
        return LocalBackend.Response.ok(new JSONObject().put("HasError", false)
                .put("ResponseValue", new JSONObject().put("ChangeRequestIds", ids)).toString());
    }
}
