/*
 * Resolves display texts and settings from locale-specific JSON files read through AssetReader,
 * with bundled string resources as fallbacks for some keys. buildFileName names the gsd,
 * translation and cf files by adding the country-language key selected in PreferenceStore, while
 * Login.json has one fixed name. The parsed files are kept in four static fields shared by every
 * method. loadConfigFiles and reloadConfigFiles fill them in one pass, and each lookup loads its
 * own file when its field is null. A cached file stays in use until clearCachedJson or
 * reloadConfigFiles runs, so a language change only shows after one of them; setUrduLocale and
 * resetToDefaultLocale switch the locale of the Android resources themselves.
 */
package app.config2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.config.PreferenceStore;
import app.core.StringUtils;
import app.model3.KeyValue;
import app.parser2.ResponseParser;
import app.storage.AssetReader;

import com.cynovia.sitibv.retailsitemanager.R;

import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalizationUtils {


    /**
     * Parsed gsd file. Null means it is not loaded, was cleared, or failed to read or parse, and
     * getGsdString then tries to load it again. Being static, one copy is shared by every Context.
     */
    private static JSONObject gsdJson = null;
    /**
     * Parsed translation file behind getTranslationArray, getLanguageName and getTranslatedString;
     * a null value makes the next of these calls reload it.
     */
    private static JSONObject translationJson = null;
    /**
     * Parsed cf file, which getConfigValue loads when this field is null.
     */
    private static JSONObject cfJson = null;
    /**
     * Parsed Login.json. Its file name has no language part, and clearCachedJson leaves this cache
     * loaded.
     */
    private static JSONObject loginJson = null;

    /**
     * Parses the gsd, translation, cf and Login.json files, in that order, into the static caches.
     * A missing file nulls its cache and returns "" at once, so the files after it are not read in
     * that call. A file that exists but does not parse nulls its cache and loading goes on. For
     * example, if only the cf file is absent, gsd and translation are cached, cf becomes null,
     * loginJson keeps its previous value and the result is "".
     */
    public static String loadConfigFiles(Context ctx) {
        String fname = buildFileName(ctx, "gsd", ".json");
        String content = "";

        try {
            content = AssetReader.readFile(ctx, fname);
            gsdJson = new JSONObject(content);
        } catch (FileNotFoundException e) {
            gsdJson = null;
            return "";
        } catch (JSONException e) {
            gsdJson = null;
        }

        fname = buildFileName(ctx, "translation", ".json");

        try {
            content = AssetReader.readFile(ctx, fname);
            translationJson = new JSONObject(content);
        } catch (FileNotFoundException e) {
            translationJson = null;
            return "";
        } catch (JSONException e) {
            translationJson = null;
        }

        fname = buildFileName(ctx, "cf", ".json");

        try {
            content = AssetReader.readFile(ctx, fname);
            cfJson = new JSONObject(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cfJson = null;
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            cfJson = null;
        }

        fname = "Login.json";

        try {
            content = AssetReader.readFile(ctx, fname);
            loginJson = new JSONObject(content);
        } catch (FileNotFoundException e) {
            loginJson = null;
            return "";
        } catch (JSONException e) {
            loginJson = null;
        }

        // content still holds the raw text of Login.json when that text failed to parse, because
        // the JSONException branch does not reset it.
        return content;
    }


    /**
     * Drops the gsd, translation and cf caches, so the next lookup re-reads the files named for
     * the language key selected at that moment.
     */
    public static void clearCachedJson() {
        gsdJson = null;
        translationJson = null;
        cfJson = null;

    }

    /**
     * Returns the value found under sectionKey and then key in the cf file. Any exception from
     * reading, parsing or the nested lookup returns key itself instead.
     */
    public static String getConfigValue(Context ctx, String sectionKey,
                                        String key) {

        String content;
        try {
            // The file is read only while the cache is null, so once cf is cached, a new language
            // key has no effect here until the cache is cleared or reloaded.
            if (cfJson == null) {
                String fname = buildFileName(ctx, "cf", ".json");
                content = AssetReader.readFile(ctx, fname);
                cfJson = new JSONObject(content);
            }

            return ResponseParser.getNestedString(cfJson, sectionKey, key);
        } catch (Exception e) {
            return key;
        }
    }

    /**
     * Builds the asset name as prefix, underscore, the trimmed language key with its inner spaces
     * turned into underscores, then the extension. For "gsd", key " fr CA " and ".json", the
     * result is "gsd_fr_CA.json". The extension sits inside the conditional, so a null key gives
     * just "gsd_".
     */
    public static String buildFileName(Context ctx, String fprefix, String fext) {
        String lcid = PreferenceStore.getInstance().getSelectedCountryLangKey(ctx);
        return fprefix + "_" + (lcid == null ? "" : lcid.trim().replace(" ", "_") + fext);
    }

    /**
     * Returns the Organisational_Affiliation_ translation array as strings. A missing or non-array
     * section gives an empty array.
     */
    public static String[] getOrganisationalAffiliations(Context ctx) {
        String section = "Organisational_Affiliation_";
        JSONArray jsonArr = getTranslationArray(ctx, section);
        if (jsonArr == null) {
            return new String[0];
        } else {
            String[] result = new String[jsonArr.length()];
            for (int i = 0; i < jsonArr.length(); i++) {
                try {
                    // An element that getString rejects leaves its slot null, so the result keeps
                    // the array's full length.
                    result[i] = jsonArr.getString(i);
                } catch (JSONException e) {
                }
            }

            return result;
        }
    }

    /**
     * Returns the array under sectionKey in the translation file, loading the file on first use. A
     * read or parse failure gives a new empty JSONArray. A missing key or a non-array value gives
     * null from optJSONArray, so callers must handle both cases.
     */
    public static JSONArray getTranslationArray(Context ctx, String sectionKey) {


        String content;
        String fname = buildFileName(ctx, "translation", ".json");
        try {
            if (translationJson == null) {

                content = AssetReader.readFile(ctx, fname);

                translationJson = new JSONObject(content);
            }

            return translationJson.optJSONArray(sectionKey);
        } catch (java.io.FileNotFoundException e) {
            return new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Maps each object in the section to its "name" field, using its "id" when StringUtils.isEmpty
     * reports the name empty. Elements that are not objects leave null slots at their positions.
     */
    public static String[] getStringArray(Context ctx, String sectionKey) {
        JSONArray jsonArr = getTranslationArray(ctx, sectionKey);
        if (jsonArr == null) {
            return new String[0];
        } else {
            String[] result = new String[jsonArr.length()];


            for (int i = 0; i < jsonArr.length(); i++) {
                try {
                    JSONObject obj = jsonArr.getJSONObject(i);

                    // The KeyValue is only a local holder for id and name; nothing outside the
                    // loop keeps it.
                    KeyValue item = new KeyValue();

                    item.key = obj.optString("id");
                    item.value = obj.optString("name");

                    if (StringUtils.isEmpty(item.value))
                        item.value = item.key;

                    result[i] = item.value;

                } catch (JSONException e) {

                }
            }

            return result;
        }
    }

    /**
     * Compares name, ignoring case, with each object's "id" field and returns the position of the
     * first match. A missing section, no match and a match at position zero all return 0. For
     * example, "uk" in [{"id":"FR"},{"id":"UK"}] gives 1, while "DE" gives 0.
     */
    public static int getIndexByName(Context ctx, String sectionKey,
                                     String name) {

        JSONArray jsonArray = getTranslationArray(ctx, sectionKey);
        if (jsonArray == null)
            return 0;
        else {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    KeyValue item = new KeyValue();

                    item.key = obj.optString("id");
                    item.value = obj.optString("name");

                    if (name.equalsIgnoreCase(item.key)) {
                        return i;
                    }

                } catch (JSONException e) {

                }
            }
        }
        return 0;

    }

    /**
     * Returns key unchanged when PreferenceStore reports gsd translation disabled. Otherwise it
     * looks up sectionKey and then key in the gsd file, loading it on first use. On a
     * JSONException it retries with the key upper-cased, for example "site" and then "SITE".
     */
    public static String getGsdString(Context ctx, String sectionKey,
                                      String key) {
        String content = key;

        if (PreferenceStore.getInstance().isGsdTranslationEnabled(ctx)) {
            try {
                if (gsdJson == null) {

                    String fname = buildFileName(ctx, "gsd", ".json");
                    content = AssetReader.readFile(ctx, fname);
                    gsdJson = new JSONObject(content);
                }

                try {
                    content = ResponseParser.readNestedString(gsdJson, sectionKey, key);
                } catch (JSONException e) {
                    // A JSONException from this retry goes to the outer catch, which sets the
                    // result back to key.
                    content = ResponseParser.readNestedString(gsdJson, sectionKey, key.toUpperCase());
                }

            } catch (Exception e) {
                content = key;
            }
        }
        return content;

    }

    /**
     * Returns what ResponseParser.getLcid reads from the translation file, loading the file on
     * first use, or "" on any failure.
     */
    public static String getLanguageName(Context ctx) {
        String fname = buildFileName(ctx, "translation", ".json");
        String content;
        String result = "";

        try {
            if (translationJson == null) {

                content = AssetReader.readFile(ctx, fname);
                translationJson = new JSONObject(content);
            }

            result = ResponseParser.getLcid(translationJson);
        } catch (java.io.FileNotFoundException e) {
            result = "";
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    /**
     * Returns the "name" of the first object whose "id" equals id, ignoring case. A missing
     * section or no match gives "". A matching object without a name also gives "", since
     * optString supplies "" for absent fields.
     */
    public static String getNameById(Context ctx, String sectionKey, String id) {
        JSONArray jsonArray = getTranslationArray(ctx, sectionKey);
        if (jsonArray == null)
            return "";
        else {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    KeyValue item = new KeyValue();

                    item.key = obj.optString("id");
                    item.value = obj.optString("name");

                    if (id.equalsIgnoreCase(item.key)) {
                        return item.value;
                    }

                } catch (JSONException e) {

                }
            }
        }
        return "";
    }

    /**
     * Reads sectionKey and then key under the top-level "android" object of Login.json, loading
     * the file on first use. On any failure, only "emailid" and "email_hint" fall back to bundled
     * string resources, and every other key gives "". isRightToLeft, getPermissionString and
     * getFingerprintString all build on this result.
     */
    public static String getLoginValue(Context ctx, String sectionKey, String key) {
        String content = "";
        String result;

        try {
            String fname = "Login.json";
            if (loginJson == null) {

                content = AssetReader.readFile(ctx, fname);
                loginJson = new JSONObject(content);
            }

            // getJSONObject throws when "android" is absent, which sends the call into the
            // fallbacks below.
            JSONObject jsonObj = loginJson.getJSONObject("android");
            result = ResponseParser.fetchNestedString(jsonObj, sectionKey, key);
        } catch (java.io.FileNotFoundException e) {
            // Both catch branches apply the same fallback, so callers cannot tell a missing file
            // from a parse or lookup error.
            if (key.equals("emailid"))
                result = ctx.getString(R.string.emailid);
            else if (key.equals("email_hint"))
                result = ctx.getString(R.string.email_hint);
            else
                result = "";
        } catch (Exception e) {
            if (key.equals("emailid"))
                result = ctx.getString(R.string.emailid);
            else if (key.equals("email_hint"))
                result = ctx.getString(R.string.email_hint);
            else
                result = "";
        }

        return result;
    }


    /**
     * The reverse of getNameById: compares name, ignoring case, with each object's "name" and
     * returns that object's "id", or "" when nothing matches.
     */
    public static String getIdByName(Context ctx, String sectionKey,
                                     String name) {

        JSONArray jsonArray = getTranslationArray(ctx, sectionKey);
        if (jsonArray == null) {
            return "";
        } else {

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    KeyValue item = new KeyValue();

                    item.key = obj.optString("id");
                    item.value = obj.optString("name");

                    if (name.equalsIgnoreCase(item.value)) {
                        return item.key;
                    }

                } catch (JSONException e) {

                }
            }
        }
        return "";


    }

    /**
     * Looks up sectionKey and then key in the translation file, loading it on first use. When the
     * file cannot be read or parsed, the method returns "" at once and the bundled fallbacks below
     * are skipped. The fallbacks apply only when the lookup itself returns "".
     */
    public static String getTranslatedString(Context ctx, String sectionKey,
                                             String key) {
        String content;
        String result;
        String fname = buildFileName(ctx, "translation", ".json");
        try {
            if (translationJson == null) {

                content = AssetReader.readFile(ctx, fname);
                translationJson = new JSONObject(content);
            }
            result = ResponseParser.lookupTranslation(translationJson, sectionKey, key);
        } catch (Exception e) {
            return "";
        }


        // Each listed key falls back to a bundled string resource, mostly one of the same name. A
        // few map elsewhere: "standard_trading" uses Forecourt_opening_hours, "feedback_submit"
        // uses Submit_Button and "national_offer_settings" uses change_all_settings. Keys not
        // listed stay "". These checks use equals, so they are case-sensitive, unlike the id and
        // name lookups above.
        if (result.equals("") && key.equals("Minumum_Five_digits_error_message")) {
            result = ctx.getString(R.string.Minumum_Five_digits_error_message);
        } else if (result.equals("") && key.equals("standard_trading")) {
            result = ctx.getString(R.string.Forecourt_opening_hours);
        } else if (result.equals("") && key.equals("Forecourt_opens")) {
            result = ctx.getString(R.string.Forecourt_opens);
        } else if (result.equals("") && key.equals("Add_forecourt_opening_hour")) {
            result = ctx.getString(R.string.Add_forecourt_opening_hour);
        } else if (result.equals("") && key.equals("Apply_this_to_shop_opening_hour")) {
            result = ctx.getString(R.string.Apply_this_to_shop_opening_hour);
        } else if (result.equals("") && key.equals("Shop_hours_key")) {
            result = ctx.getString(R.string.Shop_hours_key);
        } else if (result.equals("") && key.equals("Add_shop_opening_hour")) {
            result = ctx.getString(R.string.Add_shop_opening_hour);
        } else if (result.equals("") && key.equals("Shop_opens")) {
            result = ctx.getString(R.string.Shop_opens);
        } else if (result.equals("") && key.equals("smd_openinghours_edit_msg")) {
            result = ctx.getString(R.string.smd_openinghours_edit_msg);
        } else if (result.equals("") && key.equals("shopOningHoursErrorMessage")) {
            result = ctx.getString(R.string.shopOningHoursErrorMessage);
        } else if (result.equals("") && key.equals("four_digit_precision_error")) {
            result = ctx.getString(R.string.four_digit_precision_error);
        } else if (result.equals("") && key.equals(ConfigKeys.selectOneSubfacilityError)) {
            result = ctx.getString(R.string.select_one_subfacility_error);
        } else if (result.equals("") && key.equals("more_options")) {
            result = ctx.getString(R.string.more_options);
        } else if (result.equals("") && key.equals("shop_hours_toggle_message")) {
            result = ctx.getString(R.string.shop_hours_toggle_message);
        } else if (result.equals("") && key.equals("feedback_message")) {
            result = ctx.getString(R.string.feedback_message);
        } else if (result.equals("") && key.equals("feedback_success_message")) {
            result = ctx.getString(R.string.feedback_success_message);
        } else if (result.equals("") && key.equals("feedback_not_now")) {
            result = ctx.getString(R.string.feedback_not_now);
        } else if (result.equals("") && key.equals("feedback_submit")) {
            result = ctx.getString(R.string.Submit_Button);
        } else if (result.equals("") && key.equals("feedback_dismiss")) {
            result = ctx.getString(R.string.feedback_dismiss);
        } else if (result.equals("") && key.equals("string_exit_double_press")) {
            result = ctx.getString(R.string.string_exit_double_press);
        } else if (result.equals("") && key.equals("string_error_header")) {
            result = ctx.getString(R.string.string_login_error_title);
        } else if (result.equals("") && key.equals("string_wrong_username_password")) {
            result = ctx.getString(R.string.string_wrong_username_password);
        } else if (result.equals("") && key.equals("site_offers")) {
            result = ctx.getString(R.string.site_offers);
        } else if (result.equals("") && key.equals("site_offer_hint_message")) {
            result = ctx.getString(R.string.site_offer_hint_message);
        } else if (result.equals("") && key.equals("pending_offers")) {
            result = ctx.getString(R.string.pending_offers);
        } else if (result.equals("") && key.equals("opted_in_offers")) {
            result = ctx.getString(R.string.opted_in_offers);
        } else if (result.equals("") && key.equals("opted_out_offers")) {
            result = ctx.getString(R.string.opted_out_offers);
        } else if (result.equals("") && key.equals("site_no_offers")) {
            result = ctx.getString(R.string.site_no_offers);
        } else if (result.equals("") && key.equals("offers_something_went_wrong")) {
            result = ctx.getString(R.string.offers_something_went_wrong);
        } else if (result.equals("") && key.equals("no_pending_offers_error")) {
            result = ctx.getString(R.string.no_pending_offers_error);
        } else if (result.equals("") && key.equals("no_optedin_offers_error")) {
            result = ctx.getString(R.string.no_optedin_offers_error);
        } else if (result.equals("") && key.equals("no_optedout_offers_error")) {
            result = ctx.getString(R.string.no_optedout_offers_error);
        } else if (result.equals("") && key.equals("offer_details")) {
            result = ctx.getString(R.string.offer_details);
        } else if (result.equals("") && key.equals("string_participate")) {
            result = ctx.getString(R.string.string_participate);
        } else if (result.equals("") && key.equals("string_optout")) {
            result = ctx.getString(R.string.string_optout);
        } else if (result.equals("") && key.equals("offer_validity_message")) {
            result = ctx.getString(R.string.offer_validity_message);
        } else if (result.equals("") && key.equals("optingin_progress")) {
            result = ctx.getString(R.string.optingin_progress);
        } else if (result.equals("") && key.equals("optingout_progress")) {
            result = ctx.getString(R.string.optingout_progress);
        } else if (result.equals("") && key.equals("string_optin_success")) {
            result = ctx.getString(R.string.string_optin_success);
        } else if (result.equals("") && key.equals("string_optout_success")) {
            result = ctx.getString(R.string.string_optout_success);
        } else if (result.equals("") && key.equals("optin_fail")) {
            result = ctx.getString(R.string.optin_fail);
        } else if (result.equals("") && key.equals("optout_fail")) {
            result = ctx.getString(R.string.optout_fail);
        } else if (result.equals("") && key.equals("no_pending_offers")) {
            result = ctx.getString(R.string.no_pending_offers);
        } else if (result.equals("") && key.equals("site_offers_locale")) {
            result = ctx.getString(R.string.site_offers_locale);
        } else if (result.equals("") && key.equals("digital_offer_prefereces")) {
            result = ctx.getString(R.string.digital_offer_prefereces);
        } else if (result.equals("") && key.equals("national_offer_settings")) {
            result = ctx.getString(R.string.change_all_settings);
        } else if (result.equals("") && key.equals("fetching_offer_details")) {
            result = ctx.getString(R.string.fetching_offer_details);
        } else if (result.equals("") && key.equals("submitting_offer_details")) {
            result = ctx.getString(R.string.submitting_offer_details);
        } else if (result.equals("") && key.equals("offer_submit_success")) {
            result = ctx.getString(R.string.offer_submit_success);
        } else if (result.equals("") && key.equals("offer_submit_failure")) {
            result = ctx.getString(R.string.offer_submit_failure);
        } else if (result.equals("") && key.equals("offer_fetch_error")) {
            result = ctx.getString(R.string.offer_fetch_error);
        } else if (result.equals("") && key.equals("submission_cancel_confirmation")) {
            result = ctx.getString(R.string.submission_cancel_confirmation);
        } else if (result.equals("") && key.equals("expiry_date")) {
            result = ctx.getString(R.string.expiry_date);
        } else if (result.equals("") && key.equals("string_country")) {
            result = ctx.getString(R.string.string_country);
        }

        return result;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing entry,
     * which comes back as "", counts as false.
     */
    public static boolean isRightToLeft(Context ctx, String sectionKey) {
        return Boolean.parseBoolean(getLoginValue(ctx, sectionKey, "isRightToLeft"));
    }

    /**
     * Reads key from Login.json through getLoginValue. Only when that gives "" does it fall back
     * to a bundled resource, which exists for six permission keys; any other key stays "".
     */
    public static String getPermissionString(Context ctx, String sectionKey,
                                             String key) {
        String result;

        result = getLoginValue(ctx, sectionKey, key);

        if (result.equals("")) {
            if (key.equals("permanently_denied_permission_request_string")) {

                result = ctx.getString(R.string.permanently_denied_permission_request_string);
            } else if (key.equals("permanently_denied_permissions_request_string")) {
                result = ctx.getString(R.string.permanently_denied_permissions_request_string);
            } else if (key.equals("permission_request_string")) {
                result = ctx.getString(R.string.permission_request_string);
            } else if (key.equals("permissions_request_string")) {
                result = ctx.getString(R.string.permissions_request_string);
            } else if (key.equals("permission_grant_proceed")) {
                result = ctx.getString(R.string.permission_grant_proceed);
            } else if (key.equals("enable_string")) {
                result = ctx.getString(R.string.enable_string);
            }
        }
        return result;
    }

    /**
     * Follows the same pattern for fingerprint texts. Twelve keys fall back to bundled resources,
     * and the last two keys return their own English wording as the text.
     */
    public static String getFingerprintString(Context ctx, String sectionKey,
                                              String key) {
        String result;
        result = getLoginValue(ctx, sectionKey, key);

        if (result.equals("")) {
            if (key.equals("finger_cancel")) {
                result = ctx.getString(R.string.finger_cancel);
            } else if (key.equals("finger_use_password")) {
                result = ctx.getString(R.string.finger_use_password);
            } else if (key.equals("finger_sign_in")) {
                result = ctx.getString(R.string.finger_sign_in);
            } else if (key.equals("fingerprint_description")) {
                result = ctx.getString(R.string.fingerprint_description);
            } else if (key.equals("fingerprint_hint")) {
                result = ctx.getString(R.string.fingerprint_hint);
            } else if (key.equals("fingerprint_not_recognized")) {
                result = ctx.getString(R.string.fingerprint_not_recognized);
            } else if (key.equals("fingerprint_success")) {
                result = ctx.getString(R.string.fingerprint_success);
            } else if (key.equals("use_fingerprint_to_authenticate_title")) {
                result = ctx.getString(R.string.use_fingerprint_to_authenticate_title);
            } else if (key.equals("finger_help_string_too_fast")) {
                result = ctx.getString(R.string.finger_help_string_too_fast);
            } else if (key.equals("finger_help_string_sensor_dirty")) {
                result = ctx.getString(R.string.finger_help_string_sensor_dirty);
            } else if (key.equals("finger_wrong_username_message")) {
                result = ctx.getString(R.string.finger_wrong_username_message);
            } else if (key.equals("finger_empty_username_message")) {
                result = ctx.getString(R.string.finger_empty_username_message);
            } else if (key.equals("Fingerprint authentication.")) {
                result = "Fingerprint authentication.";
            } else if (key.equals("Fingerprint based authentication can not be used")) {
                result = "Fingerprint based authentication can not be used";
            }

        }
        return result;
    }

    /**
     * Shorthand for getTranslatedString with the section fixed to "Others".
     */
    public static String getOthersString(Context ctx, String key) {
        return getTranslatedString(ctx, "Others", key);
    }

    // The stock screens read the same texts under these names.
    public static String getText(Context ctx, String key) {
        return getOthersString(ctx, key);
    }

    /**
     * Passes straight to getTranslatedString with the given section.
     */
    public static String getGroupText(Context ctx, String sectionKey, String key) {
        return getTranslatedString(ctx, sectionKey, key);
    }

    /**
     * Behaves exactly like getGroupText.
     */
    public static String getSectionText(Context ctx, String sectionKey, String key) {
        return getTranslatedString(ctx, sectionKey, key);
    }

    // Reloads all cached config files without aborting when one is missing
    public static void reloadConfigFiles(Context ctx) {
        // Each file is tried on its own, and nothing is returned. A missing or unparseable file
        // nulls only its own cache, and the matching lookup tries to load it again on its next
        // call.
        String fname = buildFileName(ctx, "gsd", ".json");

        try {
            String content = AssetReader.readFile(ctx, fname);
            gsdJson = new JSONObject(content);
        } catch (FileNotFoundException | JSONException e) {
            gsdJson = null;
        }

        fname = buildFileName(ctx, "translation", ".json");

        try {
            String content = AssetReader.readFile(ctx, fname);
            translationJson = new JSONObject(content);
        } catch (FileNotFoundException | JSONException e) {
            translationJson = null;
        }

        try {
            String content = AssetReader.readFile(ctx, buildFileName(ctx, "cf", ".json"));
            cfJson = new JSONObject(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cfJson = null;
        } catch (JSONException e) {
            e.printStackTrace();
            cfJson = null;
        }

        try {
            String content = AssetReader.readFile(ctx, "Login.json");
            loginJson = new JSONObject(content);
        } catch (FileNotFoundException | JSONException e) {
            loginJson = null;
        }
    }

    /**
     * Sets the locale of ctx's Resources to Urdu, so later lookups through those Resources use
     * "ur"-qualified resources where the app has them. The JVM default Locale is not changed.
     */
    public static void setUrduLocale(Context ctx) {
        Resources resources = ctx.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale("ur");
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Points the resource configuration back at the JVM default Locale, which setUrduLocale never
     * changes, so this undoes that switch. The Configuration is read from the base context's
     * Resources but applied to the activity's Resources.
     */
    public static void resetToDefaultLocale(Activity activity) {
        Locale.setDefault(Locale.getDefault());
        Configuration configuration = activity.getBaseContext().getResources().getConfiguration();
        configuration.locale = Locale.getDefault();
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }


}
