/*
 * Builds two tables from integer error code to message text, filled once when the class first
 * loads. messages mostly uses translated strings from LocalizationUtils, and defaultMessages uses
 * the app's string resources. The static block reads the context through
 * MyApplication.getInstance(), so that instance must exist before this class is touched. Both
 * lookups fall back to the entry for code 0.
 */
package errors;

import android.util.SparseArray;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;

public abstract class AppConfig {

    /**
     * Primary messages by code; code 0 holds a fixed English text used as the fallback.
     */
    static SparseArray messages = new SparseArray();

    /**
     * Messages from Android string resources; code 0 holds general_error.
     */
    static SparseArray defaultMessages = new SparseArray();

    static {

        messages.put(ErrorCodes.unspecified, "Unspecified error occurred.");
        messages.put(ErrorCodes.code100, LocalizationUtils.getTranslatedString(MyApplication.getInstance().getAppContext(), "ERRORS","ERROR_100"));
        messages.put(ErrorCodes.code102, LocalizationUtils.getTranslatedString(MyApplication.getInstance().getAppContext(), "ERRORS","ERROR_102"));
        messages.put(ErrorCodes.code103, LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(), "Contact_admin_Alert_title"));
        messages.put(ErrorCodes.code103, LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(), "Contact_admin_Alert_title"));
        messages.put(ErrorCodes.code301, LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"Inactive_site_Alert_title"));
        messages.put(ErrorCodes.code302, LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"No_products_Alert_title"));
        messages.put(ErrorCodes.code303, LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"Site_notfound_Alert_title"));
        // Codes 201 and 307 share the ERROR_307 text, and codes 200 and 15 below share ERROR_15.
        messages.put(ErrorCodes.code201, LocalizationUtils.getTranslatedString(MyApplication.getInstance().getAppContext(), "ERRORS","ERROR_307"));
        messages.put(ErrorCodes.code307, LocalizationUtils.getTranslatedString(MyApplication.getInstance().getAppContext(),"ERRORS", "ERROR_307"));
        messages.put(ErrorCodes.code200,LocalizationUtils.getTranslatedString(MyApplication.getInstance().getAppContext(),"ERRORS","ERROR_15"));
        messages.put(ErrorCodes.code15,LocalizationUtils.getTranslatedString(MyApplication.getInstance().getAppContext(),"ERRORS","ERROR_15"));

        // Code 400 has no named constant in ErrorCodes and is keyed by its literal value.
        messages.put(400,"Can not load this languages data please select another language.");


        defaultMessages.put(ErrorCodes.unspecified, MyApplication.getInstance().getAppContext().getResources().getString(R.string.general_error));
        defaultMessages.put(ErrorCodes.code100, MyApplication.getInstance().getAppContext().getResources().getString(R.string.incorrectUsernameOrPassword));
        defaultMessages.put(ErrorCodes.code102, MyApplication.getInstance().getAppContext().getResources().getString(R.string.userBlocked));
        defaultMessages.put(ErrorCodes.code103, MyApplication.getInstance().getAppContext().getResources().getString(R.string.credentialsBlocked));
        defaultMessages.put(ErrorCodes.code103, MyApplication.getInstance().getAppContext().getResources().getString(R.string.credentialsBlocked));
        defaultMessages.put(ErrorCodes.code301, MyApplication.getInstance().getAppContext().getResources().getString(R.string.inactiveSite));
        defaultMessages.put(ErrorCodes.code302, MyApplication.getInstance().getAppContext().getResources().getString(R.string.noAssignedProducts));
        defaultMessages.put(ErrorCodes.code303, MyApplication.getInstance().getAppContext().getResources().getString(R.string.siteNotFound));

        // Code 403, equal to ErrorCodes.SESSION_EXPIRED, gets its text through the language key
        // saved in PreferenceStore, and only in messages.
        messages.put(403, LocalizationUtils.getLoginValue(MyApplication.getInstance().getAppContext(),PreferenceStore.getInstance().getSelectedCountryLangKey(MyApplication.getInstance().getAppContext()),"Translation_Files_Download_Error"));
    }

    /**
     * SparseArray.get returns null for an absent key and for a key stored with a null value, so
     * lookupMessage(999), or a code whose translation was null, yields the code 0 text.
     */
    public static String lookupMessage(int code) {

        if(messages.get(code)!=null){
         return (String) messages.get(code);
        }
        else {
            return (String) messages.get(0) ;
        }
    }

    /**
     * Same fallback over defaultMessages, so an unknown code yields the general_error string.
     */
    public static String lookupDefaultMessage(int code) {
        if(defaultMessages.get(code)!=null){
            return (String) defaultMessages.get(code);
        }
        else {
            return (String) defaultMessages.get(0);
        }

    }

}
