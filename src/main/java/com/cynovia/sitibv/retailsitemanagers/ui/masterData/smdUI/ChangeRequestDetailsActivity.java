/*
 * Shows a read-only detail screen for one change request, taken from the shared request list in
 * AppContext at the position passed in the launching intent. onCreate loads that request, then
 * binds and labels the views through ViewFinder with localized strings, then fills in values from
 * the request and from AppState.currentSite. The order matters: populateViews reads
 * selectedRequest and the bound views, so loadSelectedRequest and initViews must run first. Resume
 * and session checks close the screen once AppState reports the user logged out. Each resume also
 * points the shared page-cache listener and submission status bar back at this screen.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.StringUtils;

import app.cache.PageCacheManager;
import app.changerequest.ChangeRequest;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.context.AppContext;
import app.navigation.Navigator;
import app.views.ViewFinder;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

public class ChangeRequestDetailsActivity extends BaseActivity {


    TextView headerView, requestIdView, requestedByView, newValuesView, oldValuesView, furtherDetailsView, siteIdView, siteNameView, countryView, assignedTeamView, lastChangedView,commentValueView;
    /**
     * commentLabelView is kept as a field, unlike the other labels, so populateViews can show or
     * hide it together with the comment value.
     */
    private TextView timeStampView, statusView, commentLabelView;
    /**
     * Set only when the activity has an intent; populateViews reads it without a null check.
     */
    private ChangeRequest selectedRequest;
    private ViewFinder presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_request_details_layout);
        // Must exist before initViews, which looks up every view through it.
        presenter = new ViewFinder(this, this);

        loadSelectedRequest();
        initViews();
        populateViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so the listener and status bar registration below
        // still run for a closing screen.
        if (!AppState.isLoggedIn) {
            finish();
        }
        // AppState.submissionStatusBar is one static slot shared by all screens, so on each resume
        // it is pointed back at this layout's bar and resend listener.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    private void loadSelectedRequest() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to index 0, the first request in the shared list.
            int index = intent.getIntExtra("selectedCRIndex", 0);
            selectedRequest = AppContext.getInstance().getRequests().get(index);
        }
    }

    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        // titleBar is an inherited field; onClick later compares against its back and home
        // buttons, so it must be bound here.
        titleBar = (TitleBarLayout) findViewById(R.id.siteMasterDataHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getTranslatedString(this, "Menu", "site_master_data"));
        titleBar.setTitleBarListener(this);
        headerView = presenter.findTextView(R.id.changeRequestheader);
        requestIdView = presenter.findOptionalTextView(R.id.changeRequestIDheader);

        presenter.findTextView(R.id.statusLabelId).setText(
                LocalizationUtils.getOthersString(this, "unsent_competitors_status"));
        statusView = presenter.findTextView(R.id.statusValueId);

        timeStampView = presenter.findOptionalTextView(R.id.changeRequestTimeStamp);

        presenter.findTextView(R.id.requestedByLabelId).setText(
                LocalizationUtils.getOthersString(this, "smd_requestedBy"));
        requestedByView = presenter.findOptionalTextView(R.id.requestedByValueId);

        // Separators are added in code: ": " here and for site id and name, ":" for country and
        // new values, and none for the labels set directly.
        String detailsOfRequest = LocalizationUtils.getOthersString(this, "smd_detailsofRequest")+": ";
        presenter.findTextView(R.id.detailsOfRequestLabelId).setText(detailsOfRequest);

        String labelString = LocalizationUtils.getOthersString(this, ConfigKeys.smdSiteId)+": ";
        presenter.findTextView(R.id.siteIdLabelId).setText(labelString);
        siteIdView = presenter.findOptionalTextView(R.id.siteIdValueId);

        labelString = LocalizationUtils.getOthersString(this, ConfigKeys.smdSiteName)+": ";
        presenter.findTextView(R.id.siteNameLabelId).setText(labelString);
        siteNameView = presenter.findOptionalTextView(R.id.siteNameValueId);


        labelString = LocalizationUtils.getOthersString(this, "smd_country")+":";
        presenter.findTextView(R.id.countryLabelId).setText(labelString);
        countryView = presenter.findOptionalTextView(R.id.countryValueId);

        presenter.findTextView(R.id.oldValuesLabelId).setText(
                LocalizationUtils.getOthersString(this, "smd_oldvalues"));
        oldValuesView = presenter.findOptionalTextView(R.id.oldValuesValueId);

        labelString = LocalizationUtils.getOthersString(this, "smd_newvalues")+":";
        presenter.findTextView(R.id.newValuesLabelId).setText(labelString);
        newValuesView = presenter.findOptionalTextView(R.id.newValuesValueId);

        furtherDetailsView = presenter.findOptionalTextView(R.id.furtherDetailsId);

        presenter.findTextView(R.id.assignedTeamLabelId).setText(
                LocalizationUtils.getOthersString(this, "smd_assignedteam"));
        assignedTeamView = presenter.findOptionalTextView(R.id.assignedTeamValueId);

        presenter.findTextView(R.id.lastChangedLabelId).setText(
                LocalizationUtils.getOthersString(this, "smd_lastchanged"));
        lastChangedView = presenter.findOptionalTextView(R.id.lastChangedValueId);

        commentLabelView = presenter.findTextView(R.id.commentLabelId);
        commentLabelView.setText(LocalizationUtils.getOthersString(this, "cr_comment"));
        commentValueView = presenter.findOptionalTextView(R.id.commentValueId);
    }


    @Override
    public void onSessionChecked(boolean isActive) {
        super.onSessionChecked(isActive);
        if (!AppState.isLoggedIn) {
            finish();
        }
    }

    @Override
    protected void populateViews() {
        super.populateViews();


        // Builds "status: translated title", then adds " - comment" when a comment exists. For
        // example, status "Open", a title translated as "Longitude" and comment "typo" give "Open:
        // Longitude - typo".
        String headerText = selectedRequest.getStatusText() + ": " +  LocalizationUtils.getGsdString(this, "names",
                selectedRequest.getTitle());

        if (!StringUtils.isEmpty(selectedRequest.getComment())){
            headerText = headerText + " - "+ selectedRequest.getComment();
        }
        headerView.setText(headerText);

        requestIdView.setText(LocalizationUtils.getOthersString(this, "smd_changerequestid") + ": " + selectedRequest.getDetails());

        // getStatusColor returns a colour resource id, which getColor resolves to the actual
        // colour value.
        statusView.setTextColor(getResources().getColor(getStatusColor(selectedRequest.getState())));
        statusView.setText(LocalizationUtils.getGsdString(this, "values", selectedRequest.getStatusLabel()));
        timeStampView.setText(LocalizationUtils.getOthersString(this, "smd_sent") + " " + selectedRequest.getDate());
        // If StringUtils reports the requester code as empty, it is replaced by "" before display.
        String strRequestedBy = selectedRequest.getCode();
        if(StringUtils.isEmpty(strRequestedBy)){
            strRequestedBy= "";
        }
        requestedByView.setText(strRequestedBy);

        // Site id, name and country come from the currently selected site in AppState, not from
        // the request.
        siteIdView.setText(AppState.currentSite.getSiteId());
        siteNameView.setText(AppState.currentSite.getSiteName());
        countryView.setText(AppState.currentSite.getCountry());
        // For coordinate titles, the old value (getShiftTime) and new value (getTimeRange) are
        // parsed as doubles and printed with %f, which gives six decimals in the default locale:
        // "4.5" becomes "4.500000". An empty or unparsable value leaves that view's text
        // unchanged, because the exception is swallowed.
        if (selectedRequest.getTitle().equalsIgnoreCase("Longitude_No") ||
                (selectedRequest.getTitle().equalsIgnoreCase("Latitude_No") )){
            if (StringUtils.isEmpty(selectedRequest.getShiftTime())) {

            }else {
                try {
                    Double oldValue = Double.parseDouble(selectedRequest.getShiftTime());
                    oldValuesView.setText(LocalizationUtils.getGsdString(this, "values", String.format("%f", oldValue)));
                } catch (Exception e) {}
            }
            if (StringUtils.isEmpty(selectedRequest.getTimeRange())) {

            }else {
                try {
                    Double newValue = Double.parseDouble(selectedRequest.getTimeRange());
                    newValuesView.setText(LocalizationUtils.getGsdString(this, "values", String.format("%f", newValue)));
                } catch (Exception e) {}
                
            }
        }else {
            // Other titles pass the raw strings straight to the "values" translation lookup.
            oldValuesView.setText(LocalizationUtils.getGsdString(this, "values", selectedRequest.getShiftTime()));
            newValuesView.setText(LocalizationUtils.getGsdString(this, "values", selectedRequest.getTimeRange()));
        }
        lastChangedView.setText(selectedRequest.getReference());

        /* If CR closed then Display the comment text associated with cr */
        if(selectedRequest.isClosed()) {
            // The closing comment is the localized string whose key is the numeric state, so state
            // 202 looks up key "202". If no text is found, both the label and the value are
            // hidden. Requests that are not closed keep the layout's default visibility.
            String comment = LocalizationUtils.getOthersString(this, selectedRequest.getState() + "");
            if(!StringUtils.isEmpty(comment)) {
                commentValueView.setText(comment);
                commentValueView.setVisibility(View.VISIBLE);
                commentLabelView.setVisibility(View.VISIBLE);
            } else {
                commentValueView.setVisibility(View.GONE);
                commentLabelView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the slide-right exit animation after the default back handling; finish() then
        // closes this screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }


    /**
     * Maps a change request state to the colour resource used for its status text.
     */
    int getStatusColor(int status) {


        // Dark grey is the colour for any state that no case or range below matches.
        int statusColor = R.color.darkGrey;
        switch (status) {
            case 0:
                statusColor = R.color.new_color;
                break;
            case 1:
                statusColor = R.color.Approved_color;
                break;

            case 2:
                statusColor = R.color.rejected_color;
                break;

            case 3:
                statusColor = R.color.overwritten_color;
                break;

            case 4:
                statusColor = R.color.cancelled_color;
                break;

            case 5:
                statusColor = R.color.implemented_color;
                break;

            case 201:
            case 202:
            case 203:
            case 204:
                statusColor = R.color.rejected_color;
                break;

            default:
                break;

        }

        // Every state from 201 to 230 becomes the rejected colour, whether or not it has a case
        // above. For example, 215 gives rejected, while 200 and 231 stay dark grey.
        if (status > 200 && status < 231) {
            statusColor = R.color.rejected_color;
        }

        return statusColor;

    }


    @Override
    public void onClick(final View view) {
        super.onClick(view);
        // Views are matched by id against the title bar's buttons; clicks on other views get only
        // the base class handling.
        if (view.getId() == titleBar.backButton.getId()) {
            onBackPressed();
        } else if (view.getId() == titleBar.homeButton.getId()) {
            // Opens the home screen with a zoom transition; this activity is not finished here.
            Navigator.getInstance().openHomeScreen(this);
            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        }
    }

}
