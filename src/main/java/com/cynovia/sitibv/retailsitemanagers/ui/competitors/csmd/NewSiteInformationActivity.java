/*
 * First step of a wizard that creates a new site: the user fills in site information, which is
 * stored on the current site before the location step opens. The step counter reads 1/2, or 1/3
 * when the user holds one particular permission both globally and for at least one of their site
 * records. Cancel goes back; Next validates the input and moves on.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config.PreferenceStore;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.track.RouteTrack;
import app.config2.LocalizationUtils;
import app.site.SiteAttributes;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.common.SiteInformationLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.manager.AppManager;
import app.permissions.PermissionManager;
import app.model.SiteRecord;
import app.views.ViewFinder;
import app.views.ViewFinder2;
import app.site.manager.SiteRepository;

import java.util.List;

public class NewSiteInformationActivity extends BaseActivity {

    private TextView stepText;
    private SiteInformationLayout siteInformationLayout;
    private Button cancelButton;
    private Button submitButton;
    /**
     * Used as the denominator of the step counter in the header; raised to 3 in initViews.
     */
    private int totalSteps = 2;

    @Override
    public void onSessionChanged(boolean isLoggedIn) {
        super.onSessionChanged(isLoggedIn);

        if (!AppState.isLoggedIn) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmd_new_site_information);

        initViews();

        initData();
    }

    @Override
    protected void initData() {
        super.initData();

        // Starts a fresh route for the new-site flow each time this screen is created.
        AppManager.getInstance().setCurrentRoute(new RouteTrack());
    }

    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        ViewFinder finder = new ViewFinder(this, this);

        stepText = finder.findTextView(R.id.title_step);

        boolean siteToGroup = false;

        // Three steps when the permission is granted here and for at least one related site
        if (PermissionManager.getInstance(this).hasPermission(524288)) {
            List<SiteRecord> sites = SiteRepository.getInstance().getSiteRecords(this, PreferenceStore.getInstance().getUsername(this));
            for (SiteRecord site : sites) {
                if (PermissionManager.getInstance(this).hasPermissionForSite(524288, site.getSiteCode())) {
                    siteToGroup = true;
                    break;
                }
            }
        }

        if (siteToGroup) {
            totalSteps = 3;
        }

        // With three steps, the header reads "<step label> 1/3: " in red, followed by the
        // site-information label.
        stepText.setText(
                Html.fromHtml("<font COLOR=\"RED\">" + LocalizationUtils.getOthersString(this, "cmd_step") + " 1/" + totalSteps + ": </font>" +
                        LocalizationUtils.getOthersString(this, "Site_information")));

        TextView siteInfo = (TextView) findViewById(R.id.title_site_information);
        siteInfo.setText(LocalizationUtils.getOthersString(this, "cmd_site_information_label"));
        // The section title is set but hidden on this screen.
        siteInfo.setVisibility(View.GONE);
        siteInformationLayout =  (SiteInformationLayout) findViewById(R.id.site_information_layout);


        ViewFinder2 finder2 = new ViewFinder2(this, this);

        cancelButton = finder2.findButton(R.id.cancel_button);
        cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
        cancelButton.setOnClickListener(this);

        submitButton = finder2.findButton(R.id.submit_button);
        submitButton.setText(LocalizationUtils.getOthersString(this, "Next_Button"));
        submitButton.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == cancelButton.getId()) {
            this.onBackPressed();
        } else if (v.getId() == submitButton.getId()) {
            // Get User Input
            SiteAttributes attributes = siteInformationLayout.getData();
            // A new site lies in the user's country, the one the layout shows.
            attributes.countryCode = AppState.getSiteDetails().getCountry();
            // The attributes are stored on the current site before validation, so they stay there
            // even when validation fails.
            AppManager.getInstance().getCurrentSite().setSiteAttributes(attributes);

            // A null result means no input is missing; only then is the location step opened.
            String errorMsg = validateSiteInformation();

            if (StringUtils.isValidationPassed(errorMsg)) {
                Navigator.getInstance().openCmdAddLocation(NewSiteInformationActivity.this);
            } else {
                AppUtils.showAlert(
                        this,
                        LocalizationUtils.getOthersString(this, "WrongEntry_Title"),
                        errorMsg);
            }
        }
    }

    private String validateSiteInformation() {
        if (siteInformationLayout.hasMissingInput()) {
            return LocalizationUtils.getOthersString(this, "vmife_empty");
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppState.isLoggedIn) {
            finish();
        }

        PageCacheManager.getInstance(this).setListener(this);

        // Attach the submission status bar
        SubmissionStatusBar submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // The status bar reference is shared static state, so each resume re-points it at this
        // screen's bar and routes resend to this activity; a null bar is skipped.
        AppState.submissionStatusBar = submissionStatusBar;
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }
}
