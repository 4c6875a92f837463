/*
 * Keeps a shared list of CountryInfo records parsed from the CountryList.json that
 * RemoteConfigFetcher fetches and saves. Each query first calls loadCountries, which fetches the
 * file again, clears the list and rebuilds it, then scans the list for the first entry whose code
 * or name matches exactly. Failures are printed and swallowed, so each query falls back to a fixed
 * default: "", false, null or, for SMS enforcement, true.
 */
package app.country;

import android.content.Context;

import app.config.RemoteConfigFetcher;
import app.core.Logger2;
import app.storage.AssetReader;

import java.util.ArrayList;

import lombok.SneakyThrows;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class to read and extract the country data based on the present market.
 *
 */
public class CountryListManager {
    /**
     * The Context from the first getInstance call, used for every later fetch and read.
     */
    private Context context;
    /**
     * Raw list holding CountryInfo objects. It is public and is rebuilt by each loadCountries
     * call.
     */
    public List countries = new ArrayList();
    private static CountryListManager instance;

    private CountryListManager(Context context) {
        this.context = context;
    }

    /**
     * SneakyThrows lets AssetReader's checked exceptions pass without a throws clause, and
     * loadCountries catches them.
     */
    @SneakyThrows
    private String readFile(String path) {
        return AssetReader.readFile(context, path);
    }

    /**
     * Returns the path that RemoteConfigFetcher.fetchAndSave gives for the fixed remote path and
     * local name, and readFile then reads that path.
     */
    private String getCountryListPath() {
        return RemoteConfigFetcher.fetchAndSave(context,
                "/rsma/RSMAv4.2/GlobalConfigFiles/CountryList.json", "CountryList.json");
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their context argument.
     */
    public static CountryListManager getInstance(Context context) {
        if (instance == null) {
            instance = new CountryListManager(context);
        }
        return instance;
    }

    public void loadCountries() {
        try {
            String configData = readFile(getCountryListPath());
            // Clearing after the read means a failed read keeps the previous list. A parse error
            // after this point empties the list or leaves only the entries added before the
            // failing one; for example, an entry without "message" at index 3 leaves entries 0 to
            // 2.
            countries.clear();
            JSONObject countryObj = new JSONObject(configData);
            // Reading countryList as a string and parsing it again accepts the array whether it is
            // stored as JSON or as embedded JSON text. Each element below is handled the same way.
            String countryArray = countryObj.getString("countryList");
            Logger2.debug("JSONObject", countryArray);

            JSONArray countryJSONArray = new JSONArray(countryArray);
            for (int i = 0; i < countryJSONArray.length(); i++) {
                CountryInfo adi = new CountryInfo();
                Logger2.debug("Test array", "" + countryJSONArray.get(i));
                JSONObject countryJSON = new JSONObject(
                        countryJSONArray.getString(i));
                adi.setCountryName(countryJSON.getString("countryName"));
                adi.setCountryCode(countryJSON.getString("countryCode"));
                // Every field read here is required, because getBoolean and getString throw on a
                // missing field, which ends the loop.
                adi.setNewMarketPlace(countryJSON.getBoolean("isNewMarketPlace"));
                adi.setEnabledStatus(countryJSON.getBoolean("enabledStatus"));
                adi.setEnforcedSMSM(countryJSON.getBoolean("enforcedSMSM"));
                adi.setMessage(countryJSON.getString("message"));
                countries.add(adi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the message of the first entry whose code equals countryCode exactly, or "" when
     * none matches.
     */
    public String getMessageForCode(String countryCode) {
        List adiList = new ArrayList();
        String messageString = "";
        loadCountries();
        try {
            for (CountryInfo adi : (List<CountryInfo>) countries) {
                String countryCodeValue = adi.getCountryCode();
                if (countryCodeValue.equals(countryCode)) {
                    messageString = adi.getMessage();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageString;
    }

    /**
     * Returns the enabled flag of the first entry with exactly this code, or false when none
     * matches or loading failed.
     */
    public boolean isEnabledForCode(String countryCode) {
        List adiList = new ArrayList();
        boolean isEnabled = false;
        loadCountries();
        try {
            for (CountryInfo adi : (List<CountryInfo>) countries) {
                String countryCodeValue = adi.getCountryCode();
                if (countryCodeValue.equals(countryCode)) {
                    isEnabled = adi.getEnabledStatus();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEnabled;
    }

    /**
     * Compares CountryName with entry names, not codes, and returns that entry's enforcedSMSM
     * value. With no match the result is true.
     */
    public boolean isSmsEnforcedForCode(String CountryName) {
        List adiList = new ArrayList();
        boolean isEnforced = true;
        loadCountries();
        try {
            for (CountryInfo adi : (List<CountryInfo>) countries) {
                String countryNameValue = adi.getCountryName();
                if (countryNameValue.equals(CountryName)) {
                    isEnforced = adi.getEnforcedSMSM();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEnforced;
    }


    /**
     * Returns the names of all loaded entries in file order. The list is empty when loading fails
     * before the first entry.
     */
    public List getCountryNames() {
        List adiList = new ArrayList();
        loadCountries();
        try {
            for (CountryInfo adi : (List<CountryInfo>) countries) {
               Logger2.debug("getCipmCountryStringList",adi.getCountryName());
                adiList.add(adi.getCountryName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adiList;
    }

    /**
     * Returns the code of the first entry whose name matches exactly, or null when none does.
     */
    public String getCodeForName(String countryName) {
        List adiList = new ArrayList();
        loadCountries();
        try {
            for (CountryInfo adi : (List<CountryInfo>) countries) {
                String countryNameValue = adi.getCountryName();
                if (countryNameValue.equals(countryName)) {
                    return adi.getCountryCode();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns isNewMarketPlace for the first exact name match, or false otherwise.
     */
    public boolean isNewMarketForName(String countryName) {
        List adiList = new ArrayList();
        loadCountries();
        try {
            for (CountryInfo adi : (List<CountryInfo>) countries) {
                String countryNameValue = adi.getCountryName();
                if (countryNameValue.equals(countryName)) {
                    return adi.getIsNewMarketPlace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
