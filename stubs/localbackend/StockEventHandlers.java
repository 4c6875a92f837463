/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stock, delivery and site-event endpoints (area 7-vmife). data/vmife.json holds "events": the rows of the
 * RSMA_combined2_view (thetype STOCK, DELIVERY, STOCKOUT, TANK CLOSURE, EXCEPTIONAL SALES), one per reading,
 * delivery or site event. Reads apply $filter, $orderby and $select; the two POSTs add or change rows.
 */
final class StockEventHandlers {

    private static final String AREA = "vmife";

    private StockEventHandlers() {
    }

    static void register(LocalBackend backend) {
        // Only $filter, $orderby and $select are read here; $top, $skip and $inlinecount are
        // ignored, so every matching row comes back, whereas an OData service applies them.
        backend.route("GET", "/(prodapi|devapi)/RSMA_combined2_view", req -> {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray events = events(backend);
            for (int i = 0; i < events.length(); i++) {
                JSONObject row = events.getJSONObject(i);
                if (ODataFilter.matches(withLowerCaseNames(row), req.query.get("$filter"))) {
                    rows.add(row);
                }
            }
            orderBy(rows, req.query.get("$orderby"));
            JSONArray results = new JSONArray();
            for (JSONObject row : rows) {
                results.put(select(row, req.query.get("$select")));
            }
            return LocalBackend.Response.ok(new JSONObject().put("d", new JSONObject().put("results", results)));
        });

        // Stock readings and deliveries (entered, confirmed or unexpected).
        backend.route("POST", "/(prodapi|devapi)/PelraRio", req -> {
            JSONArray content = new JSONObject(req.body).optJSONArray("content");
            if (content == null || content.length() == 0) {
                return refuse(400, "No content");
            }
            JSONArray events = events(backend);
            JSONArray stored = new JSONArray();
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.getJSONObject(i);
                String type = item.optString("thetype");
                if (!type.equals("STOCK") && !type.equals("DELIVERY")) {
                    return refuse(400, "Unknown type " + type);
                }
                JSONObject tank = latest(events, item.optString("Site_ID"), item.optString("tank_id"), "STOCK");
                if (tank == null) {
                    return refuse(404, "No tank " + item.optString("tank_id") + " at site " + item.optString("Site_ID"));
                }
                String order = item.optString("order_number");
                JSONObject row = type.equals("DELIVERY") && !order.isEmpty() && !order.equals("0")
                        ? find(events, item.optString("Site_ID"), item.optString("tank_id"), "DELIVERY", "order_number", order) : null;
                if (row == null) {
                    row = new JSONObject();
                    events.put(row);
                }
                row.put("thetype", type)
                        .put("Site_ID", item.optString("Site_ID"))
                        .put("site_name", item.optString("site_name", tank.optString("site_name")))
                        .put("Country_Code", item.optString("Country_Code", tank.optString("Country_Code")))
                        .put("tank_id", item.optString("tank_id"))
                        .put("Product_Code", item.optString("Product_Code"))
                        .put("Product_Name", item.optString("Product_Name"))
                        .put("Capacity_Volume", tank.optLong("Capacity_Volume"))
                        .put("thevolume", Long.parseLong(item.optString("thevolume", "0")))
                        .put("thetimestamp", item.optString("thedate") + "T" + item.optString("thetime") + ":00")
                        .put("order_number", order);
                stored.put(row);
            }
            return LocalBackend.Response.json(201, new JSONObject().put("d", new JSONObject().put("results", stored)));
        });

