/*
 * Shows a site user's digital-offer notification settings as a master on/off switch above a
 * per-site list, and hands the result to NotificationDataManager when the screen is left. The
 * switch state is read from OfferPreferences at creation, kept in the toggle view's tag, and
 * written back on every tap. Per-site toggles come from the adapter through onPreferenceChanged
 * and edit the shared offers list in place. Leaving by the back key, the back icon or the home
 * icon runs SendPreferencesTask. The task calls the manager only when settingsChanged is set, then
 * either finishes the screen or opens home according to clickSource.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.views.ViewFinder;

import java.util.List;

import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.config2.LocalizationUtils;
import app.offer.OfferPreferences;
import app.offers3.NotificationDataManager;
import app.core.AppState;
import app.model.NotificationPreference;

public class DigitalOffersNotificationPreferenceActivity extends BaseActivity implements NotificationPrefAdapter.OnPreferenceChangeListener {

    TitleBarLayout titleBar;
    ImageButton backButton;
    ImageButton homeButton;
    TextView prefTitleView;
    TextView prefHintView;
    TextView enableAllView;
    ImageView toggleView;

    /**
     * The list fetched in onCreate and handed to the adapter; onPreferenceChanged edits its
     * entries and the background task reads the same list, so adapter positions must index into
     * it.
     */
    List<NotificationPreference> offers;

    ProgressDialog progressDialog;
    /**
     * Set by either the master switch or a per-site change and never cleared here; while it is
     * false the exit task skips every NotificationDataManager call and only shows and dismisses
     * the progress dialog.
     */
    boolean settingsChanged;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    NotificationPrefAdapter adapter;

    ViewFinder viewHelper;

    /**
     * Stays null when the screen is left with the system back key, and onPostExecute then finishes
     * just as it does for the back icon.
     */
    private ClickSource clickSource;

    private static final String LOG_TAG = DigitalOffersNotificationPreferenceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_digitaloffers_notificationpreference);

        viewHelper = new ViewFinder(DigitalOffersNotificationPreferenceActivity.this, this);

        titleBar = (TitleBarLayout)findViewById(R.id.notificationPrefHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "site_offers").toUpperCase());
        titleBar.setTitleBarListener(this);

        backButton = (ImageButton)findViewById(R.id.backImageButtonId);
        backButton.setOnClickListener(this);

        homeButton = (ImageButton)findViewById(R.id.homeButtonId);
        homeButton.setOnClickListener(this);

        prefTitleView = viewHelper.findTitleView(R.id.notificationPrefDesTitleId);
        prefHintView = viewHelper.findTextView(R.id.notificationPrefDescHintId);

        enableAllView = viewHelper.findTitleView(R.id.textViewEnableAllMessage);
        enableAllView.setText(LocalizationUtils.getOthersString(this, "national_offer_settings"));

        toggleView = findViewById(R.id.imageViewCommonEnableDisable);

        // The tag holds the current switch state ("enable" / "disable")
        if(OfferPreferences.getInstance(this).getFlag(LocalizationUtils.getOthersString(this, "site_offers_locale"))) {
            toggleView.setTag("enable");
            toggleView.setImageDrawable(getDrawable(R.drawable.switch_yes_but));
        } else {
            toggleView.setTag("disable");
            toggleView.setImageDrawable(getDrawable(R.drawable.switch_no_but));
        }

        // Tag and image are flipped together and the new state is saved at once through
        // saveEnabled, so the stored flag, the tag and the picture stay in step; a tag other than
        // the two known strings is ignored.
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(v.getTag().equals("enable")) {
                    v.setTag("disable");

                    ((ImageView)v).setImageDrawable(getDrawable(R.drawable.switch_no_but));

                    saveEnabled(false);
                } else if(v.getTag().equals("disable")) {
                    v.setTag("enable");

                    ((ImageView)v).setImageDrawable(getDrawable(R.drawable.switch_yes_but));

                    saveEnabled(true);
                }
            }
        });

        prefTitleView.setText(LocalizationUtils.getOthersString(DigitalOffersNotificationPreferenceActivity.this, "digital_offer_prefereces"));
        prefHintView.setText(LocalizationUtils.getOthersString(DigitalOffersNotificationPreferenceActivity.this, "notification_message"));

        // The preferences are fetched for the user name stored in the site details; the adapter
        // gets this activity both as its context and as its change listener.
        offers = NotificationDataManager.getInstance().getOffersByTag(this, AppState.loadSiteDetails(this).getUserName());

        recyclerView = findViewById(R.id.recyclerViewDigitalOfferSiteSettings);
        layoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);
        adapter = new NotificationPrefAdapter(this, offers, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Writes the master flag under the same localized "site_offers_locale" key that onCreate
     * reads, and marks the screen as changed so the exit task runs its manager calls.
     */
    private void saveEnabled(boolean enabled) {
        settingsChanged = true;
        OfferPreferences.getInstance(this).putFlag(LocalizationUtils.getOthersString(this, "site_offers_locale"), enabled);
    }

    @Override
    public void onPreferenceChanged(int pos, boolean enabled) {
        settingsChanged = true;
        offers.get(pos).enabled = enabled;
        Log.i(LOG_TAG, offers.get(pos).siteName + ": " + offers.get(pos).enabled);
    }

    @Override
    public void onBackPressed() {
        new SendPreferencesTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.backImageButtonId:
                clickSource = ClickSource.BACK_ICON_CLICKED;
                new SendPreferencesTask().execute();
                break;

            case R.id.homeButtonId:
                clickSource = ClickSource.HOME_ICON_CLICKED;
                new SendPreferencesTask().execute();
                break;
        }
    }


    /**
     * Shows a progress dialog on the UI thread, runs the NotificationDataManager calls in the
     * background, then dismisses the dialog and navigates back on the UI thread.
     */
    private class SendPreferencesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(DigitalOffersNotificationPreferenceActivity.this, "", LocalizationUtils.getOthersString(DigitalOffersNotificationPreferenceActivity.this, "Data_saving"), true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (settingsChanged) {
                NotificationDataManager.getInstance().deleteOffers(offers);
                NotificationDataManager.getInstance().updateTags(DigitalOffersNotificationPreferenceActivity.this, AppState.loadSiteDetails(DigitalOffersNotificationPreferenceActivity.this).getUserName());

                // The tag holds whatever the last tap on the master switch left; by this point the
                // first deleteOffers/updateTags pair has already sent the per-site choices, and
                // this second pair replaces them.
                if(toggleView.getTag().equals("disable")) {
                    // Every site's offer preference is switched off, stored and the tags sent again.
                    for (NotificationPreference offer : offers) {
                        offer.enabled = false;
                    }
                    NotificationDataManager.getInstance().deleteOffers(offers);
                    NotificationDataManager.getInstance().updateTags(DigitalOffersNotificationPreferenceActivity.this, AppState.loadSiteDetails(DigitalOffersNotificationPreferenceActivity.this).getUserName());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // The back icon and the system back key (clickSource null) both end in finish; the
            // home icon opens the home screen with a zoom-out transition and does not call finish
            // here.
            if(clickSource == ClickSource.BACK_ICON_CLICKED){
                finish();
            } else if(clickSource == ClickSource.HOME_ICON_CLICKED){
                Navigator.getInstance().openHomeScreen(DigitalOffersNotificationPreferenceActivity.this);
                overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
            } else{
                finish();
            }

        }
    }

    /**
     * Tells the two exit icons apart; the system back key leaves the field unset.
     */
    enum ClickSource{
        BACK_ICON_CLICKED,
        HOME_ICON_CLICKED
    }
}
