/*
 * Keeps the app's settings, session timing values and encrypted API keys in Android shared
 * preferences, behind one lazily created shared instance. Most members are thin getter and setter
 * pairs on one preference key, written either through AppUtils helpers or directly into the
 * preferences file named by Constants.helloKey. A getter sees a setter's value only when both use
 * the same key string and the same path. storeApiKey encrypts a key and saves Base64 ciphertext
 * and IV under provider-specific keys, and decryptApiKey reads that pair back through the context
 * field, so setContext must be called before any API key is read. The choice of environment for
 * the URL getters and the messaging key follows AppState.isEnabled.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.core.AesGcmEncryptor;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.KeystoreCrypto;
import app.core.Logger2;

import com.cynovia.sitibv.retailsitemanager.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PreferenceStore {
    /**
     * The single shared instance, created by the first getInstance call and returned by every
     * later one.
     */
    private static PreferenceStore instance = null;
    /**
     * Replaced by a new KeystoreCrypto at the start of every decryptApiKey call; no other method
     * reads it.
     */
    private KeystoreCrypto cryptoHelper;
    /**
     * Only decryptApiKey reads this field; every other method uses its own Context argument
     * instead. It stays null until setContext is called.
     */
    private Context context;

    /**
     * Private, so instances come only from getInstance.
     */
    private PreferenceStore() {
    }

    /**
     * Builds the instance on first use. Apart from the context and cryptoHelper fields, the object
     * holds no data of its own; every value lives in preferences.
     */
    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    /*API URL*/
    public String getApiUrl() {
        // AppState.isEnabled true selects the production endpoint and false the test one. All
        // three URL getters return the same pair for the same flag value.
        return AppState.isEnabled?"https://api.example/prodapi":"https://api-test.example/devapi";
    }
    /*API BASE URL*/
    public String getBaseApiUrl() {
        return AppState.isEnabled ? "https://api.example/prodapi" : "https://api-test.example/devapi";
    }
    /*API SERVICE URL*/
    public String getServiceApiUrl() {
        return AppState.isEnabled ? "https://api.example/prodapi" : "https://api-test.example/devapi";
    }

    /**
     * Get Username
     *
     * @param context Context
     * @return Username
     */
    public String getUsername(Context context) {
        // Reads through AppUtils, which chooses the preferences file and the result for a missing
        // key. Pairs with setUsername on the Username key.
        return AppUtils.getPreferenceString(context, "Username");
    }

    /**
     * Set Username
     *
     * @param context  Context
     * @param username Username value to be stored
     * @return True if user name is successfully stored, false otherwise
     */
    public boolean setUsername(Context context, String username) {
        return AppUtils.putStringPreference(context, "Username", username);
    }

    /**
     * Get logged user name
     *
     * @param context Context
     * @return loggedUserName
     */
    public String getLoggedUserName(Context context) {
        // Uses a key separate from Username, so setUsername and setLoggedUserName never overwrite
        // each other.
        return AppUtils.getPreferenceString(context, "loggedUserName");
    }

    /**
     * Set logged user name
     *
     * @param context  Context
     * @param username Username value to be stored
     * @return True if loggedUserName is successfully stored, false otherwise
     */
    public boolean setLoggedUserName(Context context, String username) {
        return AppUtils.putStringPreference(context, "loggedUserName", username);
    }

    /**
     * Pairs with getLoggedCountry on the loggedCountry key. It returns whatever AppUtils reports
     * for the write.
     */
    public boolean setLoggedCountry(Context context, String logged_country) {
        return AppUtils.putStringPreference(context, "loggedCountry", logged_country);
    }

    public String getLoggedCountry(Context context) {
        return AppUtils.getPreferenceString(context, "loggedCountry");
    }

    /**
     * The selected country code, language key and language code are three independent keys, and
     * each setter writes only its own.
     */
    public String getSelectedCountryCode(Context context) {
        return AppUtils.getPreferenceString(context, "selectedCountryCode");
    }

    public boolean setSelectedCountryCode(Context context, String selected_country_code) {
        return AppUtils.putStringPreference(context, "selectedCountryCode", selected_country_code);
    }

    public String getSelectedCountryLangKey(Context context) {
        return AppUtils.getPreferenceString(context, "selectedCountryLangKey");
    }

    public boolean setSelectedCountryLangKey(Context context, String selected_country_lang_key) {
        return AppUtils.putStringPreference(context, "selectedCountryLangKey", selected_country_lang_key);
    }

    public String getSelectedCountryLangCode(Context context) {
        return AppUtils.getPreferenceString(context, "selectedCountryLangCode");
    }

    public boolean setSelectedCountryLangCode(Context context, String selected_country_lang_code) {
        return AppUtils.putStringPreference(context, "selectedCountryLangCode", selected_country_lang_code);
    }

    /**
     * Returns the plain API key for a provider, or an empty string when any caught crypto or I/O
     * exception occurs. An empty result alone does not show whether decryption failed or the key
     * itself was empty.
     */
    public String decryptApiKey(String providerType) {
        byte[] cypherText;
        byte[] iv;
        // Starts empty, so every caught failure path returns an empty string rather than null.
        String plainText = "";
        try {
            // A fresh KeystoreCrypto is built on each call. If construction throws, the exception
            // is only logged and the method still goes on to the decryption step.
            cryptoHelper = new KeystoreCrypto();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException ex) {
            Logger.getLogger(PreferenceStore.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }
        try {
            // Only the exact, case-sensitive string APIGEE selects the apigee keys; every other
            // value, including NEWRELIC, reads the newrelic keys. A null providerType throws
            // NullPointerException here, and that exception is not caught.
            if (providerType.equals("APIGEE")) {
                // Reads through the context field, not a parameter, so setContext must have run
                // first. Both strings are the Base64 text that storeApiKey wrote.
                cypherText = Base64.decode(AppUtils.getPreferenceString(context, "apigee_apikey"), Base64.DEFAULT);
                iv = Base64.decode(AppUtils.getPreferenceString(context, "apigee_apikey_iv"), Base64.DEFAULT);
            } else {
                cypherText = Base64.decode(AppUtils.getPreferenceString(context, "newrelic_apikey"), Base64.DEFAULT);
                iv = Base64.decode(AppUtils.getPreferenceString(context, "newrelic_apikey_iv"), Base64.DEFAULT);
            }
            // The ciphertext and IV must come from the same storeApiKey call. The provider type is
            // passed through as the first argument, matching the one given to encrypt.
            plainText = cryptoHelper.decrypt(providerType, cypherText, iv);

        } catch (UnrecoverableEntryException | NoSuchAlgorithmException | KeyStoreException | NoSuchPaddingException | IOException |
                 InvalidKeyException e) {
            // Both catch groups leave plainText empty, so the caller gets an empty string; they
            // differ only in how the failure is logged.
            Log.e(PreferenceStore.class.getSimpleName(), "decryptData() called with: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return plainText;
    }

    /**
     * Encrypts the key with AesGcmEncryptor and stores the ciphertext and IV as Base64 strings
     * under the keys that decryptApiKey reads. Unlike decryptApiKey, it uses the context argument
     * rather than the field. If encrypt throws, nothing is written, so any previously stored key
     * for that provider stays in place.
     */
    public void storeApiKey(Context context, String key, String providerType) {
        AesGcmEncryptor helper = new AesGcmEncryptor();
        try {
            byte[] cipherText = helper.encrypt(providerType, key);
            // Taken from the same helper right after encrypt, because decryptApiKey needs exactly
            // this ciphertext and IV pair.
            byte[] iv = helper.getIv();
            Logger2.debug("Encrypted Key", Base64.encodeToString(cipherText, Base64.DEFAULT));
            // Uses the same case-sensitive APIGEE test as decryptApiKey, so a key stored under one
            // provider type is read back only with a type that takes the same branch.
            if (providerType.equals("APIGEE")) {
                AppUtils.putStringPreference(context, "apigee_apikey", Base64.encodeToString(cipherText, Base64.DEFAULT));
                AppUtils.putStringPreference(context, "apigee_apikey_iv", Base64.encodeToString(iv, Base64.DEFAULT));
            } else {
                AppUtils.putStringPreference(context, "newrelic_apikey", Base64.encodeToString(cipherText, Base64.DEFAULT));
                AppUtils.putStringPreference(context, "newrelic_apikey_iv", Base64.encodeToString(iv, Base64.DEFAULT));
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | IOException | NoSuchPaddingException |
                 InvalidKeyException e) {
            Log.e(PreferenceStore.class.getSimpleName(), "onClick() called with: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            Logger.getLogger(PreferenceStore.class.getSimpleName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Builds a query fragment. For a stored key abc it yields apikey=abc; if decryption fails it
     * yields just apikey= with nothing after it.
     */
    public String getApiKeyParam() {
        return "apikey=" + decryptApiKey("APIGEE");
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Any type other than APIGEE reads the newrelic keys, so this literal only matters in that it
     * differs from APIGEE.
     */
    public String getNewRelicKey() {
        return decryptApiKey("NEWRELIC");
    }

    /**
     * Get Token Timeout
     *
     * @param context Context
     * @return Timeout
     */
    public long getTokenTimeout(Context context) {
        // Chooses the key from two AppState flags. isJanrainEnabled true with isPingIdEnabled
        // false reads the key written by setJanrainTokenTimeout; both true reads the key written
        // by setPingIdTokenTimeout. isJanrainEnabled false reads tokenTimeoutKey whatever
        // isPingIdEnabled is. Example: with flags true and false, this returns the last
        // setJanrainTokenTimeout value, not the setTokenTimeout one.
        if (AppState.isJanrainEnabled && !AppState.isPingIdEnabled) {
            // These key strings begin with an equals sign, so each setter must use the identical
            // string, including that sign.
            return AppUtils.getPreferenceLong(context, "=janrainTokenTimeoutKey");
        } else if (AppState.isJanrainEnabled && AppState.isPingIdEnabled) {
            return AppUtils.getPreferenceLong(context, "=pingIDTokenTimeoutKey");
        } else {
            return AppUtils.getPreferenceLong(context, "tokenTimeoutKey");
        }

    }

    /**
     * Set Token Timeout
     *
     * @param context      Context
     * @param tokenTimeout Timeout value to be stored
     */
    public boolean setTokenTimeout(Context context, long tokenTimeout) {

        // Always writes tokenTimeoutKey, which getTokenTimeout reads only when
        // AppState.isJanrainEnabled is false.
        return AppUtils.putLongPreference(context, "tokenTimeoutKey", tokenTimeout);

    }

    public long getHsseCompDaysNow(Context context) {
        // A long value on a key of its own, separate from the string kept under hsse_comp_days.
        return AppUtils.getPreferenceLong(context, "hsse_comp_days_now");
    }

    public boolean setHsseCompDaysNow(Context context, long hsseno) {
        return AppUtils.putLongPreference(context, "hsse_comp_days_now", hsseno);
    }

    //for hsse_comp_days
    public String getHsseCompDays(Context context) {
        // Stored as a string, unlike the long hsse_comp_days_now value.
        return AppUtils.getPreferenceString(context, "hsse_comp_days");
    }

    public boolean setHsseCompDays(Context context, String noDays) {
        return AppUtils.putStringPreference(context, "hsse_comp_days", noDays);
    }

    //for getLastTokenTime
    public long getLastTokenTime(Context context) {
        // The key is lastTimeToken, in a different word order from the method name;
        // setLastTokenTime uses the same key.
        return AppUtils.getPreferenceLong(context, "lastTimeToken");
    }

    /**
     * Set last token time
     *
     * @param context        Context
     * @param lastTokenTimes last token time to be stored
     */
    public boolean setLastTokenTime(Context context, long lastTokenTimes) {
        return AppUtils.putLongPreference(context, "lastTimeToken", lastTokenTimes);
    }

    /**
     * Set janrains Timeout
     *
     * @param context               Context
     * @param jenranisTokenTimeouts Timeout value to be stored
     */
    public boolean setJanrainTokenTimeout(Context context, long jenranisTokenTimeouts) {
        // Writes the key that getTokenTimeout reads when only isJanrainEnabled is true.
        return AppUtils.putLongPreference(context, "=janrainTokenTimeoutKey", jenranisTokenTimeouts);

    }

    /**
     * PingID Timeout
     *
     * @param context          Context
     * @param pingIDTimeoutKey Timeout value to be stored
     */
    public boolean setPingIdTokenTimeout(Context context, long pingIDTimeoutKey) {
        // Read back by getTokenTimeout only when both isJanrainEnabled and isPingIdEnabled are
        // true.
        return AppUtils.putLongPreference(context, "=pingIDTokenTimeoutKey", pingIDTimeoutKey);
    }

    /**
     * Get CloudUrl
     *
     * @param context Context
     * @return CloudUrl
     */
    public String getCloudUrl(Context context) {
        // RemoteConfigFetcher.fetchAndSave uses this value as the host part of its URL, putting
        // AppConfig.protocol before it and the file name after it.
        return AppUtils.getPreferenceString(context, "cloud_url");
    }

    /**
     * Set Cloud Url
     *
     * @param context  Context
     * @param cloudUrl cloudUrl value to be stored
     * @return True if cloudUrl is successfully stored, false otherwise
     */
    public boolean setCloudUrl(Context context, String cloudUrl) {
        return AppUtils.putStringPreference(context, "cloud_url", cloudUrl);

    }

    /**
     * Get pushnotification bool
     *
     * @param context Context
     * @return  set is pushnotification is set true or false value will return
     */


    public boolean isPushNotificationSet(Context context) {
        // Reads the Constants.helloKey file directly rather than through AppUtils. Returns false
        // when the flag was never written.
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        return settings.getBoolean("isPushNotificationSet", false);
    }

    /**
     * Set
     * @param isPushNotificationSet set is pushnotification is set or not
     */

    public void setPushNotificationSet(boolean isPushNotificationSet, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isPushNotificationSet", isPushNotificationSet);
        // apply writes to disk asynchronously and gives no result, so this setter returns void,
        // while the setters that use commit return a boolean.
        editor.apply();
    }



    /**
     * Get Gcm key
     *
     * @return production or UAT gcm key from resources
     */


    public String getGcmKey(Context context) {

        // The resource is chosen by the same AppState.isEnabled flag as the API URLs, so both
        // switch environment together.
        return AppState.isEnabled ? context.getResources().getString(R.string.prd_gcm_key) : context.getResources().getString(R.string.uat_gcm_key);
    }

    /**
     * Get DB Password Session
     *
     * @param context Context
     * @return DB Password
     */
    public String getDbPasswordDataBaseHelper(Context context) {
        // Reads only the DataBaseHelper key; no method here reads the SQLiteUtil key written by
        // setDbPasswordSqliteUtil.
        return AppUtils.getPreferenceString(context, "DBPASSWORDDataBaseHelper");
    }

    /**
     * Set DbPassword
     *
     * @param context    Context
     * @param dbpassword dbpassword value to be stored
     * @return True if dbpassword is successfully stored, false otherwise
     */
    public boolean setDbPasswordDataBaseHelper(Context context, String dbpassword) {
        return AppUtils.putStringPreference(context, "DBPASSWORDDataBaseHelper", dbpassword);
    }

    /**
     * Set DbPassword
     *
     * @param context    Context
     * @param dbpassword dbpassword value to be stored
     * @return True if dbpassword is successfully stored, false otherwise
     */
    public boolean setDbPasswordSqliteUtil(Context context, String dbpassword) {
        // Uses a key separate from DBPASSWORDDataBaseHelper, so the two passwords are stored
        // independently.
        return AppUtils.putStringPreference(context, "DBPASSWORDSQLiteUtil", dbpassword);
    }

    public String getAndroidShareLink(Context context) {
        return AppUtils.getPreferenceString(context, "Android_Share_Link");
    }

    public boolean setAndroidShareLink(Context context, String sharelink) {
        return AppUtils.putStringPreference(context, "Android_Share_Link", sharelink);
    }

    public String getIosShareLink(Context context) {
        return AppUtils.getPreferenceString(context, "iOS_Share_Link");
    }

    public boolean setIosShareLink(Context context, String sharelink) {
        return AppUtils.putStringPreference(context, "iOS_Share_Link", sharelink);
    }

    /**
     * Get isFirstRun boolean
     *
     * @param context Context
     * @return true if this is first run otherwise false
     */


    public boolean isFirstRun(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        // Defaults to true, so with nothing stored the app reports a first run until
        // setFirstRun(false) is called.
        return settings.getBoolean("isFirstRun", true);
    }

    /**
     * Set isFirstRun as true or false
     *
     * @param isFirstRun true or false as input
     */

    public void setFirstRun(boolean isFirstRun, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isFirstRun", isFirstRun);
        editor.apply();
    }

    /**
     * Get isTcAccepted boolean
     *
     * @param context Context
     * @return true if T&C is accepted otherwise false
     */

    public boolean isTcAccepted(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        // Stays false until setTcAccepted(true) is called.
        return settings.getBoolean("TC_accepted", false);
    }

    /**
     * Set T&C as accepted
     *
     */

    public void setTcAccepted(boolean acceptTC, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("TC_accepted", acceptTC);
        editor.apply();
    }

    public boolean isLoggedOut(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        // The key is spelled isLogedOut, and setLoggedOut writes the same spelling. It defaults to
        // true, so with nothing stored the user counts as logged out.
        return settings.getBoolean("isLogedOut", true);
    }

    public boolean isGsdTranslationEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE);
        // Defaults to true when the flag was never written.
        return settings.getBoolean("gsd_translation_flag", true);
    }

    public boolean setGsdTranslationFlag(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("gsd_translation_flag", value);
        // commit writes synchronously and returns whether the write succeeded, unlike the
        // apply-based setters in this class.
        return editor.commit();
    }

    public void setLoggedOut(boolean acceptTC, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE).edit();
        // The parameter named acceptTC holds the logged-out value being stored.
        editor.putBoolean("isLogedOut", acceptTC);
        editor.apply();
    }

    /**
     * Get Logout Session
     *
     * @param context Context
     * @return Logout Session
     */
    public long getLogoutSession(Context context) {
        // Pairs with setLogoutSession on the logout_session key, read as a long through AppUtils.
        return AppUtils.getPreferenceLong(context, "logout_session");
    }

    /**
     * Set Logout Session
     *
     * @param context Context
     * @return True if logout is successfully stored, false otherwise
     */
    public boolean setLogoutSession(Context context, long logoutSession) {
        return AppUtils.putLongPreference(context, "logout_session", logoutSession);
    }

    /**
     * Get feedback rated flag
     *
     * @param context Context
     * @return return boolean is feedback given or not
     */

    public boolean isFeedbackRated(Context context) {

        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        // Stays false until setFeedbackRating stores true.
        return settings.getBoolean("is_feedback_rated", false);
    }

    /**
     * check Feedback rating times
     *
     * @param context Context
     * @return feedback rating times
     */

    public Integer getFeedbackRatingTimes(Context context) {

        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE);
        // Returns 0 when the value was never set; the int is boxed into an Integer.
        return settings.getInt("feedback_rating_times", 0);
    }

    /**
     * Set feedback rating times
     *
     * @param context  Context
     * @param times    times fo feedback given
     * @param rValue   whether feedback is rated
     */
    public void setFeedbackRating(Integer times, boolean rValue, Context context) {
        // Writes the counter and the flag through one editor, so both changes are saved together
        // by a single apply.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE).edit();
        // times is unboxed here, so a null value throws NullPointerException.
        editor.putInt("feedback_rating_times", times);
        editor.putBoolean("is_feedback_rated", rValue);
        editor.apply();
    }

    /**
     * Get ConfigFile Path
     *
     * @param context Context
     * @return config file path
     */
    public String getConfigFilePath(Context context) {
        return AppUtils.getPreferenceString(context, "configFilePathKey");
    }


    /**
     * Set ConfigFile Path
     *
     * @param context Context
     * @param _path   path for config file
     */

    public void setConfigFilePath(Context context, String _path) {
        // The boolean result of the write is dropped, so callers cannot learn whether it
        // succeeded.
        AppUtils.putStringPreference(context, "configFilePathKey", _path);
    }

    /**
     * Get OfflineNoDays
     *
     * @param context Context
     * @return number of offline days, 7 if not set
     */


    public int getOfflineNoDays(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        // Defaults to 7 when no value is stored.
        return settings.getInt("offline_no_days", 7);
    }

    /**
     * Set OfflineNoDays
     *
     * @param offlineNoDays number of offline days to be stored
     * @return set true if is OfflineNoDays in successfully stored, false otherwise
     */

    public boolean setOfflineNoDays(Context context, int offlineNoDays) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE).edit();
        editor.putInt("offline_no_days", offlineNoDays);

        // Returns the commit result, so false means the value was not written to disk.
        return editor.commit();
    }

    /**
     * Get isCaptureCompEnabled boolean
     *
     * @param context Context
     * @return true if Capture component is enabled otherwise false
     */

    public boolean isCaptureCompEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Constants.helloKey,
                Context.MODE_PRIVATE);
        // Defaults to true. No method in this class writes captureCompEnabled.
        return settings.getBoolean("captureCompEnabled", true);
    }

    //for hsse_homepage_days
    public String getHssehomepageDays(Context context) {
        // The method name uses different capitalisation from setHsseHomepageDays, but both use the
        // hsse_homepage_days key.
        return AppUtils.getPreferenceString(context, "hsse_homepage_days");
    }

    public boolean setHsseHomepageDays(Context context, String homepageDays) {
        return AppUtils.putStringPreference(context, "hsse_homepage_days", homepageDays);
    }

    public long getHsseHomeDaysNow(Context context) {
        return AppUtils.getPreferenceLong(context, "hsse_home_days_now");
    }


    public boolean setHsseHomeDaysNow(Context context, long hsseno) {
        return AppUtils.putLongPreference(context, "hsse_home_days_now", hsseno);
    }

    //hsse_Stock_days_now
    public boolean setHsseStockDaysNow(Context context, long hsseno) {
        // The key keeps the capital S in hsse_Stock_days_now, and getHsseStockDaysNow uses the
        // same spelling; preference keys are case-sensitive.
        return AppUtils.putLongPreference(context, "hsse_Stock_days_now", hsseno);
    }
    public long getHsseStockDaysNow(Context context) {
        return AppUtils.getPreferenceLong(context, "hsse_Stock_days_now");
    }

}
