/*
 * Site list home screen: it sorts the user's sites by name into a RecyclerView, and tapping a row
 * records the chosen site in AppState, logs two analytics events and opens that site's home
 * screen. At creation it starts the push library, counts unread messages to choose the
 * more-options icon, and asks for push consent only while none is recorded and the network is up.
 * It also syncs offer notification tags and, on every tenth counted launch while feedback is not
 * marked rated, shows a rating dialog. Each resume reloads rich inbox messages on a worker thread,
 * rebinds the list and opens any pending message or saved offer. Much of its state lives in static
 * AppState fields that other screens read, and its background work runs on plain threads, an
 * AsyncTask and this activity's own run().
 */
package com.cynovia.sitibv.sitecentric.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageCenter;

import app.changerequest.ChangeRequestGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.Logger2;
import app.core.AppUtils;
import app.core.AppState;

import app.model.NotificationPreference;

import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.config2.LocalizationUtils;
import app.offers3.NotificationDataManager;
import app.config.PreferenceStore;
import app.messages2.MessageManager;
import app.offer.OfferPreferences;
import app.network.NetworkUtils;
import app.messages.MessageIndex;
import app.permissions.PermissionManager;

/**
 * Activity for Site list
 */
public class SiteCentricHomeActivity extends BaseActivity implements SiteNotificationAdapter.ItemClickListener, Runnable, RatingBar.OnRatingBarChangeListener {

    private static final String LOG_TAG = SiteCentricHomeActivity.class.getSimpleName();
    private TitleBarLayout titleBar;
    /**
     * True only during the two seconds after a first back press.
     */
    boolean exitPressedOnce;
    /**
     * Set from the consent dialog just before a thread runs run(): the negative button sets it
     * true, which makes run() enable offers, and the positive button sets it false, which makes
     * run() disable them.
     */
    boolean shipEnabled = false;
    private RecyclerView sitesRecyclerView;
    private SiteNotificationAdapter sitesAdapter;
    List<ChangeRequestGroup> sites;
    ProgressDialog progressDialog;
    Map<String, Integer> notificationCounts;
    Context appContext;
    /**
     * Set only by onRatingChanged; the submit handler's Integer.toString needs it non-null, which
     * holds because Submit becomes visible only after a rating change.
     */
    Integer selectedRating;
    RatingBar ratingBar;
    Button submitButton;
    Button notNowButton;
    AlertDialog feedbackDialog;
    TextView feedbackText;
    TextView feedbackSuccessText;
    /**
     * Launch counter loaded from PreferenceStore and raised by one in onCreate while feedback is
     * not rated; which path saves it depends on whether the dialog is shown.
     */
    Integer ratingLaunchCount;
    boolean feedbackShown;
    /**
     * Records whether push had already been set up before this launch; handleUrbanTags uses it to
     * choose between saving every site and working out the differences.
     */
    boolean pushEnabled;