        // Site events: stock-outs, tank closures and exceptional sales. An event already reported (same site,
        // tank, type and start) is refused as a duplicate, and nothing of the message is stored then.
        backend.route("POST", "/(prodapi|devapi)/site_event_message_view", req -> {
            JSONObject entry = new JSONObject(req.body).optJSONObject("entry");
            JSONArray properties = entry == null ? null : entry.optJSONArray("m:properties");
            if (properties == null || properties.length() == 0) {
                return refuse(400, "No m:properties");
            }
            JSONArray events = events(backend);
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < properties.length(); i++) {
                JSONObject p = properties.getJSONObject(i);
                String site = p.optString("d:site_id");
                String tankId = p.optString("d:tank_id");
                String type = p.optString("d:message_type");
                String start = p.optString("d:event_start_timestamp");
                if (site.isEmpty() || tankId.isEmpty() || start.isEmpty() || p.optString("d:reason_code").isEmpty()
                        || !(type.equals("STOCKOUT") || type.equals("TANK CLOSURE") || type.equals("EXCEPTIONAL SALES"))) {
                    return refuse(400, "Incomplete site event for tank " + tankId);
                }
                if (find(events, site, tankId, type, "event_start_timestamp", start) != null) {
                    return refuse(409, "This " + type.toLowerCase() + " of tank " + tankId + " was already reported");
                }
                JSONObject tank = latest(events, site, tankId, "STOCK");
                rows.add(new JSONObject()
                        .put("thetype", type)
                        .put("Site_ID", site)
                        .put("site_name", tank == null ? "" : tank.optString("site_name"))
                        .put("Country_Code", tank == null ? "" : tank.optString("Country_Code"))
                        .put("tank_id", tankId)
                        .put("Product_Code", p.optString("d:product_code"))
                        .put("Product_Name", p.optString("d:product_name"))
                        .put("reason_code", p.optString("d:reason_code"))
                        .put("event_start_timestamp", start)
                        .put("event_finish_timestamp", p.optString("d:event_finish_timestamp", " "))
                        .put("average_daily_sales", p.optString("d:average_daily_sales"))
                        .put("logged_by", p.optString("d:logged_by"))
                        .put("logged_date", p.optString("d:logged_date"))
                        .put("other_information", p.optString("d:other_information"))
                        .put("source_system_code", p.optString("d:source_system_code")));
            }
            JSONArray stored = new JSONArray();
            for (JSONObject row : rows) {
                events.put(row);
                stored.put(row);
            }
            return LocalBackend.Response.json(201, new JSONObject().put("d", new JSONObject().put("results", stored)));
        });
    }

    /** A refusal as this backend words it: {"Errors":["..."]}, which the app's POST error listener shows. */
    private static LocalBackend.Response refuse(int status, String message) throws JSONException {
        return LocalBackend.Response.json(status, new JSONObject().put("Errors", new JSONArray().put(message)));
    }

    private static JSONArray events(LocalBackend backend) throws JSONException {
        JSONObject data = backend.data(AREA);
        if (!data.has("events")) {
            data.put("events", new JSONArray());
        }
        return data.getJSONArray("events");
    }

    /** The filter names the view's fields in lower case (site_id), the rows carry Site_ID, Product_Code ... */
    private static JSONObject withLowerCaseNames(JSONObject row) throws JSONException {
        JSONObject view = new JSONObject(row.toString());
        for (java.util.Iterator<String> names = row.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!view.has(name.toLowerCase())) {
                view.put(name.toLowerCase(), row.get(name));
            }
        }
        return view;
    }

    /** "$orderby=logged_date desc": dates are ISO text, so text order is time order. */
    private static void orderBy(List<JSONObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        // Only the first $orderby field is used: "logged_date desc,Site_ID" splits into
        // "logged_date" and "desc,Site_ID", which is not "desc", so the sort is ascending on
        // logged_date alone; OData sorts by each listed field in turn.
        String[] parts = orderBy.trim().split("\\s+");
        String field = parts[0];
        // Values are compared as text, so numbers such as Capacity_Volume put 100 before 99, where
        // OData orders by the typed value.
        rows.sort((a, b) -> fieldText(a, field).compareTo(fieldText(b, field)));
        if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
            Collections.reverse(rows);
        }
    }

    /** The row's field of that name in any case, as text ("" when missing). */
    private static String fieldText(JSONObject row, String name) {
        for (java.util.Iterator<String> names = row.keys(); names.hasNext(); ) {
            String key = names.next();
            if (key.equalsIgnoreCase(name)) {
                return row.optString(key);
            }
        }
        return "";
    }

    private static JSONObject select(JSONObject row, String select) throws JSONException {
        if (select == null || select.trim().isEmpty()) {
            return row;
        }
        JSONObject view = withLowerCaseNames(row);
        JSONObject result = new JSONObject();
        for (String field : select.split(",")) {
            String name = field.trim();
            if (row.has(name)) {
                result.put(name, row.get(name));
            } else if (view.has(name.toLowerCase())) {
                result.put(name, view.get(name.toLowerCase()));
            }
        }
        return result;
    }

    private static JSONObject find(JSONArray events, String site, String tank, String type, String field, String value) throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject row = events.getJSONObject(i);
            if (site.equals(row.optString("Site_ID")) && tank.equals(row.optString("tank_id"))
                    && type.equals(row.optString("thetype")) && value.equals(row.optString(field))) {
                return row;
            }
        }
        return null;
    }

    /** The tank's newest row of the type (its STOCK rows give product, capacity and site name). */
    private static JSONObject latest(JSONArray events, String site, String tank, String type) throws JSONException {
        JSONObject latest = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject row = events.getJSONObject(i);
            if (site.equals(row.optString("Site_ID")) && tank.equals(row.optString("tank_id")) && type.equals(row.optString("thetype"))
                    && (latest == null || row.optString("thetimestamp").compareTo(latest.optString("thetimestamp")) > 0)) {
                latest = row;
            }
        }
        return latest;
    }
}
