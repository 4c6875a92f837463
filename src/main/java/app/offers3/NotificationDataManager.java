/*
 * Stores per-site offer notification preferences through NotificationPreferenceDao and turns the
 * enabled ones into push tags on the Urban Airship channel. saveOffers writes one row per type 1
 * to 6 for each site. updateTags later reads the enabled rows back, checks PermissionManager
 * permissions per site and type, and sets the channel's tags. The filter methods read the rows for
 * each group's site and fold them into that site's last row. A single instance holds the DAO,
 * which the storage-using methods that take a Context create lazily.
 */
package app.offers3;

import android.content.Context;
import android.util.Log;

import app.auth3.AuthManager;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.Logger2;
import app.data.NotificationPreferenceDao;
import app.offer.OfferPreferences;
import app.permissions.PermissionManager;
import app.model.NotificationPreference;

import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps offer notification preferences in local storage and syncs the matching push tags.
 */

public class NotificationDataManager {


    private static final String TAG = "a";

    /**
     * Created by the first getInstance call and then returned to every caller.
     */
    private static NotificationDataManager instance;
    /**
     * Created from the Context of whichever method needs it first, then reused by all later calls.
     */
    private NotificationPreferenceDao storage;


    private NotificationDataManager() {

    }

    public static NotificationDataManager getInstance() {
        if (instance == null) {
            instance = new NotificationDataManager();
        }
        return instance;
    }

    /**
     * Turns off privacy-manager features 4 and 16 and leaves the push settings as they are, unlike
     * enableBankTags.
     */
    public void disableBankTags() {

        UAirship.shared().getPrivacyManager().disable(4);
        UAirship.shared().getPrivacyManager().disable(16);

    }

    /**
     * Features are switched off first. Then every preference type is written as disabled for each
     * group. changeRequestGroups must be non-null because saveOffers loops over it directly.
     */
    public void disableOffers(Context context, ChangeRequestGroup[] changeRequestGroups) {
        disableBankTags();
        saveOffers(context, changeRequestGroups, false);
    }

    /**
     * Enables the same two features and also turns on user notifications and push.
     */
    public void enableBankTags() {

        UAirship.shared().getPrivacyManager().enable(4);
        UAirship.shared().getPrivacyManager().enable(16);

        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        UAirship.shared().getPushManager().setPushEnabled(true);

    }

    /**
     * Order matters: rows are saved as enabled before updateTags reads the enabled rows back, so
     * the new tags reflect this change. Tags are built for the user name stored in AppState, while
     * userId only goes to logApid.
     */
    public void enableOffers(Context context, String userId, ChangeRequestGroup[] changeRequestGroups) {
        enableBankTags();
        saveOffers(context, changeRequestGroups, true);
        logApid(userId);
        this.updateTags(context, AppState.loadSiteDetails(context).getUserName());
    }

