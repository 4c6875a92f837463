/*
 * Downloads the app's global JSON config when a remote timestamp shows it is newer. It then copies
 * the config's settings into PreferenceStore and its country and language lists into AppState and
 * the translation cache. loadConfig drives the flow: checkConfigUpdate compares timestamps and
 * keeps the new one in pendingTimestamp, and the caller saves the file and stores that timestamp
 * before applyConfig spreads the parsed object across the apply methods. Translation, help and
 * terms files are fetched on first run or forced refresh by downloadTranslations, and for one
 * chosen "<country name> <language code>" key by loadTranslation. Results and failures go to the
 * optional ConfigListener, and AppState.configRefreshRequired is shared state read and written
 * across these methods.
 */
package app.config4;

import android.content.Context;
import android.util.Log;

import app.config.PreferenceStore;
import app.config.RemoteConfigFetcher;
import app.config3.AppConfig;
import app.config3.SyncRecord;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Logger2;
import app.core.StringUtils;
import app.country.CountryListManager;
import app.translation.TranslationDatabase;
import app.language.LanguageInfo;
import app.help.HelpStore;
import app.storage.AssetReader;
import errors.HttpStatusException;
import survey.model.SiteSummary;

import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigLoader {

    /**
     * Used for preferences, asset reads and downloads; loadConfig also casts it to
     * SplashScreenActivity to show progress.
     */
    private Context context;
    /**
     * Optional; every callback site checks it for null, so loads run silently when no listener is
     * set.
     */
    private ConfigListener listener;
    /**
     * Opened in the constructor; getCachedLanguages, prepareEntry and the save paths call
     * closeHelper after using it.
     */
    private TranslationDatabase cache;
    /**
     * Carries the remote timestamp from checkConfigUpdate to its caller, which stores it under
     * AppConfig.timestampKeyName right after saving the new config path.
     */
    private long pendingTimestamp;

    public RemoteConfigLoader(Context ctx) {
        context = ctx;
        cache = new TranslationDatabase(context);
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * downloadTranslations matches config country and language codes against these device locale
     * values.
     */
    public String getDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns the cached "<country> <language>" keys and closes the helper before returning.
     */
    public Vector getCachedLanguages() {
        Vector cachedLangs = cache.getAllCountryLanguages();
        cache.closeHelper();
        return cachedLangs;
    }

    /**
     * Lists "<country name> <language code>" pairs from the config. It prefers the saved local
     * file and downloads a fresh copy when that file cannot be read. For example, a country named
     * France with languages fr and en gives "France fr" and "France en". A parse failure returns
     * whatever was collected so far, possibly an empty list.
     */
    public ArrayList getCountryLanguages(Context context) {
        ArrayList countryLanguages = new ArrayList<>();
        // Starts empty so that a failed read or download makes getJSONArray throw below, and the
        // method returns an empty list rather than null.
        JSONObject root = new JSONObject();
        String localConfigPath = PreferenceStore.getInstance().getConfigFilePath(context);
        try {
            // the asset reader may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            String rawConfig = AssetReader.readAsset(context, localConfigPath);
            root = new JSONObject(rawConfig);
        } catch (IOException ioe) {
            try {
                String currentConfigUrl = PreferenceStore.getInstance().getCloudUrl(context);
                // A null or empty result means no update is due, so root stays empty and the
                // method returns an empty list.
                String configUrl = checkConfigUpdate(currentConfigUrl);
                if (StringUtils.isEmpty(configUrl) == false) {
                    String newConfigPath = RemoteConfigFetcher.fetchAndSave(this.context, configUrl, null);
                    if (StringUtils.isEmpty(newConfigPath) == false) {
                        PreferenceStore.getInstance().setConfigFilePath(this.context, newConfigPath);
                        // Saved after the new path, as in loadConfig, so a failed fetch leaves the
                        // old timestamp in place.
                        AppUtils.putLongPreference(this.context, AppConfig.timestampKeyName, pendingTimestamp);
                        root = readConfigObject(newConfigPath);
                    }
                }
            } catch (Exception inner) {
                // Any download or parse failure here is swallowed and root stays empty.
                inner.printStackTrace();
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        try {
            JSONArray countriesArray = root.getJSONArray("countries");
            int countryCount = countriesArray.length();
            for (int i = 0; i < countryCount; i++) {
                JSONObject countryItem = countriesArray.getJSONObject(i);
                String countryName = countryItem.getString("name");
                JSONArray langList = countryItem.getJSONArray("Languages");
                int langCount = langList.length();
                for (int j = 0; j < langCount; j++) {
                    JSONObject langObj = langList.getJSONObject(j);
                    String langCode = langObj.getString("code");
                    // Same key format as buildCountryLanguageList and the translation cache keys.
                    countryLanguages.add(countryName + " " + langCode);
                }
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        return countryLanguages;
    }

    /**
     * Runs the startup config check against defaultUrl, the timestamp JSON URL. It ends in
     * onFinish on success. On failure it calls onError with 401 for IOException, 402 for
     * JSONException, or the status code carried by HttpStatusException.
     */
    public void loadConfig(String defaultUrl) {
        try {
            // the callees may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            String configUrl = null;
            Logger2.debug("CMS", "URL " + defaultUrl);
            // An empty or missing language cache forces a refresh, so checkConfigUpdate returns a
            // URL even when the saved timestamp is current, and applyConfig downloads translations
            // again.
            Vector testLang = cache.getAllCountryLanguages();
            if (testLang != null && testLang.size() >= 1 == true) {
            } else {
                AppState.configRefreshRequired = true;
                Logger2.info("Test 2" + AppState.configRefreshRequired);
            }

            configUrl = checkConfigUpdate(defaultUrl);

            // A null or empty URL means no update, and the cached key list is then published to
            // AppState unchanged.
            if (StringUtils.isEmpty(configUrl) == false) {
                ((SplashScreenActivity) context).showProgress();
                String newConfigPath = RemoteConfigFetcher.fetchAndSave(context, configUrl, null);
                // An empty path means the download produced no file; the config path and timestamp
                // then stay as they were and applyConfig is skipped.
                if (StringUtils.isEmpty(newConfigPath) == false) {
                    PreferenceStore.getInstance().setConfigFilePath(context, newConfigPath);
                    // Recording the timestamp only at this point means a failed download is still
                    // seen as outdated on the next launch.
                    AppUtils.putLongPreference(context, AppConfig.timestampKeyName, pendingTimestamp);
                    JSONObject rootObj = readConfigObject(newConfigPath);
                    if (rootObj != null) {
                        applyConfig(rootObj);
                    }
                }
                ((SplashScreenActivity) context).hideProgress();
            } else {
                AppState.countryLanguageList = cache.getAllCountryLanguages();
            }

            // Runs whether or not a new config was downloaded.
            CountryListManager countryListManager = CountryListManager.getInstance(context);
            countryListManager.getCountryNames();

            if (listener != null) {
                listener.onFinish();
            }
        } catch (IOException ex) {
            if (listener != null) {
                listener.onError(401, ex);
            }
        } catch (JSONException ex) {
            if (listener != null) {
                listener.onError(402, ex);
            }
        } catch (HttpStatusException ex) {
            if (listener != null) {
                listener.onError(ex.getCode(), ex);
            }
        }
    }

    /**
     * Copies the settings of a freshly downloaded config. Missing scalar keys fall back to
     * defaults inside each apply method. A missing HSSE object or countries array throws
     * JSONException out to loadConfig, which reports 402 and skips the remaining steps.
     */
    private void applyConfig(JSONObject rootObj) throws JSONException {
        applyOfflineDays(rootObj);
        applyShareLinks(rootObj);
        applyApigeeKey(rootObj);
        applyNewRelicKey(rootObj);
        applyDbPasswords(rootObj);
        // The two HSSE values are read from this nested object, not the root; those apply methods
        // read from whichever object they are given.
        JSONObject hsseObj = rootObj.getJSONObject("HSSE");
        applyHsseHomepageDays(hsseObj);
        applyHsseCompDays(hsseObj);
        // The login file is downloaded best effort: a missing Login key or a failed fetch is
        // ignored and the later steps still run.
        try {
            String loginUrl = rootObj.getString("Login");
            RemoteConfigFetcher.fetchAndSave(context, loginUrl, null);
        } catch (Exception ex) {
        }
        applyAutoRenewalTimeout(rootObj);
        applyJanrainTimeout(rootObj);
        applyPingIdTimeout(rootObj);
        JSONArray countryList = rootObj.getJSONArray("countries");
        if (countryList != null) {
            // First run and forced refresh both download translations and rebuild
            // languageInfoList, but only first run clears the refresh flag. Otherwise only the key
            // list is rebuilt and cached, with no downloads.
            boolean firstRun = PreferenceStore.getInstance().isFirstRun(context);
            if (firstRun == true) {
                downloadTranslations(countryList);
                AppState.languageInfoList = buildLanguageList(countryList);
                AppState.configRefreshRequired = false;
            } else if (AppState.configRefreshRequired == true) {
                downloadTranslations(countryList);
                AppState.languageInfoList = buildLanguageList(countryList);
            } else {
                AppState.countryLanguageList = buildCountryLanguageList(countryList);
                cache.addCountryLanguages(AppState.countryLanguageList);
                cache.closeHelper();
            }
        }
    }

    /**
     * A missing or non-integer offline_no_days stores 0.
     */
    public void applyOfflineDays(JSONObject rootObj) {
        int offlineDays = 0;
        try {
            offlineDays = rootObj.getInt("offline_no_days");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setOfflineNoDays(context, offlineDays);
    }

    /**
     * If ShareLinks or its android key is missing, both links are stored empty; if only iOS is
     * missing, the android link is still stored.
     */
    public void applyShareLinks(JSONObject rootObj) {
        String androidLink = "";
        String iosLink = "";
        try {
            JSONObject shareLinks = rootObj.getJSONObject("ShareLinks");
            androidLink = shareLinks.getString("android");
            iosLink = shareLinks.getString("iOS");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setAndroidShareLink(context, androidLink);
        PreferenceStore.getInstance().setIosShareLink(context, iosLink);
    }

    /**
     * Picks the PROD key when AppState.isReady() is true and the UAT key otherwise; a missing key
     * stores an empty string. The log line reports only whether a key was loaded, never its value.
     */
    public void applyApigeeKey(JSONObject rootObj) {
        String apigeeKey = "";
        try {
            Log.d("getApigeeApiKey", "");
            if (AppState.isReady() == true) {
                apigeeKey = rootObj.getString("ApigeeAPIKeyPROD");
            } else {
                apigeeKey = rootObj.getString("ApigeeAPIKeyUAT");
            }
        } catch (JSONException ex) {
            Logger2.debug("FPSHandler", ex.getMessage());
        }
        Log.d("getApigeeApiKey", apigeeKey.isEmpty() ? "empty" : "loaded");
        PreferenceStore.getInstance().storeApiKey(context, apigeeKey, "APIGEE");
    }

    /**
     * Same PROD/UAT selection and empty-string fallback as the key method above, using the
     * _Android key variants and its own store name.
     */
    public void applyNewRelicKey(JSONObject rootObj) {
        String newRelicKey = "";
        try {
            Log.d("getNewRelicAPIKey", "");
            if (AppState.isReady() == true) {
                newRelicKey = rootObj.getString("NewRelicAPIKeyPROD_Android");
            } else {
                newRelicKey = rootObj.getString("NewRelicAPIKeyUAT_Android");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        Log.d("getNewRelicAPIKey", newRelicKey.isEmpty() ? "empty" : "loaded");
        PreferenceStore.getInstance().storeApiKey(context, newRelicKey, "NEWRELIC");
    }

    /**
     * If the first key is missing, both passwords are stored as empty strings unless the second
     * key is present.
     */
    public void applyDbPasswords(JSONObject rootObj) {
        String dbPwdSqlUtil = "";
        try {
            dbPwdSqlUtil = rootObj.getString("AndroidDBPasswordSQLiteUtil");
        } catch (JSONException ex) {
            Logger.getLogger(PreferenceStore.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
        PreferenceStore.getInstance().setDbPasswordSqliteUtil(context, dbPwdSqlUtil);
        // falls back to the SQLiteUtil password when the key is missing
        String dbPwdDbHelper = dbPwdSqlUtil;
        try {
            dbPwdDbHelper = rootObj.getString("AndroidDBPasswordDataBaseHelper");
        } catch (JSONException ex) {
            Logger.getLogger(PreferenceStore.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
        PreferenceStore.getInstance().setDbPasswordDataBaseHelper(context, dbPwdDbHelper);
    }

    /**
     * applyConfig passes the HSSE object here despite the parameter name; a missing key keeps the
     * string default "1".
     */
    public void applyHsseHomepageDays(JSONObject rootObj) {
        String hsseHomepageDays = "1";
        try {
            hsseHomepageDays = rootObj.getString("hsse_homepage_days");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setHsseHomepageDays(context, hsseHomepageDays);
    }

    /**
     * Also receives the HSSE object; a missing key keeps the string default "2".
     */
    public void applyHsseCompDays(JSONObject rootObj) {
        String hsseCompDays = "2";
        try {
            hsseCompDays = rootObj.getString("hsse_comp_days");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setHsseCompDays(context, hsseCompDays);
    }

    /**
     * Defaults to 15 when the key is missing or not numeric; getLong also accepts numeric strings.
     */
    private void applyAutoRenewalTimeout(JSONObject rootObj) {
        long timeoutMinutes = 15L;
        try {
            timeoutMinutes = rootObj.getLong("AutomaticTokenRenewalTimeout");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setTokenTimeout(context, timeoutMinutes);
    }

    /**
     * Defaults to 60 when the key is absent or not numeric.
     */
    private void applyJanrainTimeout(JSONObject rootObj) {
        long timeoutMinutes = 60L;
        try {
            timeoutMinutes = rootObj.getLong("JanrainAutomaticTokenRenewalTimeout");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setJanrainTokenTimeout(context, timeoutMinutes);
    }

    /**
     * Defaults to 4 when the key is absent or not numeric.
     */
    private void applyPingIdTimeout(JSONObject rootObj) {
        long timeoutMinutes = 4L;
        try {
            timeoutMinutes = rootObj.getLong("PingIDAutomaticTokenRenewalTimeout");
        } catch (JSONException ex) {
        }
        PreferenceStore.getInstance().setPingIdTokenTimeout(context, timeoutMinutes);
    }

    /**
     * Reads a saved config file back through AssetReader and parses it; a malformed file throws
     * JSONException to the caller.
     */
    private JSONObject readConfigObject(String assetPath) throws JSONException {
        String rawJson = AssetReader.readAsset(context, assetPath);
        return new JSONObject(rawJson);
    }

    /**
     * Builds the full key list for AppState.countryLanguageList, but downloads files and saves a
     * SyncRecord only for the language matching the device locale and for the UK/EN pair. For
     * example, with locale fr-FR and a country coded FR offering fr and en, "<name> fr" is
     * downloaded while "<name> en" is only listed.
     */
    public void downloadTranslations(JSONArray countryArray) throws JSONException {
        Vector countryLanguages = new Vector();
        int countryCount = countryArray.length();
        for (int i = 0; i < countryCount; i++) {
            JSONObject countryObj = countryArray.getJSONObject(i);
            String countryName = countryObj.getString("name");
            String countryCode = countryObj.getString("code");
            JSONArray langArray = countryObj.getJSONArray("Languages");
            int langCount = langArray.length();
            for (int j = 0; j < langCount; j++) {
                SyncRecord cacheItem = new SyncRecord();
                JSONObject langObj = langArray.getJSONObject(j);
                String langCode = langObj.getString("code");
                JSONObject androidData = langObj.getJSONObject("android");
                countryLanguages.add(countryName + " " + langCode);
                cacheItem.key = countryName + " " + langCode;
                Logger2.trace("CMS", cacheItem.key);
                String deviceCountry = getDeviceCountry();
                String deviceLang = getDeviceLanguage();
                if ((countryCode.equalsIgnoreCase(deviceCountry) && langCode.equalsIgnoreCase(deviceLang)) || (countryCode.equalsIgnoreCase("UK") && langCode.equalsIgnoreCase("EN"))) {
                    // The selected language's codes are stored as loadTranslation stores them.
                    if (cacheItem.key.equalsIgnoreCase(PreferenceStore.getInstance().getSelectedCountryLangKey(context))) {
                        PreferenceStore.getInstance().setSelectedCountryCode(context, countryCode);
                        PreferenceStore.getInstance().setSelectedCountryLangCode(context, langCode);
                    }
                    // Each section is fetched in its own try, so a failing section leaves its
                    // field unset and the other sections still download.
                    try {
                        cacheItem.updatedAt = readTranslationTimestamp(androidData, "translation");
                        Logger2.trace("CMS", cacheItem.key);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // Help entries go to HelpStore immediately, separately from the cache
                        // record saved below.
                        cacheItem.items = buildHelpEntries(androidData, "Help");
                        HelpStore.saveHelpEntries(cacheItem.items);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The GSD and CF timestamps fill syncedAt and expiresAt respectively.
                        cacheItem.syncedAt = readTranslationTimestamp(androidData, "GSD");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        cacheItem.expiresAt = readTranslationTimestamp(androidData, "CF");
                        Logger2.trace("CMS", cacheItem.key);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The terms and conditions (tc_<country>_<language>.json) that the login asks to accept.
                    try {
                        // The timestamp is not kept in the record; the call is made for the
                        // download it performs.
                        readTranslationTimestamp(androidData, "TC");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (StringUtils.isEmpty(cacheItem.key) == false) {
                        cache.saveRecord(cacheItem);
                    }
                }
                // Closed after every language, whether it matched or not.
                cache.closeHelper();
            }
        }

        // Replaces the AppState list with every key seen, whether or not its files were
        // downloaded.
        AppState.countryLanguageList = countryLanguages;
    }

    /**
     * Refreshes the files of one language key from the saved config, downloading a section only
     * when its remote timestamp is newer than the cached one. Any failure calls onError and
     * returns without onFinish. The code is 403 except for HttpStatusException, which passes its
     * own code.
     */
    public void loadTranslation(String cacheKey) {
        try {
            // the callees may throw these without declaring them
            if (false) {
                throw (UnknownHostException) null;
            }
            if (false) {
                throw (HttpStatusException) null;
            }
            // Loads the cached record together with its stored help entries.
            SyncRecord cacheItem = prepareEntry(cacheKey);
            cacheItem.key = cacheKey;
            // Splits on spaces, so "France fr" gives France and fr. A key with no space throws
            // ArrayIndexOutOfBoundsException, which the generic catch reports as 403.
            String[] keyParts = cacheKey.split(" ");
            String targetCountry = keyParts[0];
            String targetLang = keyParts[1];
            String localPath = PreferenceStore.getInstance().getConfigFilePath(context);
            JSONObject rootObj = readConfigObject(localPath);

            JSONArray countryArray = rootObj.getJSONArray("countries");
            int countryCount = countryArray.length();
            loop:
            for (int i = 0; i < countryCount; i++) {
                JSONObject countryObj = countryArray.getJSONObject(i);
                String countryName = countryObj.getString("name");
                if (targetCountry.equalsIgnoreCase(countryName) == false) {
                    continue;
                }
                String countryCode = countryObj.getString("code");
                // The country code is stored as soon as the name matches, before any language is
                // found.
                PreferenceStore.getInstance().setSelectedCountryCode(context, countryCode);
                JSONArray langArray = countryObj.getJSONArray("Languages");
                int langCount = langArray.length();
                for (int j = 0; j < langCount; j++) {
                    JSONObject langObj = langArray.getJSONObject(j);
                    String langCode = langObj.getString("code");
                    if (targetLang.equalsIgnoreCase(langCode) == false) {
                        continue;
                    }
                    PreferenceStore.getInstance().setSelectedCountryLangCode(context, langCode);
                    JSONObject androidData = langObj.getJSONObject("android");
                    cacheItem.updatedAt = resolveTimestamp(cacheItem.updatedAt, androidData, "translation");
                    // Help entries are reloaded from HelpStore. If any exist, they are updated in
                    // place against remote timestamps; otherwise every entry is downloaded fresh.
                    cacheItem.items = HelpStore.loadHelpEntries(cacheKey.replace(' ', '_'));
                    if (cacheItem.items.size() > 0) {
                        mergeHelpEntries(cacheKey, cacheItem.items, androidData, "Help");
                    } else {
                        cacheItem.items = buildHelpEntries(androidData, "Help");
                    }
                    HelpStore.saveHelpEntries(cacheItem.items);
                    cacheItem.syncedAt = resolveTimestamp(cacheItem.syncedAt, androidData, "GSD");
                    cacheItem.expiresAt = resolveTimestamp(cacheItem.expiresAt, androidData, "CF");
                    cache.saveRecord(cacheItem);
                    cache.closeHelper();
                    // Leaves both loops once the language has been saved.
                    break loop;
                }
                // Only the first country with a matching name is searched. If none of its
                // languages match, nothing is saved and onFinish still fires.
                break;
            }
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            if (listener != null) {
                listener.onError(403, uhe);
            }
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (listener != null) {
                listener.onError(403, ioe);
            }
            return;
        } catch (JSONException je) {
            je.printStackTrace();
            if (listener != null) {
                listener.onError(403, je);
            }
            return;
        } catch (HttpStatusException hse) {
            hse.printStackTrace();
            if (listener != null) {
                listener.onError(hse.getCode(), hse);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError(403, ex);
            }
            return;
        }

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Builds the URL as AppConfig.protocol plus the saved cloud URL plus the relative path, then
     * reads AppConfig.timestampParam; a missing key throws JSONException.
     */
    private long readSourceTimestamp(String configUrl) throws JSONException, HttpStatusException {
        JSONObject rootObj = RemoteConfigFetcher.fetchJson(AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(context) + configUrl);
        return rootObj.getLong(AppConfig.timestampParam);
    }

    /**
     * Joins the parts as country_language plus suffix, so ("Help", ".json", "en_GB") gives
     * "Help_en_GB.json".
     */
    private String buildFileName(String countryName, String suffix, String langCode) {
        return countryName + "_" + langCode + suffix;
    }

    /**
     * Flattens countries into one LanguageInfo per language; a parse error stops the walk and
     * returns the entries built so far.
     */
    private ArrayList buildLanguageList(JSONArray countryArray) {
        ArrayList detailedList = new ArrayList<>();
        try {
            int countryCount = countryArray.length();
            for (int i = 0; i < countryCount; i++) {
                JSONObject countryObj = countryArray.getJSONObject(i);
                String countryName = countryObj.getString("name");
                String countryCode = countryObj.getString("code");
                JSONArray langArray = countryObj.getJSONArray("Languages");
                int langCount = langArray.length();
                for (int j = 0; j < langCount; j++) {
                    JSONObject langObj = langArray.getJSONObject(j);
                    String langCode = langObj.getString("code");
                    LanguageInfo langInfo = new LanguageInfo(countryName, countryCode, langCode);
                    detailedList.add(langInfo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return detailedList;
    }

    /**
     * Same flattening as getCountryLanguages, but from an in-memory array, and it throws on bad
     * JSON instead of returning a partial list.
     */
    private Vector buildCountryLanguageList(JSONArray countryArray) throws JSONException {
        Vector countryLanguages = new Vector();
        int countryCount = countryArray.length();
        for (int i = 0; i < countryCount; i++) {
            JSONObject countryObj = countryArray.getJSONObject(i);
            String countryName = countryObj.getString("name");
            JSONArray langArray = countryObj.getJSONArray("Languages");
            int langCount = langArray.length();
            for (int j = 0; j < langCount; j++) {
                JSONObject langObj = langArray.getJSONObject(j);
                String langCode = langObj.getString("code");
                countryLanguages.add(countryName + " " + langCode);
            }
        }
        return countryLanguages;
    }

    /**
     * Downloads each help file and builds a SiteSummary from its name and sort order. An entry is
     * skipped, without stopping the others, when it fails to fetch or parse or when its timestamp
     * file's base name does not split into exactly four parts.
     */
    private ArrayList buildHelpEntries(JSONObject container, String arrayName) throws JSONException {
        ArrayList helpList = new ArrayList<>();
        JSONArray helpArray = container.getJSONArray(arrayName);
        int helpCount = helpArray.length();
        for (int i = 0; i < helpCount; i++) {
            try {
                JSONObject helpObj = helpArray.getJSONObject(i);
                String helpTimestampUrl = helpObj.getString("src_timestamp");
                Long helpTimestamp = readSourceTimestamp(helpTimestampUrl);
                String helpFileUrl = helpObj.getString(AppConfig.sourceParam);
                // The file is downloaded before the name check, so entries skipped below are still
                // downloaded.
                RemoteConfigFetcher.fetchAndSave(context, helpFileUrl, null);
                String baseName = AppUtils.getBaseName(helpTimestampUrl);
                // A base name such as Help_en_GB_x splits into Help, en, GB and x. The file read
                // back is then Help_en_GB.json, with name Help and description en_GB.
                String[] nameParts = baseName.split("_");
                if (4 != nameParts.length) {
                    continue;
                }
                String helpJsonName = buildFileName(nameParts[0], ".json", nameParts[1] + "_" + nameParts[2]);
                String rawJson = AssetReader.readAsset(context, helpJsonName);
                JSONObject helpJson = new JSONObject(rawJson);
                int sortOrder = helpJson.getInt("sortorder");
                SiteSummary summary = new SiteSummary();
                summary.setName(nameParts[0]);
                summary.setDescription(nameParts[1] + "_" + nameParts[2]);
                // sortorder is stored as the count, and the source timestamp is what
                // mergeHelpEntries later compares.
                summary.setCount(sortOrder);
                summary.setTimestamp(helpTimestamp);
                helpList.add(summary);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return helpList;
    }

    /**
     * Expects cache.getRecord to return a record; HelpStore entries are keyed by the cache key
     * with spaces replaced by underscores.
     */
    private SyncRecord prepareEntry(String cacheKey) {
        SyncRecord item = cache.getRecord(cacheKey);
        String helpKey = cacheKey.replace(' ', '_');
        item.items = HelpStore.loadHelpEntries(helpKey);
        cache.closeHelper();
        return item;
    }

    /**
     * Downloads the section's source file regardless of timestamp and returns its remote
     * timestamp, or 0 when the timestamp request fails. A missing section, src_timestamp or source
     * key throws JSONException.
     */
    private long readTranslationTimestamp(JSONObject container, String section) throws JSONException {
        JSONObject sectionObj = container.getJSONObject(section);
        String timestampUrl = sectionObj.getString("src_timestamp");
        long sourceTimestamp = 0L;
        try {
            sourceTimestamp = readSourceTimestamp(timestampUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String sourceUrl = sectionObj.getString(AppConfig.sourceParam);
        RemoteConfigFetcher.fetchAndSave(context, sourceUrl, null);
        return sourceTimestamp;
    }

    /**
     * Downloads a section only when needed. With prev 100, a remote 120 downloads and returns 120,
     * while a remote 90 returns 100 with no download. If the timestamp request fails, the file is
     * downloaded anyway and -1 is returned, so the stored value becomes -1 and the next successful
     * check downloads again.
     */
    private long resolveTimestamp(long prevTimestamp, JSONObject container, String section) throws JSONException {
        JSONObject sectionObj = container.getJSONObject(section);
        long sourceTimestamp = -1L;
        String timestampUrl = sectionObj.getString("src_timestamp");
        try {
            sourceTimestamp = readSourceTimestamp(timestampUrl);
        } catch (Exception ex) {
        }
        if (sourceTimestamp == -1L) {
            String sourceUrl = sectionObj.getString(AppConfig.sourceParam);
            RemoteConfigFetcher.fetchAndSave(context, sourceUrl, null);
            return sourceTimestamp;
        }
        if (sourceTimestamp <= prevTimestamp) {
            return prevTimestamp;
        }
        String sourceUrl = sectionObj.getString(AppConfig.sourceParam);
        RemoteConfigFetcher.fetchAndSave(context, sourceUrl, null);
        return sourceTimestamp;
    }

    /**
     * Updates the stored timestamps in localItems in place, matching each remote help entry to a
     * local SiteSummary by the first underscore-separated part of its base name. A newer remote
     * timestamp downloads the file and replaces the stored value, and a failed request (-1) keeps
     * it. Remote entries with no local match are downloaded when their timestamp is positive, but
     * they are not added to the list.
     */
    private void mergeHelpEntries(String cacheKey, ArrayList localItems, JSONObject container, String arrayName) throws JSONException {
        int i = 0;
        SiteSummary summary = null;
        long prevCount = 0L;
        int count = localItems.size();
        JSONArray helpArray = container.getJSONArray(arrayName);
        int helpCount = helpArray.length();
        for (int j = 0; j < helpCount; j++) {
            try {
                JSONObject helpObj = helpArray.getJSONObject(j);
                String helpTimestampUrl = helpObj.getString("src_timestamp");
                Long newTimestamp = -1L;
                try {
                    newTimestamp = readSourceTimestamp(helpTimestampUrl);
                } catch (Exception ex) {
                }
                String helpName = AppUtils.getBaseName(helpTimestampUrl);
                String[] parts = helpName.split("_");
                if (false == StringUtils.isEmpty(parts[0])) {
                    prevCount = 0L;
                    // When no name matches, the loop leaves i equal to count, and the size check
                    // below uses that to skip the update.
                    for (i = 0; i < count; i++) {
                        summary = (SiteSummary) localItems.get(i);
                        if (summary.getName().equalsIgnoreCase(parts[0])) {
                            prevCount = summary.getTimestamp();
                            break;
                        }
                    }
                    Long sourceTimestamp = prevCount;
                    if (newTimestamp.longValue() > prevCount) {
                        String sourceUrl = helpObj.getString(AppConfig.sourceParam);
                        String helpKey = cacheKey.replace(' ', '_');
                        // Sets AppState.sitDetected when an already known entry (stored timestamp
                        // above 0) is re-downloaded from a source URL containing both "sit" and
                        // the underscored cache key.
                        if ((sourceUrl.contains("sit") == true) && (sourceUrl.contains(helpKey) == true) && (prevCount > 0L)) {
                            AppState.sitDetected = true;
                        }
                        RemoteConfigFetcher.fetchAndSave(context, sourceUrl, null);
                        sourceTimestamp = newTimestamp;
                    }
                    // summary is valid only when the search stopped early on a match.
                    if (i < localItems.size()) {
                        summary.setTimestamp(sourceTimestamp);
                        localItems.set(i, summary);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Records AppConfig.host as the cloud URL that readSourceTimestamp and getCountryLanguages
     * later build on, and returns the fixed timestamp JSON URL on that host.
     */
    public String buildConfigUrl() {
        PreferenceStore.getInstance().setCloudUrl(context, AppConfig.host);
        return AppConfig.protocol + AppConfig.host + "/rsma/RSMAv4.2/GlobalConfigFiles/GlobalConfig_timestamp_V4_2.json";
    }

    /**
     * Returns the config source URL only when an update is needed, otherwise null. An update is
     * needed when the remote timestamp is newer, on first run, or when a refresh is forced. The
     * new timestamp is saved only after the download succeeds, so a failed fetch is retried on the
     * next check.
     */
    public String checkConfigUpdate(String configUrl) throws JSONException, HttpStatusException {
        String sourceUrl = null;
        JSONObject rootObj = RemoteConfigFetcher.fetchJson(configUrl);
        long sourceTimestamp = rootObj.getLong(AppConfig.timestampParam);
        long savedTimestamp = AppUtils.getPreferenceLong(context, AppConfig.timestampKeyName);
        // For example, with saved 200, remote 200, not first run and no forced refresh, the result
        // is null; a remote 250 returns the source URL.
        if (savedTimestamp >= sourceTimestamp && PreferenceStore.getInstance().isFirstRun(context) == false
                && AppState.configRefreshRequired == false) {
        } else {
            sourceUrl = rootObj.getString(AppConfig.sourceParam);
            // Held until the caller has saved the new file and written this value to preferences.
            pendingTimestamp = sourceTimestamp;
            if (PreferenceStore.getInstance().isFirstRun(context) == false) {
                // Outside first run, this flags a refresh so that applyConfig downloads
                // translations again for the changed config.
                AppState.configRefreshRequired = true;
            }
        }
        return sourceUrl;
    }
}
