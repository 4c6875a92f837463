/*
 * Stores one pending offer, an offer id with its site id, and a set of boolean flags in a private
 * SharedPreferences file named after the class. A single lazily created instance is shared, and
 * the Context only matters on the first getInstance call. saveOffer and clearPreferences write and
 * remove the offer pair together, getSavedOffer reads it back, and flags live beside it in the
 * same file.
 */
package app.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OfferPreferences {

    public static OfferPreferences instance;

    private SharedPreferences preferences;

    private final String offerIdKey = "offerId";

    private final String siteIdKey = "siteId";

    private OfferPreferences(Context context) {
        preferences = context.getSharedPreferences(OfferPreferences.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    public static OfferPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new OfferPreferences(context);
        }
        return instance;
    }

    public void saveOffer(String offerId, String siteId) {
        Log.i("OFFER_BANK_MODULE", "Saving offer id" + offerId + " and Site id: " + siteId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(offerIdKey, offerId);
        editor.putString(siteIdKey, siteId);
        // commit writes synchronously before returning, so a getSavedOffer right after sees both
        // values.
        editor.commit();
        Log.i("OFFER_BANK_MODULE", offerId + " & " + siteId + " being saved to shared Preference");
    }

    public Map getSavedOffer() {
        // Presence is tested on the offer id alone: null means none was saved; otherwise the map
        // holds the keys offerId and siteId, and siteId can be null.
        if (preferences.contains(offerIdKey)) {
            Map<String, String> offerMap = new HashMap<>();
            String offerId = preferences.getString(offerIdKey, null);
            String siteId = preferences.getString(siteIdKey, null);
            offerMap.put(offerIdKey, offerId);
            offerMap.put(siteIdKey, siteId);
            return offerMap;
        } else {
            return null;
        }
    }

    public void putFlag(String flagName, boolean flagValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(flagName, flagValue);
        editor.commit();
    }

    public boolean getFlag(String flag) {
        // A flag that was never written reads as true.
        return preferences.getBoolean(flag, true);
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public void clearPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(siteIdKey);
        editor.remove(offerIdKey);
        editor.commit();
        Log.i("OFFER_BANK_MODULE", "Clearing the notification preference");
    }
}
