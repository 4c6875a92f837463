/*
 * Lets the user edit the current site's information (address, city, country, affiliation, dates
 * and status) through a shared SiteInformationLayout. initData fills a RouteTrack with the current
 * site's code, name and attributes and shows them in the layout. Submit puts the layout's values
 * into the model, checks for missing input and starts run() on a new thread. run() leaves without
 * saving when hasChanges finds nothing different; otherwise it saves and uploads through
 * AppManager, then confirms or goes back.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.track.RouteTrack;
import app.site.SiteAttributes;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.common.SiteInformationLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.manager.AppManager;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import errors.ServiceException;

public class EditSiteInformationActivity extends BaseActivity  implements Runnable {

    /**
     * Working model for the save; after submit its attributes are the layout's values, which
     * hasChanges compares with the current site's.
     */
    private RouteTrack siteInformationModel;
    /**
     * Created on the UI thread at submit and dismissed in run() on every exit path.
     */
    private ProgressDialog progressDialog;

    private Button cancelButton;
    private Button submitButton;
    private TextView siteNameText;
    private TextView updatedAtText;
    private SiteInformationLayout siteInformationLayout;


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

        setContentView(R.layout.cmd_edit_site_information_activity);

        initViews();

        initData();
    }

    @Override
    protected void initData() {
        super.initData();

        siteInformationModel = new RouteTrack();
        // The model carries the current site's identity so the save and the upload target that
        // site.
        siteInformationModel.label2 = AppManager.getInstance().getCurrentSite().label2;
        siteInformationModel.setSiteCode(AppManager.getInstance().getCurrentSite().getSiteCode());
        siteInformationModel.setSiteName(AppManager.getInstance().getCurrentSite().getSiteName());
        siteInformationModel.setSiteAttributes(AppManager.getInstance().getCurrentSite().getSiteAttributes());
        siteNameText.setText(AppManager.getInstance().getCurrentSite().getSiteName());

        // The tag keeps a template with {date} and {time} placeholders; the visible text fills
        // them from the attributes' lastChanged value.
        updatedAtText.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} " +
                LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
        updatedAtText.setText("");
        updatedAtText.setText(StringUtils.replacePlaceholders(this, siteInformationModel.getSiteAttributes().lastChanged, updatedAtText.getTag().toString(), "{date}", "{time}"));
        siteInformationLayout.setData(siteInformationModel.getSiteAttributes(), true);
    }

    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        ViewFinder finder = new ViewFinder(this, this);

        siteNameText = finder.findTextView(R.id.title_compSiteName);
        TextView siteInfo = finder.findTextView(R.id.title_site_information);
        siteInfo.setText(LocalizationUtils.getOthersString(this, "cmd_site_information_label"));

        updatedAtText = finder.findView(R.id.updated_at_id);

        siteInformationLayout =  (SiteInformationLayout) findViewById(R.id.site_information_layout);

        ViewFinder2 finder2 = new ViewFinder2(this, this);

        cancelButton = finder2.findButton(R.id.cancel_button);
        cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
        cancelButton.setOnClickListener(this);

        submitButton = finder2.findButton(R.id.submit_button);
        submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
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

        // Cancel leaves without saving. Submit first stores the layout's attributes in the model,
        // so both validation and hasChanges see the edits.
        if (v.getId() == cancelButton.getId()) {
            this.onBackPressed();
        } else if (v.getId() == submitButton.getId()) {
            // Get User Input
            SiteAttributes attributes = siteInformationLayout.getData();
            siteInformationModel.setSiteAttributes(attributes);

            // validateSiteInformation returns null when no input is missing; otherwise it returns
            // the localized message shown in the alert, and the save is not started.
            String errorMsg = validateSiteInformation();

            if (StringUtils.isValidationPassed(errorMsg)) {
                progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);
                new Thread(this).start();
            } else {
                AppUtils.showAlert(
                        this,
                    LocalizationUtils.getOthersString(this, "WrongEntry_Title"),
                    errorMsg);
            }
        }
    }

    /**
     * Returns true at the first differing field, in the order address, city, country name,
     * affiliation code, opening date, closing date, status code. Text fields compare with equals,
     * which is case-sensitive. False means all seven match.
     */
    private boolean hasChanges() {
        boolean changed = false;

        SiteAttributes originalSiteAttributes = AppManager.getInstance().getCurrentSite().getSiteAttributes();
        SiteAttributes currentSiteAttributes = siteInformationModel.getSiteAttributes();

        if (!currentSiteAttributes.address.equals(originalSiteAttributes.address)) {
            return true;
        }

        if (!currentSiteAttributes.city.equals(originalSiteAttributes.city)) {
            return true;
        }

        if (!currentSiteAttributes.countryName.equals(originalSiteAttributes.countryName)) {
            return true;
        }

        if (!currentSiteAttributes.affiliationCode.equals(originalSiteAttributes.affiliationCode)) {
            return true;
        }

        if (currentSiteAttributes.openingDate != originalSiteAttributes.openingDate) {
            return true;
        }

        if (currentSiteAttributes.closingDate != originalSiteAttributes.closingDate) {
            return true;
        }

        if (currentSiteAttributes.statusCode != originalSiteAttributes.statusCode) {
            return true;
        }

        return changed;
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
        // AppState.submissionStatusBar is shared static state, so each resume re-points it at this
        // screen's bar and hooks resend to this activity; a null bar is skipped.
        AppState.submissionStatusBar = submissionStatusBar;
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    @Override
    public void run() {
        boolean noChanges = false;
        String errorMsg = "";

        try {
            if (!hasChanges()) {
                progressDialog.dismiss();
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditSiteInformationActivity.this.onBackPressed();
                    }
                });
                return;
            }

            // Save, then upload; the data-changed and busy flags are updated only after both
            // succeed.
            boolean[] resultSet = AppManager.getInstance().saveSiteInformation(this, siteInformationModel);
            AppManager.getInstance().uploadSite(this, AppManager.getInstance().getCurrentSite().getSiteCode(), AppManager.getInstance().getCurrentSite().label2);
            AppManager.getInstance().setDataChanged(true);
            AppManager.getInstance().setBusy(false);

            // Only resultSet[1] matters: a null or shorter array gives false, so the screen simply
            // goes back.
            if (resultSet == null || resultSet.length < 2) {
                noChanges = false;
            } else {
                noChanges = resultSet[1];
            }
        } catch (SocketTimeoutException e) {
            // Timeouts and SSL failures share one localized communication error.
            progressDialog.dismiss();
            errorMsg = LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112");

            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
                    errorMsg);

            return;
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            errorMsg = LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112");

            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
                    errorMsg);

            return;
        } catch (ServiceException e) {
            progressDialog.dismiss();

            // A negative code yields an empty alert title; e.g. -2 shows no code, while 401 shows
            // "401".
            String errCode = e.getCode() + "";
            if (e.getCode() < 0)
                errCode = "";

            AppUtils.showAlert(this, errCode, e.getErrorMessage());
            return;
        } catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showError(e, this, true);
            return;
        }

        //Close the progress dialog
        progressDialog.dismiss();

        // A true second flag shows the confirmation, whose helper navigates back; otherwise the
        // screen closes at once.
        if (noChanges) {
            AppManager.getInstance().setDataChanged(true);

            AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(this, "Confirm_Title"),
                    LocalizationUtils.getOthersString(this, "Confirm_Msg"),
                    LocalizationUtils.getOthersString(this, "Ok"));

            AppManager.getInstance().setBusy(false);
            AppManager.getInstance().setDataChanged(true);
        } else {
            onBackPressed();
        }
    }
}
