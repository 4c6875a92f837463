/*
 * Part of the local backend (see LocalBackend): the endpoints of area 6, customer feedback and settings.
 * - GET /{prodapi|devapi}/Feedbacks : the feedback rows matching $filter (sites, status, creation dates), sorted by
 *   $orderby, cut to $select, as {"d":{"results":[...]}}.
 * - GET /{prodapi|devapi}/Feedbacks('<id>') : one feedback as {"d":{...}} ($filter on the site applies).
 * - PATCH/MERGE/PUT/POST /{prodapi|devapi}/Feedbacks('<id>') : {"Status_Code", "Remarks"}; stores the status and adds
 *   the remark to the comment history (Additional_Notes [{text, sender, time}]); refused (409) while a row's Locked_By
 *   names who is editing it, and with no message ({"error":"locked"}) while it is locked by nobody named ("").
 * - POST /{prodapi|devapi}/User : registers the device push address sent as a JSON string body for the bearer.
 * Data: data/feedback_settings.json, {"retailSender", "feedbacks":[...], "devices":[...]}. A seed row gives its dates as
 * Created_Days_Ago / Closed_Days_Ago (days before now); they become Creation_DT / Closure_DT when first read.
 */
package localbackend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedbackSettingsHandlers {

    private static final String AREA = "feedback_settings";

    private FeedbackSettingsHandlers() {
    }

    static void register(LocalBackend backend) {
        backend.route("GET", "/(prodapi|devapi)/Feedbacks", req -> {
            JSONArray rows = ODataFilter.apply(feedbacks(backend), req.query.get("$filter"));
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                sorted.add(rows.getJSONObject(i));
            }
            String orderBy = req.query.get("$orderby");
            if (orderBy != null && !orderBy.isEmpty()) {
                String[] fields = orderBy.split(",");
                sorted.sort((a, b) -> {
                    for (String field : fields) {
                        // Each $orderby item is used whole as a field name, so an OData direction
                        // such as "Creation_DT desc" (or "asc") looks up a field no row has.
                        // optString then gives "" for every row and the rows keep their filtered
                        // order, whereas OData would sort by Creation_DT descending. Fields that
                        // are found are compared as text, so a number 10 sorts before 9, unlike
                        // OData, which compares numbers by value.
                        int cmp = a.optString(field.trim()).compareTo(b.optString(field.trim()));
                        if (cmp != 0) {
                            return cmp;
                        }
                    }
                    return 0;
                });
            }
            String select = req.query.get("$select");
            JSONArray results = new JSONArray();
            for (JSONObject row : sorted) {
                if (select == null || select.isEmpty()) {
                    results.put(row);
                } else {
                    JSONObject picked = new JSONObject();
                    for (String field : select.split(",")) {
                        picked.put(field.trim(), row.opt(field.trim()));
                    }
                    results.put(picked);
                }
            }
            return LocalBackend.Response.ok(new JSONObject().put("d", new JSONObject().put("results", results)));
        });

        backend.route("*", "/(prodapi|devapi)/Feedbacks\\('([^']*)'\\)", req -> {
            JSONObject feedback = null;
            JSONArray rows = feedbacks(backend);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).optString("Feedback_ID").equals(req.match.group(2))) {
                    feedback = rows.getJSONObject(i);
                }
            }
            if (feedback == null || !ODataFilter.matches(feedback, req.query.get("$filter"))) {
                return LocalBackend.Response.error(404, "No feedback " + req.match.group(2));
            }
            if (req.method.equals("GET") && "Fetch".equalsIgnoreCase(req.header("X-CSRF-Token"))) {
                // hands out the token an update must carry
                String token = "csrf-" + System.nanoTime();
                backend.data(AREA).put("csrfToken", token);
                return LocalBackend.Response.ok(new JSONObject().put("d", feedback)).header("X-CSRF-Token", token);
            }
            if (!req.method.equals("GET")) {
                if (!backend.data(AREA).optString("csrfToken", "-").equals(req.header("X-CSRF-Token"))) {
                    return LocalBackend.Response.error(403, "CSRF token validation failed");
                }
                if (feedback.optString("Locked_By", "-").isEmpty()) {
                    return LocalBackend.Response.json(409, new JSONObject().put("error", "locked"));
                }
                if (feedback.has("Locked_By")) {
                    return LocalBackend.Response.error(409, "Feedback " + req.match.group(2) + " is being edited by " + feedback.getString("Locked_By"));
                }
                JSONObject update = new JSONObject(req.body);
                if (update.has("Status_Code")) {
                    feedback.put("Status_Code", update.getString("Status_Code"));
                }
                String remarks = update.optString("Remarks", "");
                if (!remarks.isEmpty()) {
                    JSONArray notes = feedback.optJSONArray("Additional_Notes");
                    if (notes == null) {
                        notes = new JSONArray();
                        feedback.put("Additional_Notes", notes);
                    }
                    notes.put(new JSONObject().put("text", remarks)
                            .put("sender", backend.data(AREA).optString("retailSender"))
                            .put("time", isoDate(System.currentTimeMillis())));
                }
            }
            return LocalBackend.Response.ok(new JSONObject().put("d", feedback));
        });

        backend.route("POST", "/(prodapi|devapi)/User", req -> {
            String bearer = req.header("Authorization");
            if (bearer == null || !bearer.startsWith("Bearer ") || bearer.length() <= "Bearer ".length()) {
                return LocalBackend.Response.error(401, "No access token");
            }
            Object deviceToken = new JSONArray("[" + req.body + "]").get(0);
            JSONObject device = new JSONObject().put("DeviceToken", deviceToken)
                    .put("Registered", isoDate(System.currentTimeMillis()));
            JSONArray devices = backend.data(AREA).optJSONArray("devices");
            if (devices == null) {
                devices = new JSONArray();
                backend.data(AREA).put("devices", devices);
            }
            devices.put(device);
            return LocalBackend.Response.ok(device);
        });
    }

    /** The feedback rows, seed day offsets turned into dates. */
    private static JSONArray feedbacks(LocalBackend backend) throws JSONException {
        JSONArray rows = backend.data(AREA).optJSONArray("feedbacks");
        if (rows == null) {
            rows = new JSONArray();
            backend.data(AREA).put("feedbacks", rows);
        }
        long day = 24L * 3600L * 1000L;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.has("Created_Days_Ago")) {
                row.put("Creation_DT", isoDate(System.currentTimeMillis() - row.getLong("Created_Days_Ago") * day));
                row.remove("Created_Days_Ago");
            }
            if (row.has("Closed_Days_Ago")) {
                row.put("Closure_DT", isoDate(System.currentTimeMillis() - row.getLong("Closed_Days_Ago") * day));
                row.remove("Closed_Days_Ago");
            }
        }
        return rows;
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
