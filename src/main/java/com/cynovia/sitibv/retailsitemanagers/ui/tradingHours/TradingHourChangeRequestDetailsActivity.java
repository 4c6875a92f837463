/*
 * Shows the details of one trading-hours change request, picked by an index passed in the
 * launching intent and read from StockManager's sorted items. onCreate first loads that request,
 * then initViews sets the localized labels and keeps the value views, then loadContent fills in
 * the request's values. The site fields come from AppState.currentSite rather than from the
 * request. colorForStatus maps the request state to a text colour. onResume and
 * onSessionStateChanged close the screen once AppState reports the user logged out.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.tradingHours;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.StringUtils;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.changerequest.ChangeRequest;

import app.stock.sync.StockManager;

import app.cache.PageCacheManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.views.ViewFinder;

public class TradingHourChangeRequestDetailsActivity extends BaseActivity {

    /**
     * Set only by loadIntentData and read by loadContent, so it must be assigned before
     * loadContent runs.
     */
    private ChangeRequest changeRequest;

    TextView headerText;

    TextView requestIdText;

    TextView requestedByText;

    TextView siteIdText;

    TextView siteNameText;

    TextView countryText;

    TextView oldValuesText;

    TextView newValuesText;

    TextView furtherDetailsText;

    TextView assignedTeamText;

    TextView lastChangedText;

    TextView commentText;

    private TextView statusText;
   
    private TextView timeStampText;

    private TextView commentLabelText;
    
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // With no "selectedCRIndex" extra the default of 0 is used, so the first sorted item
            // is shown.
            int selectedChangeRequestIndex = intent.getIntExtra("selectedCRIndex", 0);
            // If the intent is null, changeRequest stays null and loadContent fails on its
            // first access.
            changeRequest = StockManager.getInstance().getSortedItem(selectedChangeRequestIndex);
        }
    }

    private void initViews() {

        // AppState.submissionStatusBar is a single shared static that each screen overwrites with
        // its own bar, and onResume sets it again so it points at the visible screen's bar.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        //Set Title Header
        titleBar = (TitleBarLayout) findViewById(R.id.siteMasterDataHeaderId);
        // The localized title is upper-cased using the device's default locale.
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "trh_title").toUpperCase());

        // Function to enable back and home button
        titleBar.setTitleBarListener(this);

        // Doing code view finder
        ViewFinder finder = new ViewFinder(this, this);


        // INITIALIZE
        headerText = finder.findTextView(R.id.changeRequestheader);

        requestIdText = finder.findOptionalTextView(R.id.changeRequestIDheader);

        TextView statusLabel = finder.findTextView(R.id.statusLabelId);
        statusLabel.setText(LocalizationUtils.getOthersString(this, "unsent_competitors_status"));

        statusText = finder.findTextView(R.id.statusValueId);
       

        timeStampText = finder.findOptionalTextView(R.id.changeRequestTimeStamp);

        TextView requestedByLabel = finder.findTextView(R.id.requestedByLabelId);
        requestedByLabel.setText(LocalizationUtils.getOthersString(this, "smd_requestedBy"));
        requestedByText = finder.findOptionalTextView(R.id.requestedByValueId);

        TextView headerLabel = finder.findTextView(R.id.detailsOfRequestLabelId);
        String headerName = LocalizationUtils.getOthersString(this, "smd_detailsofRequest");

        headerLabel.setText(headerName + ": ");

        TextView siteIdLabel = finder.findTextView(R.id.siteIdLabelId);
        String headerSiteId = LocalizationUtils.getOthersString(this, ConfigKeys.smdSiteId);

        siteIdLabel.setText(headerSiteId + ": ");

        siteIdText = finder.findOptionalTextView(R.id.siteIdValueId);

        TextView siteNameLabel = finder.findTextView(R.id.siteNameLabelId);
        String headerSiteName = LocalizationUtils.getOthersString(this, ConfigKeys.smdSiteName);

        siteNameLabel.setText(headerSiteName + ": ");


        siteNameText = finder.findOptionalTextView(R.id.siteNameValueId);

        TextView countryLabel = finder.findTextView(R.id.countryLabelId);
        String headersmd_country = LocalizationUtils.getOthersString(this, "smd_country");

        countryLabel.setText(headersmd_country + ":");


        countryText = finder.findOptionalTextView(R.id.countryValueId);

        TextView oldValuesLabel = finder.findTextView(R.id.oldValuesLabelId);
        String headerOldValues = LocalizationUtils.getOthersString(this, "smd_oldvalues");

        oldValuesLabel.setText(headerOldValues + ":");


        oldValuesText = finder.findOptionalTextView(R.id.oldValuesValueId);

        // INITIALIZE
        TextView newValuesLabel = finder.findTextView(R.id.newValuesLabelId);
        String headerNewValues = LocalizationUtils.getOthersString(this, "smd_newvalues");

        newValuesLabel.setText(headerNewValues + ":");

        newValuesText = finder.findOptionalTextView(R.id.newValuesValueId);

        furtherDetailsText = finder.findOptionalTextView(R.id.furtherDetailsId);

        TextView assignedTeamLabel = finder.findTextView(R.id.assignedTeamLabelId);
        assignedTeamLabel.setText(LocalizationUtils.getOthersString(this, "smd_assignedteam"));
        assignedTeamText = finder.findOptionalTextView(R.id.assignedTeamValueId);

        TextView lastchangedLabel = finder.findTextView(R.id.lastChangedLabelId);
        lastchangedLabel.setText(LocalizationUtils.getOthersString(this, "smd_lastchanged"));
        lastChangedText = finder.findOptionalTextView(R.id.lastChangedValueId);

        commentLabelText = finder.findTextView(R.id.commentLabelId);
        commentLabelText.setText(LocalizationUtils.getOthersString(this, "cr_comment"));
        commentText = finder.findOptionalTextView(R.id.commentValueId);


    }

    @Override
    public void onSessionStateChanged(boolean isSessionDestroyed) {
        super.onSessionStateChanged(isSessionDestroyed);

        // The parent handles the session change first, then this screen closes itself if the user
        // is no longer logged in.
        if ((AppState.isLoggedIn == false)) {
            finish();
        }
    }

    @Override
    protected void loadContent() {

        super.loadContent();

        // Builds the header as status text, ": ", then the title localized from the "names" group.
        // For example, status "Open", title "Sunday" and comment "late" give "Open: Sunday -
        // late".
        String headerText = changeRequest.getStatusText() + ": " + LocalizationUtils.getGsdString(this, "names", changeRequest.getTitle());

        if (!StringUtils.isEmpty(changeRequest.getComment())) {
            headerText += (" - " + changeRequest.getComment());
        }

        this.headerText.setText(headerText);

        // The ID shown after the localized "smd_changerequestid" label is the request's getDetails
        // value.
        String changreRequestIDText = LocalizationUtils.getOthersString(this, "smd_changerequestid") + ": " + changeRequest.getDetails();

        requestIdText.setText(changreRequestIDText);

        int id = changeRequest.getState();

        // colorForStatus returns a colour resource id, which getResources().getColor turns into
        // the actual colour value.
        statusText.setTextColor(getResources().getColor(colorForStatus(id)));
        statusText.setText(LocalizationUtils.getGsdString(this, "values", changeRequest.getStatusLabel()));

        String TimeStampText = LocalizationUtils.getOthersString(this, "smd_sent") + " " + changeRequest.getDate();
        timeStampText.setText(TimeStampText);

        String rbText = changeRequest.getCode();

        // Whenever StringUtils.isEmpty reports the code as empty, an empty string is shown
        // instead.
        if (StringUtils.isEmpty(rbText)) {
            rbText = "";
        }

        requestedByText.setText(rbText);

        // These three values describe the currently selected site held in AppState, not a site
        // stored in the request.
        siteIdText.setText(AppState.currentSite.getSiteId());
        siteNameText.setText(AppState.currentSite.getSiteName());
        countryText.setText(AppState.currentSite.getCountry());

        // The old value is the shift time and the new value is the time range, and both are
        // localized from the "values" group.
        oldValuesText.setText(LocalizationUtils.getGsdString(this, "values", changeRequest.getShiftTime()));

        newValuesText.setText(LocalizationUtils.getGsdString(this, "values", changeRequest.getTimeRange()));

        lastChangedText.setText(changeRequest.getReference());

        // The comment row is only changed for closed requests, so open requests keep the
        // visibility set in the layout. The comment is looked up using the state number as the
        // key, for example state 2 looks up "2".
        if (changeRequest.isClosed()) {

            String comment = LocalizationUtils.getOthersString(this, "" + changeRequest.getState());

            // If the state has no localized text, both the label and the value are removed from
            // the layout.
            if (!StringUtils.isEmpty(comment)) {
                commentText.setText(comment);
                commentText.setVisibility(View.VISIBLE);
                commentLabelText.setVisibility(View.VISIBLE);
            } else {
                commentText.setVisibility(View.GONE);
                commentLabelText.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right transition is applied after the parent's back handling, and then
        // finish() is called explicitly.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();

    }

    @Override
    public void onClick(View v) {

        // Call the super.
        super.onClick(v);

        // Check if back button is clicked.
        if (v.getId() == titleBar.backButton.getId()) {
            // The back button goes through onBackPressed so it uses the same transition as the
            // hardware back key.
            onBackPressed();
        } else if (v.getId() == titleBar.homeButton.getId()) {
            // The home screen opens with a zoom animation, and this activity is not finished here.
            Navigator.getInstance().openHomeScreen(this);
            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call the parent Method.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_request_details_layout);

        // The intent data must load before loadContent, which reads changeRequest without a
        // null check.
        loadIntentData();

        // Init UI Components

        initViews();

        // Populate the change request details.
        loadContent();

    }

    @Override
    protected void onResume() {
        // Call the parent method.
        super.onResume();

        // finish() does not return from the method, so the listener and status bar setup below
        // still runs after a logout.
        if (AppState.isLoggedIn == false) {
            finish();
        }


        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // If the layout has no status bar view, no resend listener is attached.
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
    }

    /**
     * Maps a request state to a colour resource id, and any state not listed falls back to
     * darkGrey. For example, 3 gives overwritten_color, 215 gives the failure colour through the
     * range check below, and 7 gives darkGrey.
     */
    int colorForStatus(int status) {
       
        int color = R.color.darkGrey;

        int success = R.color.Approved_color;
        int failure = R.color.rejected_color;

        switch (status) {

            case 0: {
                color = R.color.new_color;
                break;
            }
            case 1: {
                color = success;
                break;
            }
            case 2: {
                color = failure;
                break;
            }

            case 3: {
                color = R.color.overwritten_color;
                break;
            }

            case 4: {
                color = R.color.cancelled_color;
                break;
            }

            case 5: {
                color = R.color.implemented_color;
                break;
            }

            case 201:
            case 202:
            case 203:
            case 204: {
                color = failure;
                break;
            }

        }

        // Statuses between 201 and 230 are shown as failures
        if (status > 200 && status < 231) {
            color = failure;
        }

        return color;
    }

}
