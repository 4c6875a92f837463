/*
 * A lazily created singleton that turns a localized JSON array, looked up by category through
 * LocalizationUtils, into id/name pairs. Both methods read each element's id and name and fall
 * back to the id when the name is empty. loadSites returns KeyValue pairs and loadSiteNames
 * returns only the display strings. A missing array gives an empty result in both.
 */
package app.net;

import android.content.Context;

import app.config2.LocalizationUtils;
import app.core.StringUtils;
import app.http.HeaderList;
import app.model3.KeyValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads id/name entries from localized JSON arrays.
 */
public class SiteRepository {
    private static SiteRepository instance;
    private final HeaderList cache = new HeaderList();

    private SiteRepository() {
        // Singleton pattern
    }

    public static SiteRepository getInstance() {
        if (instance == null) {
            instance = new SiteRepository();
        }
        return instance;
    }
    
    public ArrayList loadSites(Context context, String category) {
        JSONArray sites = LocalizationUtils.getTranslationArray(context, category);
        ArrayList<KeyValue> result = new ArrayList<>();
        if (sites != null) {
            for (int i = 0; i < sites.length(); i++) {
                try {
                    // An element that is not a JSON object throws JSONException and is skipped, so
                    // the returned list can be shorter than the array.
                    JSONObject json = sites.getJSONObject(i);
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = json.optString("id");
                    keyValue.value = json.optString("name");
                    // For {"id":"12"} with no name, optString returns "" and the value becomes
                    // "12".
                    if (StringUtils.isEmpty(keyValue.value)) {
                        keyValue.value = keyValue.key;
                    }
                    result.add(keyValue);
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    public String[] loadSiteNames(Context context, String category) {
        JSONArray sites = LocalizationUtils.getTranslationArray(context, category);
        String[] result;
        if (sites == null) {
            result = new String[0];
        } else {
            // The array is sized to the JSON length, so a skipped element leaves a null slot
            // instead of shortening the result.
            result = new String[sites.length()];
            for (int i = 0; i < sites.length(); i++) {
                try {
                    JSONObject json = sites.getJSONObject(i);
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = json.optString("id");
                    keyValue.value = json.optString("name");
                    if (StringUtils.isEmpty(keyValue.value)) {
                        keyValue.value = keyValue.key;
                    }
                    result[i] = keyValue.value;
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }
}
