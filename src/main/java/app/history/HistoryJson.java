/*
 * Converts between a JSON payload and lists of SyncState records, in both directions. parseHistory
 * reads each entry of the response's "value" array into a SyncState, with dates converted by
 * DateUtils, and returns only the entries whose "IsHistoric" value is false. buildHistoryJson goes
 * the other way and writes each record's fields back under the same keys. Its output also adds the
 * given string as "ShipTo" and stamps "ChangedDate" with the current time.
 */
package app.history;

import android.content.Context;

import app.core.DateUtils;

import app.model2.Counter;
import app.model2.SyncState;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HistoryJson {
    public static ArrayList parseHistory(Context context, String str) throws JSONException {
        ArrayList<SyncState> arrayList = new ArrayList<>();
        // Entries are read only from the "value" array of the top-level object; other keys in the
        // response are ignored.
        JSONArray jSONArray = new JSONObject(str).optJSONArray("value");
        int length = jSONArray.length();
        new Counter().setVersion(0L);
        for (int i = 0; i < length; i++) {
            SyncState syncState = new SyncState();
            // 2001-01-01T00:00:00Z as a default, replaced by "ChangedDate" below
            syncState.setDuration(978307200000L);
            JSONObject jSONObject = (JSONObject) jSONArray.get(i);
            syncState.setStartTime(DateUtils.parseDate(jSONObject.optString("FromDateTime")));
            syncState.setDuration(DateUtils.parseDate(jSONObject.optString("ChangedDate")));
            syncState.setEndTime(DateUtils.parseDate(jSONObject.optString("ToDateTime")));
            syncState.setTag(jSONObject.optString("Description"));
            syncState.setDirty(jSONObject.optBoolean("IsHistoric"));
            // A missing "Key" yields an empty label rather than failing.
            syncState.setLabel(jSONObject.optString("Key", ""));
            // Unlike the opt* reads, getBoolean throws JSONException when "IsOpening" is absent or
            // not a boolean, so one bad entry aborts the whole parse.
            syncState.setEnabled(jSONObject.getBoolean("IsOpening"));
            // "IsHistoric" was stored through setDirty; when it is true the entry is dropped, and
            // when it is absent optBoolean gives false, so the entry is kept.
            if (!syncState.isDirty()) {
                arrayList.add(syncState);
            }
        }
        return arrayList;
    }

    public static String buildHistoryJson(ArrayList<SyncState> arrayList, String str) throws JSONException {
        // A single record is written as a bare object rather than a one-element array, so callers
        // receive different JSON shapes depending on the list size.
        if (arrayList.size() == 1) {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("Description", arrayList.get(0).getTag());
            jSONObject.put("IsOpening", arrayList.get(0).isEnabled());
            jSONObject.put("FromDateTime", DateUtils.formatDate(arrayList.get(0).getStartTime()));
            jSONObject.put("ShipTo", str);
            // "ChangedDate" is always the time of building, not the date parsed into the record's
            // duration field.
            jSONObject.put("ChangedDate", DateUtils.formatDate(System.currentTimeMillis()));
            jSONObject.put("ToDateTime", DateUtils.formatDate(arrayList.get(0).getEndTime()));
            jSONObject.put("Key", arrayList.get(0).getLabel());
            jSONObject.put("IsHistoric", arrayList.get(0).isDirty());
            return JSONObjectInstrumentation.toString(jSONObject);
        }
        if (arrayList.size() > 1) {
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < arrayList.size(); i++) {
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("ShipTo", str);
                jSONObject2.put("Description", arrayList.get(i).getTag());
                jSONObject2.put("IsOpening", arrayList.get(i).isEnabled());
                jSONObject2.put("FromDateTime", DateUtils.formatDate(arrayList.get(i).getStartTime()));
                jSONObject2.put("ChangedDate", DateUtils.formatDate(arrayList.get(i).getDuration()));
                jSONObject2.put("ChangedDate", DateUtils.formatDate(System.currentTimeMillis()));
                jSONObject2.put("ToDateTime", DateUtils.formatDate(arrayList.get(i).getEndTime()));
                jSONObject2.put("Key", arrayList.get(i).getLabel());
                jSONObject2.put("IsHistoric", arrayList.get(i).isDirty());
                jSONArray.put(jSONObject2);
            }
            return JSONArrayInstrumentation.toString(jSONArray);
        }
        // An empty list produces an empty string instead of "[]".
        return "";
    }
}
