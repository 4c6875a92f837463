/*
 * Static helpers for the app's screens: reloading the localization session, formatting dates and
 * times in the device's default time zone, reading and writing one private preferences file,
 * checking connectivity, hashing strings, parsing JSON date strings, and showing alert dialogs
 * built from the custom_alert_view layout. The error helpers pick a title and message from the
 * exception, open the login screen first when an ApiException reports an expired session or
 * unauthorized access, and then pass the text to the alert helpers. The dialog helpers that take
 * an Activity post their work through runOnUiThread, so they can be called from a background
 * thread. showSimpleAlert builds and shows its dialog on the calling thread, so its caller must
 * already be on the main thread. parseJsonDate turns the text into milliseconds and hands them to
 * the date formatters in this class.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import errors.ErrorCodes;
import errors.ApiException;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Declared abstract with only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class AppUtils {

    /** The same reload for the language already selected. */
    public static void resetSession(Context context) {
        // Reads the stored language key and passes it to the two-argument overload, which reloads
        // the config and then stores that same key again.
        resetSession(context, PreferenceStore.getInstance().getSelectedCountryLangKey(context));
    }

    public static void resetSession(Context context, String selectedLanguage) {
        // The order is reload, then store the language key, then clear the cached JSON, so any
        // JSON cached before the key was written is dropped last.
        LocalizationUtils.reloadConfigFiles(context);
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, selectedLanguage);
        LocalizationUtils.clearCachedJson();
    }

    /**
     * Format the date and time into local date and time
     *
     * @param context
     * @param date
     * @return formatted date
     */
    public static String formatDateTime(Context context, Date date) {
        // The date part follows the device locale's short date format, and the time part comes
        // from StringUtils.formatTime given the epoch milliseconds.
        return DateFormat.getDateFormat(context).format(date) + " " + StringUtils.formatTime(context, date.getTime());
    }

    public static String formatLongDateTime(Date date) {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The pattern starts and ends with a space and the time pattern starts with one, so the
        // joined result has two spaces on each side of the dash; MMMM gives the full month name in
        // the default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(" dd MMMM yyyy ");

        SimpleDateFormat timeFormatter = new SimpleDateFormat(" HH:mm:ss");

        // Looking the zone up by the default zone's ID gives the device's local zone, so both
        // halves are printed in local time.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        timeFormatter.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

        return dateFormatter.format(date) + " - " + timeFormatter.format(date);
    }

    public static String formatDateOptionalTime(long date, boolean withtime) {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));

        SimpleDateFormat format;
        // withtime picks a 24-hour HH:mm time after the date; otherwise only day/month/year is
        // printed.
        if (withtime)
            format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        else
            format = new SimpleDateFormat("dd/MM/yyyy");

        format.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

        // The long is passed as an Object, and DateFormat.format treats a Number as epoch
        // milliseconds, so no Date has to be built here.
        return format.format(date);
    }

    public static String formatDateDashed(long date) {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));

        SimpleDateFormat format;
        // Same day-month-year order as formatDateOptionalTime without time, but with dashes
        // instead of slashes.
        format = new SimpleDateFormat("dd-MM-yyyy");

        format.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

        return format.format(date);
    }

    public static String formatDateTimeSeconds(Date date) {

        // Twenty-four-hour time with seconds; parseJsonDate uses this form when withTime is true.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        format.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

        return format.format(date);
    }

    public static String formatTimeOfDay(long time, Context context) {

        String prefix;
        // When the device is not set to 24-hour time, the pattern uses a 12-hour clock followed by
        // the AM/PM marker.
        if (!DateFormat.is24HourFormat(context))
            prefix = "hh:mm" + " a";
        else
            prefix = "HH:mm";

        SimpleDateFormat format = new SimpleDateFormat(prefix);
        format.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        return format.format(time);
    }

    public static String getBaseName(String fileName) {

        // Example: "dir/report.v2.pdf" has its slash at 3 and its last dot at 13, so substring(4,
        // 13) gives "report.v2"; the name must not be null.
        int index = fileName.lastIndexOf('/');
        int lastDot = fileName.lastIndexOf('.');

        // A dot at or before the last slash belongs to a folder, as in "a.b/readme", so only the
        // part after the slash is kept. With no slash and no dot both indexes are -1, and the
        // whole name is returned.
        if (lastDot <= index)
            fileName = fileName.substring(index + 1);
        else
            fileName = fileName.substring(index + 1, lastDot);

        return fileName;
    }

    public static String getPreferenceString(Context context, String name) {
        // All four preference helpers use the same private file named by Constants.helloKey; a
        // missing string reads as null.
        SharedPreferences sp = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE);
        return sp.getString(name, null);
    }

    public static long getPreferenceLong(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE);
        // A missing long reads as 0, so a stored 0 cannot be told apart from a key that was never
        // written.
        return sp.getLong(name, 0);
    }

    public static boolean putLongPreference(Context context, String name, long value) {
        SharedPreferences sp = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value);
        // commit writes to disk on the calling thread and returns whether the write succeeded.
        return editor.commit();
    }

    public static boolean putStringPreference(Context context, String name, String value) {
        SharedPreferences sp = context.getSharedPreferences(Constants.helloKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        return editor.commit();
    }


    public static float dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension scales by the screen density, so 16 dp on a density of 2.0 gives 32.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    public static boolean isNetworkAvailable() {

        // Uses the application context from MyApplication, so callers need no Context.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MyApplication.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        //WIFI
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The empty then-branch lets an absent or disconnected Wi-Fi network fall through to the
        // next check; a connected one returns true at once.
        if ((mWifi == null) || !mWifi.isAvailable() || !mWifi.isConnected()) {
        } else {
            return true;
        }

        //MOBILE
        NetworkInfo mobi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mobile data is checked second, with the same rule as Wi-Fi.
        if ((mobi == null) || !mobi.isAvailable() || !mobi.isConnected()) {
        } else {
            return true;
        }

        //ALL
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // Last, the active network of any type counts if it is both available and connected.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }

        return false;
    }

    public static String sha256Base64(String strtoHash) {

        // A fixed suffix is added before hashing, so any value compared with this hash must be
        // made with the same suffix.
        strtoHash += "HASH_SALT_PLACEHOLDER";

        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        }
        try {
            // The text is hashed as UTF-8 bytes, so equal strings give equal hashes on any device.
            sha256.update(strtoHash.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); // Should never happen since utf-8 always available on an android device
        }
        byte[] mdbytes = sha256.digest();

        // The 32-byte digest becomes 44 Base64 characters; NO_WRAP leaves out line breaks, so the
        // result can be compared as a single string.
        return Base64.encodeToString(mdbytes, Base64.NO_WRAP);
    }

    public static String extractToken(String message) {
        try {
            // split takes a regular expression, so the dot matches any character. Example: "Sent
            // To: abc123" splits around "To:" into "Sent " and " abc123", and "abc123" is
            // returned. Only the text between the first and a second match is kept.
            if (message.split("To.")[1] != null) {
                String splitString = message.split("To.")[1];
                return splitString.trim();
            }
        } catch (Exception e) {
            // nothing to do with error
        }
        return null;
    }

    public static void showError(Exception ex, final Activity activity, boolean fps) {
        ex.printStackTrace();
        // An ApiException supplies its own message through resolveMessage and always gets the
        // FPS_ERROR_TITLE2 title; the fps flag matters only for other exceptions.
        if (ex instanceof ApiException) {
            ApiException branchEx = (ApiException) ex;
            if (branchEx.getErrorCode() == ErrorCodes.SESSION_EXPIRED || branchEx.getErrorCode() == ErrorCodes.UNAUTHORIZED) {
                // For an expired session or unauthorized access, the login screen is started and
                // the alert is still shown on this activity.
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
            AppUtils.showAlert(activity, LocalizationUtils.getOthersString(activity, "FPS_ERROR_TITLE2"), branchEx.resolveMessage(activity));
        } else {
            ex.printStackTrace();
            // Other exceptions show the generic ERROR_0 text; fps picks the localized
            // FPS_ERROR_TITLE2 title, otherwise the errorAlertTitle string resource is used.
            if (fps)
                AppUtils.showAlert(activity, LocalizationUtils.getOthersString(activity, "FPS_ERROR_TITLE2"), LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_0"));
            else
                AppUtils.showAlert(activity, activity.getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_0"));
        }
    }

    /**
     * Picks the title and message in the same way as showError, but shows a dialog whose button is
     * labelled with the localized "Ok" text and runs the given listener.
     */
    public static void showErrorWithListener(Exception ex, final Activity activity, boolean fps, final DialogInterface.OnClickListener onClickListener) {
        ex.printStackTrace();
        if (ex instanceof ApiException) {
            ApiException branchEx = (ApiException) ex;
            if (branchEx.getErrorCode() == ErrorCodes.SESSION_EXPIRED || branchEx.getErrorCode() == ErrorCodes.UNAUTHORIZED) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
            AppUtils.showAlertWithButton(activity, LocalizationUtils.getOthersString(activity, "FPS_ERROR_TITLE2"), branchEx.resolveMessage(activity), LocalizationUtils.getOthersString(activity, "Ok"), onClickListener);
        } else {
            ex.printStackTrace();
            if (fps)
                AppUtils.showAlertWithButton(activity, LocalizationUtils.getOthersString(activity, "FPS_ERROR_TITLE2"), LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_0"), LocalizationUtils.getOthersString(activity, "Ok"), onClickListener);
            else
                AppUtils.showAlertWithButton(activity, activity.getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_0"), LocalizationUtils.getOthersString(activity, "Ok"), onClickListener);
        }
    }

    /***
     * @return group that has the given key, or null if none has it
     */
    public static ChangeRequestGroup findByKey(ChangeRequestGroup[] toGroup, String key) {
        // Checks the groups in order and returns the first whose site id equals the key, so with
        // duplicates the earliest wins. A null array, or a group whose getSiteId returns null,
        // throws.
        for (ChangeRequestGroup theGroup : toGroup) {
            if (theGroup.getSiteId().equals(key)) {
                return theGroup;
            }
        }
        return null;
    }

    public static String parseJsonDate(String date, boolean withTime) {
        try {
            // Cuts six characters from the front and two from the end, the "/Date(" and ")/"
            // wrappers. Example: "/Date(1000+0130)/" leaves "1000+0130".
            String oldDateString = date.substring(6, date.length() - 2);
            long resultTicks = -1;
            String tz = null;
            String resultDate = "";
            if (oldDateString.contains("+") || oldDateString.contains("-")) {
                // trailing "+hhmm" / "-hhmm" offset
                tz = oldDateString.substring(oldDateString.length() - 5, oldDateString.length());

                // Cutting seven characters from the end drops the offset and ")/", leaving "1000".
                oldDateString = date.substring(6, date.length() - 7);
                // Hours and minutes become milliseconds: 1 h is 3600000 and 30 min is 1800000.
                int h = (Integer.valueOf(tz.substring(1, 3)) * 60 * 60 * 1000);
                int m = (Integer.valueOf(tz.substring(3, 5)) * 60 * 1000);
                long ticks = Long.valueOf(oldDateString);
                // The sign picks whether the offset is added or subtracted; in the example 1000 +
                // 5400000 gives 5401000.
                if (date.contains("+"))
                    ticks += h + m;
                if (date.contains("-"))
                    ticks -= h + m;
                resultDate = withTime ? AppUtils.formatDateTimeSeconds(new Date(ticks)) : AppUtils.formatDateOptionalTime(ticks, false);
            } else {
                // Empty parentheses leave resultTicks at -1, so the result is the instant one
                // millisecond before the epoch.
                if (!oldDateString.equals(""))
                    resultTicks = Long.valueOf(oldDateString);
                resultDate = withTime ? AppUtils.formatDateTimeSeconds(new Date(resultTicks)) : AppUtils.formatDateOptionalTime(resultTicks, false);
            }

            return resultDate;
        } catch (Exception ex) {

        }
        return "";
    }

    public static void showAlert(final Activity activity, final String title, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog uses the custom layout, and ViewFinder2 rooted at it finds the title
                // and message views.
                View view = LayoutInflater.from(activity).inflate(R.layout.custom_alert_view, null);

                ViewFinder2 viewFinder2 = new ViewFinder2(activity);
                viewFinder2.setRoot(view);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // A null title hides the title view, so the dialog shows only the message.
                if (title == null)
                    viewFinder2.findTextView(R.id.alertDialogTitle).setVisibility(View.GONE);
                else
                    viewFinder2.findTextView(R.id.alertDialogTitle).setText(title);

                viewFinder2.findTextView(R.id.alertDialogMessage).setText(msg);
                builder.setView(view);

                // The string resource is the default label. The localized "Ok" replaces it, but if
                // that lookup throws or comes back empty the resource label is used again.
                String translatedKey = MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton);
                try {
                    translatedKey = LocalizationUtils.getOthersString(activity, "Ok");
                } catch (Exception ex) {
                    translatedKey = MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton);
                }
                if (StringUtils.isEmpty(translatedKey))
                    translatedKey = MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton);

                // The dialog cannot be cancelled, so it closes only through its button; with a
                // null listener the button just closes the dialog.
                builder.setCancelable(false).setPositiveButton(translatedKey, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public static void showAlertWithButton(final Activity activity, final String title, final String msg, final String buttonTxt, final DialogInterface.OnClickListener onClickListener) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View view = LayoutInflater.from(activity).inflate(R.layout.custom_alert_view, null);

                ViewFinder2 viewFinder2 = new ViewFinder2(activity);
                viewFinder2.setRoot(view);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if (title == null)
                    viewFinder2.findTextView(R.id.alertDialogTitle).setVisibility(View.GONE);
                else
                    viewFinder2.findTextView(R.id.alertDialogTitle).setText(title);

                viewFinder2.findTextView(R.id.alertDialogMessage).setText(msg);
                builder.setView(view);

                // The caller supplies the button label and click listener; unlike showAlert, there
                // is no fallback label.
                builder.setCancelable(false).setPositiveButton(buttonTxt, onClickListener);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public static void showConfirmDialog(final Activity activity, final String title, final String msg, final String posBtnTxt, final String negBtnTxt, final DialogInterface.OnClickListener posBtnOc, final DialogInterface.OnClickListener negBtnOc) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View view = LayoutInflater.from(activity).inflate(R.layout.custom_alert_view, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                ViewFinder2 viewFinder2 = new ViewFinder2(activity);
                viewFinder2.setRoot(view);

                // Unlike showAlert, a null title is not hidden here; the title view is always set.
                viewFinder2.findTextView(R.id.alertDialogTitle).setText(title);
                viewFinder2.findTextView(R.id.alertDialogMessage).setText(msg);
                builder.setView(view);

                // Non-cancelable, so the dialog closes only through one of its two buttons, each
                // running its own listener.
                AlertDialog alertDialog = builder.setCancelable(false).setNegativeButton(negBtnTxt, negBtnOc).setPositiveButton(posBtnTxt, posBtnOc).create();
                alertDialog.show();

            }
        });
    }

    public static void showSimpleAlert(final Context context, final String title, final String msg) {
        // Runs on the calling thread and takes any Context; otherwise it matches showAlert,
        // including the null-title and "Ok" label fallbacks.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_view, null);

        ViewFinder2 viewFinder2 = new ViewFinder2(context);
        viewFinder2.setRoot(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title == null)
            viewFinder2.findTextView(R.id.alertDialogTitle).setVisibility(View.GONE);
        else
            viewFinder2.findTextView(R.id.alertDialogTitle).setText(title);

        viewFinder2.findTextView(R.id.alertDialogMessage).setText(msg);
        builder.setView(view);

        String translatedKey = MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton);
        try {
            translatedKey = LocalizationUtils.getOthersString(context, "Ok");
        } catch (Exception ex) {
            translatedKey = MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton);
        }
        if (StringUtils.isEmpty(translatedKey))
            translatedKey = MyApplication.getInstance().getAppContext().getResources().getString(R.string.confirmationOkButton);

        builder.setCancelable(false).setPositiveButton(translatedKey, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showAlertAndGoBack(final Activity activity, final String title, final String msg, final String closeText) {
        // the button closes the dialog and navigates back
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View view = LayoutInflater.from(activity).inflate(R.layout.custom_alert_view, null);

                ViewFinder2 viewFinder2 = new ViewFinder2(activity);
                viewFinder2.setRoot(view);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // The title is always set, as in showConfirmDialog.
                viewFinder2.findTextView(R.id.alertDialogTitle).setText(title);

                viewFinder2.findTextView(R.id.alertDialogMessage).setText(msg);
                builder.setView(view);

                builder.setCancelable(false).setPositiveButton(closeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // overridePendingTransition is called right after onBackPressed so that
                        // the right-push animation applies to the return to the previous screen.
                        activity.onBackPressed();
                        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    }
                }).show();
            }
        });
    }

    public static void showBackConfirmation(final Activity activity) {
        // All three texts come from localization keys. The dialog has this one button and cannot
        // be cancelled, so closing it always goes back.
        String yes = LocalizationUtils.getOthersString(activity, "Ok");
        String title = LocalizationUtils.getOthersString(activity, "Confirm_Title");
        String message = LocalizationUtils.getOthersString(activity, "Confirm_Msg");

        AppUtils.showAlertAndGoBack(activity, title, message, yes);
    }

    public static void ensureConfigLoaded() {
        boolean isEnabled = AppState.isEnabled;
    }
}
