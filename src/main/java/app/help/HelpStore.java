/*
 * Persists help-file lists per language in private shared preferences, with one JSON array string
 * per language key. saveHelpEntries groups the given summaries by their description and writes
 * each group as one array. loadHelpEntries parses one key's array back into SiteSummary objects.
 * Keys absent from a save are left as they were, so a save replaces only whole languages.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import survey.model.SiteSummary;

/**
 * Keeps the downloaded help files of each language: one SiteSummary per file (name = help file
 * name, description = its language key such as "UK_EN", count = sort order, timestamp = server
 * timestamp), stored as JSON in the preferences file "HelpStore", one entry per language key.
 */
public abstract class HelpStore {

    /**
     * Opened from the application context on every call rather than cached; Android returns the
     * same instance for the same name.
     */
    private static SharedPreferences preferences() {
        return MyApplication.getInstance().getAppContext().getSharedPreferences("HelpStore", Context.MODE_PRIVATE);
    }

    /** The stored help entries of a language key (empty when none were saved). */
    public static ArrayList loadHelpEntries(String languageKey) {
        ArrayList entries = new ArrayList();
        String json = preferences().getString(languageKey, null);
        // An absent key yields an empty list, never null.
        if (json == null) {
            return entries;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SiteSummary summary = new SiteSummary();
                summary.setName(item.getString("name"));
                summary.setDescription(item.getString("description"));
                summary.setCount(item.getInt("count"));
                summary.setTimestamp(item.getLong("timestamp"));
                entries.add(summary);
            }
        } catch (JSONException e) {
            // On a malformed entry, parsing stops there, and the summaries read before it are
            // still returned.
            e.printStackTrace();
        }
        return entries;
    }

    /** Saves the entries under their language keys, replacing what was stored for those keys. */
    public static void saveHelpEntries(ArrayList entries) {
        if (entries == null) {
            return;
        }
        // Insertion-ordered, so each language's array keeps the order of the input list. For
        // example, entries A(UK_EN), B(DE_DE) and C(UK_EN) give UK_EN=[A,C] and DE_DE=[B].
        java.util.LinkedHashMap<String, JSONArray> byLanguage = new java.util.LinkedHashMap<>();
        try {
            for (Object entry : entries) {
                SiteSummary summary = (SiteSummary) entry;
                JSONArray array = byLanguage.get(summary.getDescription());
                if (array == null) {
                    array = new JSONArray();
                    byLanguage.put(summary.getDescription(), array);
                }
                JSONObject item = new JSONObject();
                item.put("name", summary.getName());
                item.put("description", summary.getDescription());
                item.put("count", summary.getCount());
                // A null timestamp is stored as 0, so the getLong in loadHelpEntries always finds
                // a number.
                item.put("timestamp", summary.getTimestamp() == null ? 0L : summary.getTimestamp().longValue());
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure returns before the editor is opened, so nothing from this batch is
            // written.
            return;
        }
        SharedPreferences.Editor editor = preferences().edit();
        // putString replaces a language's whole array; a language with no entries in this batch
        // keeps its old value.
        for (java.util.Map.Entry<String, JSONArray> language : byLanguage.entrySet()) {
            editor.putString(language.getKey(), language.getValue().toString());
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values for the next load.
        editor.apply();
    }
}
