/*
 * Reads OData list answers and single answers into FeedbackEntity objects, counts open feedback
 * per site, and writes the update body. Both list readers unwrap "d" and hand each row to
 * readFeedback, so the two kinds of answer map fields the same way. parseSingleFeedback still
 * returns a list, of one entry. A missing "d" or "results" throws JSONException.
 */
package app.parser;

import app.core.DateUtils;
import app.feedback.model.FeedbackEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the OData answers of the /Feedbacks service ({"d":{"results":[...]}} for a list,
 * {"d":{...}} for one feedback) and builds the body of a feedback update.
 */
public class FeedbackParser {

    /**
     * Body of a feedback update: the new status and the comment the user adds.
     */
    public static String buildUpdateJson(String status, String remarks) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("Status_Code", status);
        body.put("Remarks", remarks);
        return body.toString();
    }

    /**
     * Open feedback per site of a $select=Retail_Site_ID,Status_Code answer.
     */
    public static LinkedHashMap<String, Integer> parseStatusSummary(String response) throws JSONException {
        // Insertion order keeps the sites in the order they first appear. Every site in the answer
        // gets a key, with 0 when none of its rows is open. Example: the rows (S1, OPEN), (S2,
        // CLOSED), (S1, open) give {S1=2, S2=0}.
        LinkedHashMap<String, Integer> openPerSite = new LinkedHashMap<String, Integer>();
        JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject row = results.getJSONObject(i);
            // A row without Retail_Site_ID is counted under the empty string, since optString
            // returns "" for a missing key.
            String siteId = row.optString("Retail_Site_ID");
            Integer count = openPerSite.get(siteId);
            // The match ignores case. A missing Status_Code reads as "" and so counts as not open.
            if (row.optString("Status_Code").equalsIgnoreCase("OPEN")) {
                openPerSite.put(siteId, count == null ? 1 : count + 1);
            } else if (count == null) {
                openPerSite.put(siteId, 0);
            }
        }
        return openPerSite;
    }

    public static ArrayList<FeedbackEntity> parseFeedbackList(String response) throws JSONException {
        ArrayList<FeedbackEntity> feedbacks = new ArrayList<FeedbackEntity>();
        JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            feedbacks.add(readFeedback(results.getJSONObject(i)));
        }
        return feedbacks;
    }

    public static ArrayList<FeedbackEntity> parseSingleFeedback(String response) throws JSONException {
        ArrayList<FeedbackEntity> feedbacks = new ArrayList<FeedbackEntity>();
        feedbacks.add(readFeedback(new JSONObject(response).getJSONObject("d")));
        return feedbacks;
    }

    private static FeedbackEntity readFeedback(JSONObject row) throws JSONException {
        FeedbackEntity entity = new FeedbackEntity();
        // The IDs and level codes default to null when absent, and the other texts default to "".
        entity.consumerFbId = row.optString("Feedback_ID", null);
        entity.bankId = row.optString("Retail_Site_ID", null);
        entity.status = row.optString("Status_Code", "");
        entity.facilityId = row.optString("Feedback_Level_1_Code", null);
        entity.itemId = row.optString("Feedback_Level_2_Code", null);
        entity.rootCause = row.optString("Root_Cause_Code", "");
        entity.typeId = row.optString("Feedback_Type_Code", "");
        entity.creationDate = DateUtils.parseDate(row.optString("Creation_DT", ""));
        String closure = row.optString("Closure_DT", "");
        // An empty value or the text "null" means there is no closure date. It is stored as -1
        // without calling DateUtils.
        entity.closureDate = closure.length() == 0 || closure.equals("null") ? -1 : DateUtils.parseDate(closure);
        entity.contactFirstName = row.optString("Contact_First_Name", "");
        entity.contactLastName = row.optString("Contact_Last_Name", "");
        entity.contactEmail = row.optString("Contact_Email", "");
        // The comment history comes as a JSON array of {text, sender, time}, kept as text the way
        // the feedback table stores it.
        Object notes = row.opt("Additional_Notes");
        // A missing key, or a value of any other type, leaves additionalNotes as FeedbackEntity
        // sets it.
        if (notes instanceof JSONArray) {
            entity.additionalNotes = notes.toString();
        } else if (notes instanceof String) {
            entity.additionalNotes = (String) notes;
        }
        entity.overflowCommentFlag = row.optBoolean("Overflow_Comment_flag", false);
        return entity;
    }
}