    /**
     * Looks rows up by the user name loaded from AppState, not by a parameter.
     */
    public ArrayList getStoredOffers(Context context) {
        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }
        return storage.findAllByUser(AppState.loadSiteDetails(context).getUserName());

    }


    /**
     * Returns at most one row per site. A site's type-5 rows are folded so that the last row's
     * enabled flag becomes true only if some row is enabled, has type 5, and the site holds
     * permission 2097152. Example: rows [enabled, disabled] with the permission give a last row
     * marked enabled, which is added. Without the permission, that row is set to false and left
     * out. Only the in-memory objects change. A null group array or a null row list adds nothing.
     */
    public ArrayList getEligibleOffers(Context context, String userId, ChangeRequestGroup[] changeRequestGroups) {
        boolean hasType5Permission = false;

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        ArrayList list = new ArrayList<NotificationPreference>();
        ArrayList type5Preferences;

        if(changeRequestGroups != null){
            for (int i = 0; i < changeRequestGroups.length; i++) {
                type5Preferences = storage.findType5BySite(userId, changeRequestGroups[i].getSiteId());

                hasType5Permission = PermissionManager.getInstance(context).hasPermission(2097152, changeRequestGroups[i].getSiteId());

                if (type5Preferences != null) {
                    boolean enabled = false;

                    for (int aa = 0; aa < type5Preferences.size(); aa++) {
                        if (((NotificationPreference) type5Preferences.get(aa)).enabled && ((NotificationPreference) type5Preferences.get(aa)).type == 5) {
                            if (hasType5Permission) {
                                enabled = true;
                            } else {
                                // Has no effect, and since the permission is fixed per site, a
                                // site without it always ends with enabled false.
                                enabled |= false;
                            }
                        }


                        // The last preference of the site carries the combined state
                        if (aa == type5Preferences.size() - 1) {

                            ((NotificationPreference) type5Preferences.get(aa)).enabled = enabled;

                            if (hasType5Permission) {
                                list.add(type5Preferences.get(aa));
                            }


                        }
                    }

                }


            }
        }

        return list;
    }

    /**
     * Same folding as getEligibleOffers, for type 1 and 2 rows. Type 2 counts only with
     * permissions 4096 and 16, and type 1 only with 2048 and 8. A site's last row is added when
     * either pair holds. Example: rows [type 1 enabled, type 2 disabled] with only the type 2 pair
     * give a last row with enabled false that is still added.
     */
    public ArrayList getFilteredOffers(Context context, String userId, ChangeRequestGroup[] changeRequestGroups) {
        boolean hasType2Permission = false;
        boolean hasType1Permission = false;

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        ArrayList list = new ArrayList<NotificationPreference>();

        ArrayList type1Preferences;

        if(changeRequestGroups != null){
            for (int i = 0; i < changeRequestGroups.length; i++) {

                type1Preferences = storage.findType1Or2BySite(userId, changeRequestGroups[i].getSiteId());

                PermissionManager permissionManager = PermissionManager.getInstance(context);

                // Both flags are recomputed for each site, so one site's permissions never carry
                // over to the next.
                if (permissionManager.hasPermission(4096, changeRequestGroups[i].getSiteId()) && permissionManager.hasPermission(16, changeRequestGroups[i].getSiteId())) {
                    hasType2Permission = true;
                } else {
                    hasType2Permission = false;
                }

                if (permissionManager.hasPermission(2048, changeRequestGroups[i].getSiteId()) && permissionManager.hasPermission(8, changeRequestGroups[i].getSiteId())) {
                    hasType1Permission = true;
                } else {
                    hasType1Permission = false;
                }

                if (type1Preferences != null) {
                    boolean enabled = false;

                    for (int aa = 0; aa < type1Preferences.size(); aa++) {
                        if (((NotificationPreference) type1Preferences.get(aa)).enabled) {
                            if (((NotificationPreference) type1Preferences.get(aa)).type == 2) {
                                if (hasType2Permission) {
                                    enabled = true;
                                } else {
                                    enabled |= false;
                                }
                            } else if (((NotificationPreference) type1Preferences.get(aa)).type == 1) {
                                if (hasType1Permission) {
                                    enabled = true;
                                } else {
                                    enabled |= false;
                                }
                            }
                        }


                        // The last preference of the site carries the combined state
                        if (aa == type1Preferences.size() - 1) {

                            ((NotificationPreference) type1Preferences.get(aa)).enabled = enabled;

                            if ((hasType2Permission || hasType1Permission)) {
                                list.add(type1Preferences.get(aa));
                            }


                        }
                    }

                }


            }
        }
        return list;

    }

    /**
     * Returns the user's rows of type 6.
     */
    public ArrayList getOffersByTag(Context context, String userId) {
        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }
        return storage.findByUserAndType(userId, 6);

    }

    /**
     * True only when the DAO returns a non-null, non-empty list.
     */
    public boolean hasOffers(Context context, String userId) {
        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        ArrayList storedOffers = storage.findEnabledSitesByUser(userId);

        return (storedOffers != null && storedOffers.size() > 0);

    }

    /**
     * Adds the localized offers tag to the channel's current tags, whereas updateTags sets the
     * whole tag set at once.
     */
    public void setOffersLocale(Context context) {

        String offer_locale = LocalizationUtils.getOthersString(context, "site_offers_locale");
        UAirship.shared().getChannel().editTags().addTag(offer_locale).apply();

    }

    /**
     * Each entry must be a String, or the cast fails. It is passed with the AppState user name to
     * deletePreferences, and the returned count is logged.
     */
    public void removeTags(Context context, ArrayList tags) {

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        for (String tag : (ArrayList<String>) tags) {
            int result = storage.deletePreferences(AppState.loadSiteDetails(context).getUserName(), tag);

            Logger2.info("Removed" + result);
        }

    }

    /**
     * Logs the channel id; userId is not used.
     */
    public void logApid(String userId) {

        Logger2.debug(TAG, "APID == " + UAirship.shared().getChannel().getId());

    }

    /**
     * Builds the full tag set from the user's enabled rows. Each row adds its siteShipto, plus
     * siteShipto_type when that type's permission holds: types 1, 2, 3 and 5 need permissions,
     * type 6 is always tagged, and type 4 never is. Example: enabled type 3 and type 6 rows for
     * site S1, with permission 4, give S1, S1_3 and S1_6, and the set removes the repeated S1. A
     * null result from the DAO leaves the channel untouched.
     */
    public void updateTags(Context context, String userId) {

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        ArrayList preferences = storage.findEnabledByUser(userId);

        if (preferences != null) {
            Set<String> tags = new HashSet<>();

            String site_id = null;

            for (int i = 0; i < preferences.size(); i++) {
                // The bare site tag is added for every enabled row, even when no typed tag
                // follows.
                tags.add(((NotificationPreference) preferences.get(i)).siteShipto);

                switch (((NotificationPreference) preferences.get(i)).type) {

                    case 1:

                        PermissionManager permissionManager = PermissionManager.getInstance(context);

                        if (PermissionManager.getInstance(context).hasPermission(2048, ((NotificationPreference) preferences.get(i)).siteShipto) && PermissionManager.getInstance(context).hasPermission(8, ((NotificationPreference) preferences.get(i)).siteShipto)) {
                            String tag = ((NotificationPreference) preferences.get(i)).siteShipto + "_" + ((NotificationPreference) preferences.get(i)).type;
                            Logger2.debug("URBAN", "tags: " + tag);
                            tags.add(tag);
                        }
                        break;

                    case 2:
                        site_id = ((NotificationPreference) preferences.get(i)).siteShipto;
                        PermissionManager permissionManager2 = PermissionManager.getInstance(context);
                        if (permissionManager2.hasPermission(4096, site_id) && permissionManager2.hasPermission(16, site_id)) {
                            tags.add(((NotificationPreference) preferences.get(i)).siteShipto + "_" + ((NotificationPreference) preferences.get(i)).type);
                        }

                        break;

                    case 3:
                        if (PermissionManager.getInstance(context).hasPermission(4, ((NotificationPreference) preferences.get(i)).siteShipto)) {
                            String tag = ((NotificationPreference) preferences.get(i)).siteShipto + "_" + ((NotificationPreference) preferences.get(i)).type;
                            Logger2.debug("URBAN", "tags: " + tag);
                            tags.add(tag);

                        }
                        break;
                    case 4:

                        break;
                    case 5:
                        if (PermissionManager.getInstance(context).hasPermission(2097152, ((NotificationPreference) preferences.get(i)).siteShipto)) {
                            String tag = ((NotificationPreference) preferences.get(i)).siteShipto + "_" + ((NotificationPreference) preferences.get(i)).type;
                            Logger2.debug("URBAN", "tags: " + tag);
                            tags.add(tag);

                        }

                        break;

                    case 6:

                        String offersTag = ((NotificationPreference) preferences.get(i)).siteShipto + "_" + ((NotificationPreference) preferences.get(i)).type;
                        Logger2.debug("URBAN", "tags: " + offersTag);
                        tags.add(offersTag);


                        break;

                }

            }


            // Gives a market tag of the form MARKET_<lang>_<country>-prod when AppState.isReady()
            // is true, and -uat otherwise.
            String validLocale = AppState.isReady() ? "-prod" : "-uat";
            String tagsLocalization = "MARKET_" + PreferenceStore.getInstance().getSelectedCountryLangCode(context) + "_" + PreferenceStore.getInstance().getSelectedCountryCode(context) + validLocale;
            Log.i("OFFER_BANK_MODULE", "site_offers_locale: " + LocalizationUtils.getOthersString(context, "site_offers_locale"));
            Log.i("OFFER_BANK_MODULE", "site_offers_locale's OfferBankNotificatication preference: " + OfferPreferences.getInstance(context).getFlag(LocalizationUtils.getOthersString(context, "site_offers_locale")));

            // The localized offers tag goes into the set only when its OfferPreferences flag is
            // true.
            if (OfferPreferences.getInstance(context).getFlag(LocalizationUtils.getOthersString(context, "site_offers_locale"))) {
                tags.add(LocalizationUtils.getOthersString(context, "site_offers_locale"));

            }
            Logger2.debug(TAG, "tags: " + tagsLocalization);
            tags.add(tagsLocalization);
            // The collected set, including the market tag, is sent as the channel's tags in one
            // call.
            UAirship.shared().getChannel().setTags(tags);
        }
    }

    /**
     * Before writing rows, it also passes webPrefValue to AuthManager.setRememberMe.
     */
    public void saveOffers(Context context, ChangeRequestGroup[] changeRequestGroups, boolean webPrefValue) {

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        AuthManager.getInstance().setRememberMe(context, webPrefValue);


        // changeRequestGroups must not be null, since its length is read directly.
        for (int i = 0; i < changeRequestGroups.length; i++) {

            // One object is reused with its type changed between saves. This gives one write each
            // for types 2, 1, 3, 4, 5 and 6 per site, all with the same enabled value.
            NotificationPreference preferences = new NotificationPreference();
            preferences.enabled = webPrefValue;
            preferences.siteShipto = changeRequestGroups[i].getSiteId();
            preferences.siteName = changeRequestGroups[i].getSiteName();
            preferences.username = AppState.loadSiteDetails(context).getUserName();




            preferences.type = 2;

            storage.save(preferences);

            preferences.type = 1;
            storage.save(preferences);
            preferences.type = 3;
            storage.save(preferences);
            preferences.type = 4;
            storage.save(preferences);
            preferences.type = 5;
            storage.save(preferences);
            preferences.type = 6;
            storage.save(preferences);


        }





    }

    /**
     * Each given row is switched to type 5 and saved, so the caller's objects change in place.
     */
    public void clearOffers(Context context, List offers) {


        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        for (NotificationPreference preference : (List<NotificationPreference>) offers) {
            preference.type = 5;

            storage.save(preference);

        }


    }

    /**
     * Writes only a type 3 row per group with the given flag. Note that the parameter order
     * differs from saveOffers.
     */
    public void saveOffersByType(boolean preference, ChangeRequestGroup[] changeRequestGroups, Context context) {

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        for (int i = 0; i < changeRequestGroups.length; i++) {

            NotificationPreference preferences = new NotificationPreference();
            preferences.enabled = preference;
            preferences.siteShipto = changeRequestGroups[i].getSiteId();
            preferences.siteName = changeRequestGroups[i].getSiteName();
            preferences.username = AppState.loadSiteDetails(context).getUserName();

            preferences.type = 3;
            storage.save(preferences);
        }


    }

    /**
     * Saves each row unchanged. No Context is taken, so storage must already have been created by
     * an earlier call.
     */
    public void deleteOffers(List offers) {

        for (NotificationPreference preference : (List<NotificationPreference>) offers) {


            storage.save(preference);


        }


    }

    /**
     * Saves each row twice, first as type 2 and then as type 1, which leaves the object set to
     * type 1.
     */
    public void resetOffers(Context context, List offers) {

        if (storage == null) {
            storage = new NotificationPreferenceDao(context);
        }

        for (NotificationPreference preference : (List<NotificationPreference>) offers) {
            preference.type = 2;
            storage.save(preference);

            preference.type = 1;
            storage.save(preference);

        }


    }


}