    /**
     * Does nothing without network. On the first setup it shows the consent dialog, and either
     * answer starts a thread running run(); otherwise a thread runs handleUrbanTags. The set-up
     * flag is written before any answer arrives, so the dialog is not offered again on later
     * launches.
     */
    private void checkPushNotificationSettings() {
        Logger2.d(LOG_TAG, "checkPushNotificationSettings");
        if (NetworkUtils.isNetworkAvailable(SiteCentricHomeActivity.this)) {

            pushEnabled = PreferenceStore.getInstance().isPushNotificationSet(SiteCentricHomeActivity.this);
            if (!pushEnabled) {
                showConfirmDialog(LocalizationUtils.getOthersString(SiteCentricHomeActivity.this, "push_notification_title"),
                        LocalizationUtils.getOthersString(SiteCentricHomeActivity.this, "push_notification_msg1") + " " + LocalizationUtils.getOthersString(SiteCentricHomeActivity.this, "push_notification_msg2"),
                        LocalizationUtils.getOthersString(SiteCentricHomeActivity.this, "Yes"),
                        LocalizationUtils.getOthersString(SiteCentricHomeActivity.this, "No"), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            shipEnabled = true;
                                            Logger2.d(LOG_TAG, "Button Negetive");
                                            new Thread(SiteCentricHomeActivity.this).start();
                                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Logger2.d(LOG_TAG, "Button positive");
                                            shipEnabled = false;
                                            new Thread(SiteCentricHomeActivity.this).start();
                                        }
                                    }
                                });
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        handleUrbanTags();
                    }
                }).start();
            }

            PreferenceStore.getInstance().setPushNotificationSet(true, SiteCentricHomeActivity.this);
        }
    }

    /**
     * Linear search by site ID that returns false for an empty array; handleUrbanTags uses it to
     * find stored preferences whose site is no longer in the user's list.
     */
    public static boolean containsSite
            (ChangeRequestGroup[] sites, String siteId) {
        for (ChangeRequestGroup site : sites) {
            if (site.getSiteId().equals(siteId))
                return true;
        }
        return false;
    }

    /**
     * Does nothing when no offer is saved; otherwise it opens offer details with the map's offerId
     * and siteId, passing null on for a missing key, and LOG_TAG as the third argument.
     */
    private void navigateToOfferDetails() {
        OfferPreferences offerPreferences = OfferPreferences.getInstance(this);

        Map<String, String> offerNotificationObject = offerPreferences.getSavedOffer();
        if (offerNotificationObject == null) {
            Logger2.d("OFFER_BANK_MODULE", "Don't do anything");
        } else {
            String offerId = offerNotificationObject.get("offerId");
            String siteId = offerNotificationObject.get("siteId");
            Logger2.d("OFFER_BANK_MODULE", "Let's navigate to  the Offer Details Screen : " + offerId + " " + siteId);
            Navigator.openOffersDetails(this, offerId, LOG_TAG, siteId);
        }
    }

    /**
     * Without prior push setup every current site goes to saveOffers. Otherwise stored preferences
     * are compared with the current sites: stored ship-to values A, A, B and current sites B, C
     * give the unique set {A, B}, so C is saved and A is passed to removeTags. Stored ship-to
     * values are matched against site IDs, so both must use the same identifier.
     */
    private void handleUrbanTags() {
        Logger2.d(LOG_TAG, "handleUrbanTags");
        ChangeRequestGroup[] allSites = AppState.getSiteEntries(getApplicationContext());
        NotificationDataManager offerManager = NotificationDataManager.getInstance();
        if (!pushEnabled) {
            offerManager.saveOffers(SiteCentricHomeActivity.this, allSites, true);
        } else {

            List<NotificationPreference> savedSites = offerManager.getStoredOffers(SiteCentricHomeActivity.this);

            ArrayList<String> siteList = new ArrayList<String>();

            for (NotificationPreference ssite : savedSites) {
                siteList.add(ssite.siteShipto);
            }
            // The HashSet drops duplicate ship-to values so each is checked once; it also reorders
            // siteList, which only changes the order of removeSitesArray.
            Set<String> uniqueSet = new HashSet<String>(siteList);
            siteList.clear();
            siteList.addAll(uniqueSet);

            Logger2.d("Sites List", "" + (siteList.size()));
            Logger2.d("Sites List", "" + (AppState.getSiteEntries(getApplicationContext()).length));

            ArrayList<ChangeRequestGroup> addSitesArray = new ArrayList<>();
            ArrayList<String> removeSitesArray = new ArrayList<>();

            for (ChangeRequestGroup site : allSites) {
                if (!siteList.contains(site.getSiteId()))
                    addSitesArray.add(site);
            }
            Logger2.d("Sites Add", "" + addSitesArray.size());
            // Called even when no sites are new, and then it receives an empty array.
            offerManager.saveOffers(SiteCentricHomeActivity.this, addSitesArray.toArray(new ChangeRequestGroup[0]), true);

            for (String siteId : siteList) {
                if (!containsSite(allSites, siteId))
                    removeSitesArray.add(siteId);
            }

            Logger2.d("Sites Remove", "" + removeSitesArray.size());
            offerManager.removeTags(SiteCentricHomeActivity.this, removeSitesArray);
        }
        // Runs on both branches, after any additions and removals.
        offerManager.updateTags(SiteCentricHomeActivity.this, AppState.loadSiteDetails(SiteCentricHomeActivity.this).getUserName());
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_centric);
        AppState.isPortfolioView = false;
        appContext = getApplicationContext();
        // Arrays.asList in setupSiteList wraps this clone, so the name sort reorders the clone and
        // not the array that getSiteEntries returned; siteIndex -1 marks that no site is chosen
        // yet.
        AppState.nearbySites = AppState.getSiteEntries(this).clone();
        AppState.siteIndex = -1;

        // Start-up happens here, before onResume's worker thread calls UAirship.shared() and
        // MessageCenter.shared().
        UAirship.takeOff(getApplication());

        setupViews();
        new MessageCountTask().execute();
        checkPushNotificationSettings();

        feedbackShown = PreferenceStore.getInstance().isFeedbackRated(this);

        if (!feedbackShown) {
            ratingLaunchCount = PreferenceStore.getInstance().getFeedbackRatingTimes(this);

            // Example: a stored count of 9 becomes 10 and the dialog is shown, but that 10 is
            // saved only when Submit or Not now is tapped; a stored 12 becomes 13 and is saved at
            // once below.
            ratingLaunchCount++;

            //Check for feedback and display the rating view every 10 launches
            if (ratingLaunchCount % 10 == 0) {
                // Feedback is not given yet, so show the rating dialog

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_rating_feedback, null);

                // The dialog cannot be cancelled, so it closes only through Not now or Submit, and
                // both of those save the count.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).
                        setCancelable(false).setView(dialogView);


                ratingBar = (RatingBar) dialogView.findViewById(R.id.feedbackRatingBar);

                notNowButton = (Button) dialogView.findViewById(R.id.dialogFeedbackNotNow);
                submitButton = (Button) dialogView.findViewById(R.id.dialogFeedbackSubmit);
                feedbackText = (TextView) dialogView.findViewById(R.id.feedackText);

                //If the rating is not yet chosen, the feedback button should be hidden.
                submitButton.setVisibility(View.GONE);
                notNowButton.setVisibility(View.VISIBLE);

                feedbackText.setText(LocalizationUtils.getOthersString(this, "feedback_message"));
                notNowButton.setText(LocalizationUtils.getOthersString(this, "feedback_not_now"));
                submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));

                feedbackDialog = dialogBuilder.create();
                feedbackDialog.show();
                // Both buttons are handled by this activity's onClick, which switches on the view
                // ID.
                notNowButton.setOnClickListener(this);
                submitButton.setOnClickListener(this);
                ratingBar.setOnRatingBarChangeListener(this);

            } else {
                //Not a tenth launch: store the incremented count without prompting
                PreferenceStore.getInstance().setFeedbackRating(ratingLaunchCount, false, this);
            }
        }
    }

    private void setupViews() {
        setupTitleBar();
        setupSiteList();
    }

    /**
     * The more-options button opens the site-centric options screen; MessageCountTask later
     * replaces its icon according to the unread count.
     */
    private void setupTitleBar() {
        titleBar = (TitleBarLayout) findViewById(R.id.siteCentricListHeader);
        titleBar.hideBackButton();
        titleBar.showMoreOptionButton();
        titleBar.setImageButtonbuttonMoreOptionsListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.getInstance().openSiteCenticMoreOptions(SiteCentricHomeActivity.this);
            }
        });
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "site_list_title").toUpperCase());
    }

    /**
     * Runs on onResume's worker thread, so both navigations are posted to the UI thread. The two
     * checks are independent, so a pending message and a saved offer can each start a navigation
     * in the same call.
     */
    private void navigateToPushNotificationDetails() {
        Logger2.d("OFFER_BANK_MODULE", "navigateToPushNotificationDetails: AppObjects.rsmaNotificationHelper: " + AppState.messageIndex);

        if (AppState.messageIndex != null && AppState.messageIndex.getSelectedMessageId() != null) {
            Logger2.d("OFFER_BANK_MODULE", "navigateToPushNotificationDetails: AppObjects.rsmaNotificationHelper.getSelectedMessageId(): " + AppState.messageIndex.getSelectedMessageId());
            runOnUiThread(new Runnable() {
                public void run() {
                    Navigator.getInstance().openRichPushDetails(SiteCentricHomeActivity.this, AppState.messageIndex.getRecentShipToId(), AppState.messageIndex.getLastIndex());
                }
            });
        }

        if (OfferPreferences.getInstance(this).getSavedOffer() != null)

        {
            Logger2.d("OFFER_BANK_MODULE", "getReceivedOfferNotificationsInfo was not null");
            runOnUiThread(new Runnable() {
                public void run() {
                    navigateToOfferDetails();
                }
            });
        }
    }

    /**
     * Loads only while user notifications are enabled and nothing has loaded yet. The first load
     * builds the shared message index from the inbox and later loads update it. The loaded flag is
     * set only when an inbox exists, and onResume clears it before each call, so every resume
     * fetches again.
     */
    private void retrieveRichNotification() throws Exception {
        Logger2.d("OFFER_BANK_MODULE", "retriveRichNotification");
        if (UAirship.shared().getPushManager().getUserNotificationsEnabled()
                && !AppState.richNotificationLoaded) {
            if (MessageCenter.shared().getInbox() != null) {
                Logger2.d("OFFER_BANK_MODULE", "Inside if block");

                if (AppState.messageIndex == null) {
                    Logger2.d("OFFER_BANK_MODULE", "AppObjects.rsmaNotificationHelper is null");
                    AppState.messageIndex = MessageIndex.getInstance(MessageCenter.shared().getInbox().getMessages());
                }
                else {
                    Logger2.d("OFFER_BANK_MODULE", "AppObjects.rsmaNotificationHelper is not null");
                    AppState.messageIndex.update(MessageCenter.shared().getInbox().getMessages(), true);
                }
                AppState.richNotificationLoaded = true;
            }
        }
    }

    /**
     * Builds a new adapter and layout manager from the current sites and counts on every call.
     */
    private void bindSiteAdapter() {
        sitesAdapter = new SiteNotificationAdapter(sites, this, notificationCounts);
        sitesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        sitesRecyclerView.setAdapter(sitesAdapter);
    }

    /**
     * Rebinds the list on the UI thread after rich messages have loaded on resume.
     */
    private void updateSiteListWithPushCount() {
        Logger2.d("OFFER_BANK_MODULE", "updateSiteListWithPushNorificationCount");

        bindSiteAdapter();

    }

    /**
     * Arrays.asList gives a fixed-size list that can still be sorted in place; the sorted list and
     * a new array copy of it are then published in AppState for other screens.
     */
    private void setupSiteList() {

        sitesRecyclerView = (RecyclerView) findViewById(R.id.listViewSites);

        if (AppState.nearbySites != null && AppState.nearbySites.length > 0) {
            sites = Arrays.asList(AppState.nearbySites);
        }

        //sort the site list by name
        if (sites.size() > 0) {
            // String.compareTo is case-sensitive: "Zeta" sorts before "alpha" because uppercase
            // letters come before lowercase ones in UTF-16.
            Collections.sort(sites, new Comparator<ChangeRequestGroup>() {
                @Override
                public int compare(ChangeRequestGroup lhs, ChangeRequestGroup rhs) {
                    return lhs.getSiteName().compareTo(rhs.getSiteName());
                }
            });
        }

        AppState.nearbySites = sites.toArray(new ChangeRequestGroup[0]);

        AppState.siteList = sites;
        AppState.nearbySites = sites.toArray(new ChangeRequestGroup[0]);

        bindSiteAdapter();

    }

    @Override
    public void onItemClick(int position) {
        // position is an index into the sorted sites list the adapter was built with. The home
        // rows (siteArray) and the screens that read nearbySites keep the login order, as the
        // other screens and a recreated home rebuild them; siteIndex is the picked site's place in it.
        AppState.siteArray = AppState.nearbySites = AppState.getSiteEntries(this).clone();
        // Example: login order [B, A] is sorted to [A, B]; tapping position 0 picks A, which sits
        // at index 1 of siteArray, so siteIndex becomes 1. If no ID matches, siteIndex keeps its
        // previous value.
        for (int i = 0; i < AppState.siteArray.length; i++) {
            if (AppState.siteArray[i].getSiteId().equals(sites.get(position).getSiteId())) AppState.siteIndex = i;
        }
        AppState.currentSite = sites.get(position);

        analytics.setUserProperty("RSMA_Tracking", "Site_Selection");
        Bundle param1 = new Bundle();
        param1.putString("category", "Site_Selection");
        // The user ID is hashed with sha256Base64 before it is logged, so this event carries a
        // digest and not the raw ID.
        param1.putString("action", AppUtils.sha256Base64(AppState.loadSiteDetails(appContext).getUserId()));
        param1.putString("label", (AppState.currentSite).getSiteId());
        param1.putString("content_type", "Text");

        analytics.logEvent("androidEvents", param1);

        analytics.setUserProperty("RSMA_Tracking", "Site_Selection");
        Bundle param2 = new Bundle();
        param2.putString("category", "Site_Selection");
        param2.putString("action", (AppState.currentSite).getSiteName());
        // The label has the form "country,siteId;siteName", for example "XX,S1;Alpha".
        param2.putString("label", AppState.loadSiteDetails(appContext).getCountryCode() + "," + (AppState.currentSite).getSiteId() + ";" + (AppState.currentSite).getSiteName());
        param2.putString("content_type", "Text");

        analytics.logEvent("androidEvents", param2);


        Log.d("Site Name", (AppState.currentSite).getSiteName());

        // This activity is not finished, so returning from the site's home screen comes back to
        // this list.
        Navigator.getInstance().openHomeScreen(this);
    }


    @Override
    public void onBackPressed() {
        // A second back press within two seconds is required to leave
        if (exitPressedOnce) {
            super.onBackPressed();
        } else {
            exitPressedOnce = true;
            Toast.makeText(this, LocalizationUtils.getOthersString(this, "string_exit_double_press"), Toast.LENGTH_SHORT).show();
            // The Handler, made on the UI thread, clears the flag there after 2000 ms; a second
            // press before that calls super and leaves.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Submit saves the launch count with true and shows a thank-you dialog; Not now saves it with
     * false. Both hide the rating dialog first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.dialogFeedbackSubmit: {
                feedbackDialog.hide();
                PreferenceStore.getInstance().setFeedbackRating(ratingLaunchCount, true, this);

                analytics.setUserProperty("RSMA_Tracking", "Feedback");

                Bundle param = new Bundle();
                param.putString("category", "Feedback");
                param.putString("action", AppUtils.sha256Base64(AppState.loadSiteDetails(appContext).getUserId()));
                // Non-null here because Submit becomes visible only after onRatingChanged has set
                // the rating.
                param.putString("label", Integer.toString(selectedRating));
                param.putString("content_type", "Text");

                analytics.logEvent("androidEvents", param);

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_feedback_rating_submit, null);

                AlertDialog dialog = new AlertDialog.Builder(this).
                        setCancelable(true).setView(dialogView).create();
                dialog.show();

                feedbackSuccessText = (TextView) dialogView.findViewById(R.id.feedackMessageSuccess);
                feedbackSuccessText.setText(LocalizationUtils.getOthersString(this, "feedback_success_message"));
                Button btnDialogDismiss = (Button) dialogView.findViewById(R.id.dialog_feedback_success);
                btnDialogDismiss.setText(LocalizationUtils.getOthersString(this, "feedback_dismiss"));
                btnDialogDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
                    }
                });
                break;
            }

            case R.id.dialogFeedbackNotNow: {
                feedbackDialog.hide();
                PreferenceStore.getInstance().setFeedbackRating(ratingLaunchCount, false, this);
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    /**
     * The cast truncates, so 3.5 stars logs as 3; swapping the buttons leaves Submit as the only
     * choice once a rating is picked.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        selectedRating = (int) ratingBar.getRating();
        notNowButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches messages in the background and logs an analytics event when unread ones exist.
     * Exceptions are swallowed, so onPostExecute still runs and picks the icon from whatever
     * unread list the manager holds. Below Lollipop it uses the Resources.getDrawable overload
     * instead of Context.getDrawable.
     */
    private class MessageCountTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                MessageManager.getInstance().fetchMessages(appContext);

                if (MessageManager.getInstance().getUnreadMessages() != null && MessageManager.getInstance().getUnreadMessages().size() > 0) {
                    analytics.setUserProperty("RSMA_Tracking", "Messages");

                    Bundle param1 = new Bundle();
                    param1.putString("category", "Messages");
                    param1.putString("action", "Select 'Messages' on Home Page");
                    param1.putString("label", "[Unique views of messages section]");
                    param1.putString("content_type", "Text");

                    analytics.logEvent("androidEvents", param1);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (MessageManager.getInstance().getUnreadMessages() != null && MessageManager.getInstance().getUnreadMessages().size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    titleBar.setMoreOptionIcon(getDrawable(R.drawable.ico_unread_mesgs));
                } else {
                    titleBar.setMoreOptionIcon(getResources().getDrawable(R.drawable.ico_unread_mesgs));
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    titleBar.setMoreOptionIcon(getDrawable(R.drawable.ico_read_mesgs));
                } else {
                    titleBar.setMoreOptionIcon(getResources().getDrawable(R.drawable.ico_read_mesgs));
                }
            }
        }
    }

    /**
     * Each resume clears both flags and reloads on a new thread, but only when the permission
     * check passes. Success rebinds the list; failure zeroes both counts, dismisses any progress
     * dialog and clears an empty index. navigateToPushNotificationDetails runs in every case, once
     * the load attempt is over.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new Thread() {
            public void run() {
                Logger2.d("OFFER_BANK_MODULE","notificationThread");
                AppState.notificationCheckComplete = false;
                AppState.richNotificationLoaded = false;

                // Rich notifications are only fetched when this feature bit is enabled
                if (PermissionManager.getInstance(getApplicationContext()).isAllowed(2097152)) {
                    try {
                        retrieveRichNotification();
                        // These flags are set true after a call that returned normally, including
                        // one that skipped the fetch because user notifications were off.
                        AppState.notificationCheckComplete = true;
                        AppState.richNotificationLoaded = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateSiteListWithPushCount();
                            }
                        });
                    } catch (Exception e) {
                        Logger2.d("OFFER_BANK_MODULE","Norification Exception: "+e.getMessage());
                        AppState.notificationCheckComplete = true;
                        AppState.notificationCount = 0;
                        AppState.offerNotificationCount = 0;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (progressDialog != null)
                                        progressDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
                        // An index that already holds per-site messages is kept after a failure,
                        // so earlier results stay usable; only a missing or empty index is reset
                        // and marked loaded.
                        if (AppState.messageIndex == null
                                || AppState.messageIndex.getMessagesBySite().size() <= 0) {
                            AppState.messageIndex = null;
                            AppState.richNotificationLoaded = true;
                            e.printStackTrace();
                        }
                    }
                }
                navigateToPushNotificationDetails();


            }
        }.start();
    }


    /**
     * Body of the thread started from the consent dialog; it reads shipEnabled, which is set just
     * before the thread starts. Enabling passes the user name along with every site, while
     * disabling passes only the sites.
     */
    @Override
    public void run() {

        ChangeRequestGroup[] allSites = AppState.getSiteEntries(getApplicationContext());
        if (shipEnabled) {
            Logger2.d(LOG_TAG, "UAShipSetter run enable: " + shipEnabled);
            NotificationDataManager.getInstance().enableOffers(SiteCentricHomeActivity.this, AppState.loadSiteDetails(SiteCentricHomeActivity.this).getUserName(), allSites);
        } else {
            Logger2.d(LOG_TAG, "UAShipSetter run enable: " + shipEnabled);
            NotificationDataManager.getInstance().disableOffers(SiteCentricHomeActivity.this, allSites);
        }
    }
}
