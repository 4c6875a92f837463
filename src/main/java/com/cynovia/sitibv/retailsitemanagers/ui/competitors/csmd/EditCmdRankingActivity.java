/*
 * Lets the user edit the current site's ranking: a road type picked from a spinner and four score
 * rows for visibility, accessibility, traffic flow and buying area. onCreate binds the views, then
 * initData builds a RouteTrack holding the site's code, name and ranking data, which the spinner
 * listener and the score rows feed back into. Submit copies the rows into that model, shows a
 * progress dialog and starts run() on a new thread. run() skips saving when hasChanges finds
 * nothing different; otherwise it saves and uploads through AppManager, then either confirms or
 * goes back.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.track.RouteTrack;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.widgets.ScoreView;
import app.manager.AppManager;
import app.site.RankingData;
import app.views.ViewFinder;
import app.views.ViewFinder2;
import app.widgets.WrappingSpinnerAdapter;
import errors.ServiceException;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class EditCmdRankingActivity extends BaseActivity  implements Runnable {

    /**
     * Holds this instance so the anonymous spinner listener can reach it through
     * getActivityInstance.
     */
    private EditCmdRankingActivity selfActivity;
    /**
     * Working model edited by this screen; hasChanges compares its ranking data with the current
     * site's, and run() passes it to saveRanking.
     */
    private RouteTrack rankingModel;
    /**
     * Shown on the UI thread when submit is pressed and dismissed from run() on the worker thread
     * on every exit path.
     */
    private ProgressDialog progressDialog;

    private TextView siteNameText;
    private TextView updatedAtText;
    private Spinner roadTypeSpinner;
    private ImageView roadTypePicker;
    private ScoreView firstRankingRow;
    private ScoreView secondRankingRow;
    private ScoreView thirdRankingRow;
    private ScoreView fourthRankingRow;
    private Button cancelButton;
    private Button submitButton;
    private TextView roadTypeLabel;
    private TableLayout rankingTable;


    @Override
    public void onSessionChanged(boolean isLoggedIn) {
        super.onSessionChanged(isLoggedIn);

        if (!AppState.isLoggedIn) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Static accessors used from the spinner's anonymous listener to read this activity's fields.
     */
    static EditCmdRankingActivity getActivityInstance(EditCmdRankingActivity me) {
        return me.selfActivity;
    }

    static RouteTrack getRankingModel(EditCmdRankingActivity me) {
        return me.rankingModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            selfActivity = this;

            setContentView(R.layout.cmd_edit_ranking_activity);

            initViews();

            initData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        super.initData();

        rankingModel = new RouteTrack();
        // Seed the model with the current site's identity so saveRanking and the later upload
        // address the same site.
        rankingModel.label2 = AppManager.getInstance().getCurrentSite().label2;
        rankingModel.setSiteCode(AppManager.getInstance().getCurrentSite().getSiteCode());
        rankingModel.setSiteName(AppManager.getInstance().getCurrentSite().getSiteName());

        RankingData model = new RankingData(AppManager.getInstance().getCurrentSite().getRankingData());

        // Create a new model (copy) for data binding
        rankingModel.setRankingData(model);
        siteNameText.setText(rankingModel.getSiteName());

        // The tag keeps the localized template with {date} and {time} placeholders;
        // replacePlaceholders fills them from the ranking timestamp to build the visible text.
        updatedAtText.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} " +
                LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
        updatedAtText.setText("");
        updatedAtText.setText(StringUtils.replacePlaceholders(this, rankingModel.getRankingData().timestamp, updatedAtText.getTag().toString(), "{date}", "{time}"));

        populateRoadTypes();

        addRankingRows();
    }

    /**
     * Rebuilds the table from scratch. Row order fixes the mapping onClick relies on: first is
     * visibility, second accessibility, third traffic flow, fourth buying area. Reordering here
     * without changing onClick would save scores into the wrong fields.
     */
    private void addRankingRows() {
        rankingTable.removeAllViews();
        firstRankingRow = new ScoreView(this);
        firstRankingRow.setData(rankingModel.getRankingData().visibility);
        rankingTable.addView(firstRankingRow);

        secondRankingRow = new ScoreView(this);
        secondRankingRow.setData(rankingModel.getRankingData().accessibility);
        rankingTable.addView(secondRankingRow);

        thirdRankingRow = new ScoreView(this);
        thirdRankingRow.setData(rankingModel.getRankingData().trafficFlow);
        rankingTable.addView(thirdRankingRow);


        fourthRankingRow = new ScoreView(this);
        fourthRankingRow.setData(rankingModel.getRankingData().buyingArea);
        rankingTable.addView(fourthRankingRow);
    }

    private void populateRoadTypes() {
        String[] values = LocalizationUtils.getStringArray(this, "ROAD_TYPE");

        // With an empty ROAD_TYPE array the spinner gets no adapter, and the model's roadType
        // stays as loaded.
        if (values.length > 0) {
            WrappingSpinnerAdapter retailTypeDataAdapter = new WrappingSpinnerAdapter(this, R.layout.spinner_with_wrapping, values);
            retailTypeDataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            roadTypeSpinner.setAdapter(retailTypeDataAdapter);
            // Turns the stored road-type id into a list position; the selection listener maps
            // positions back, e.g. position 2 becomes getIdByName of values[2].
            int index = LocalizationUtils.getIndexByName(this, "ROAD_TYPE", rankingModel.getRankingData().roadType);
            roadTypeSpinner.setSelection(index);
        }
    }

    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        ViewFinder finder = new ViewFinder(this, this);

        siteNameText = finder.findTextView(R.id.title_compSiteName);

        TextView rankingText = finder.findTextView(R.id.title_Ranking);
        rankingText.setText(LocalizationUtils.getOthersString(this, "cmd_ranking_type_label"));

        updatedAtText = finder.findView(R.id.updated_at_id);

        roadTypeLabel = finder.findTextView(R.id.title_organizational);
        roadTypeLabel.setText(LocalizationUtils.getOthersString(this, "cmd_road_type_label") + ":");
        roadTypeSpinner = (Spinner) findViewById(R.id.rankingRoadSpinner);
        roadTypePicker = (ImageView) findViewById(R.id.rankingRoadSpinnerPicker);
        // The picker image shares onClick, which opens the spinner through performClick.
        roadTypePicker.setOnClickListener(this);
        roadTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Reloads the same ROAD_TYPE array that populateRoadTypes used, so arg2 indexes
                // the adapter's values.
                String[] values = LocalizationUtils.getStringArray(getActivityInstance(EditCmdRankingActivity.this), "ROAD_TYPE");
                getRankingModel(EditCmdRankingActivity.this).getRankingData().roadType = LocalizationUtils.getIdByName(getActivityInstance(EditCmdRankingActivity.this), "ROAD_TYPE", values[arg2]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        rankingTable = (TableLayout) findViewById(R.id.rankingTable);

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
        // Every exit from this screen goes through here, so the slide-right transition is always
        // applied.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Branches by view id. The scores are read only on submit, so the model holds the rows'
        // values only from that point on.
        if (v.getId() == cancelButton.getId()) {
            this.onBackPressed();
        } else if (v.getId() == submitButton.getId()) {
            // Get User Input
            rankingModel.getRankingData().visibility.value = firstRankingRow.getData();
            rankingModel.getRankingData().accessibility.value = secondRankingRow.getData();
            rankingModel.getRankingData().trafficFlow.value = thirdRankingRow.getData();
            rankingModel.getRankingData().buyingArea.value = fourthRankingRow.getData();

            // The dialog cannot be cancelled by the user; only run() dismisses it.
            progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);
            new Thread(this).start();
        } else if (v.getId() == roadTypePicker.getId()) {
            roadTypeSpinner.performClick();
        }
    }

    /**
     * Compares case-insensitively and returns true at the first field that differs, checking road
     * type, accessibility, buying area, traffic flow and then visibility; returns false when all
     * five match.
     */
    private boolean hasChanges() {
        boolean changed = false;

        RankingData originalRankingData = AppManager.getInstance().getCurrentSite().getRankingData();
        RankingData currentRankingData = rankingModel.getRankingData();

        if (!originalRankingData.roadType.equalsIgnoreCase(currentRankingData.roadType)) {
            return true;
        }

        if (!originalRankingData.accessibility.value.equalsIgnoreCase(currentRankingData.accessibility.value)) {
            return true;
        }

        if (!originalRankingData.buyingArea.value.equalsIgnoreCase(currentRankingData.buyingArea.value)) {
            return true;
        }

        if (!originalRankingData.trafficFlow.value.equalsIgnoreCase(currentRankingData.trafficFlow.value)) {
            return true;
        }

        if (!originalRankingData.visibility.value.equalsIgnoreCase(currentRankingData.visibility.value)) {
            return true;
        }

        return changed;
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
        // AppState.submissionStatusBar is shared static state, so each resume points it at this
        // screen's bar and routes resend to this activity; the null check covers a layout without
        // the bar.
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
            if( !hasChanges()) {
                progressDialog.dismiss();
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditCmdRankingActivity.this.onBackPressed();
                    }
                });
                return;
            }

            // Save, then upload, then clear the busy flag and mark data as changed; an exception
            // at any step jumps to the handlers below with the dialog still showing.
            boolean[] resultSet = AppManager.getInstance().saveRanking(this, rankingModel);

            AppManager.getInstance().uploadSite(this,
                    AppManager.getInstance().getCurrentSite().getSiteCode(), AppManager.getInstance().getCurrentSite().label2);
            AppManager.getInstance().setBusy(false);
            AppManager.getInstance().setDataChanged(true);

            // Only the second flag of the result is used: a null or one-element array gives false
            // and a plain back navigation, while {x, true} shows the confirmation alert.
            if (resultSet == null || resultSet.length < 2) {
                noChanges = false;
            } else {
                noChanges = resultSet[1];
            }
        } catch (SocketTimeoutException e) {
            // Timeouts and SSL peer failures both get the same localized communication error.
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

            // A negative code shows an empty title, e.g. -1 gives "" while 500 gives "500".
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

        // When the second result flag is true, the user sees the confirmation and the helper
        // navigates back; otherwise the screen closes directly.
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
