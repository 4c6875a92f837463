/*
 * Final step (3/3) of adding a competitor track: the user picks a road type and sets four scores,
 * then submits. onCreate builds the views and calls loadData. loadData replaces the current
 * track's config with a new RankingData, selects the first road type and adds four score views
 * backed by "N/A" entries. Finish copies each view's value into the config and runs addTrack on a
 * worker thread; on success an alert's OK opens the competitor site master data list. Cancel jumps
 * straight to that list, and Previous goes back one step.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;

import app.config2.LocalizationUtils;
import app.cache.PageCacheManager;
import app.track.RouteTrack;

import app.widgets.ScoreView;

import app.manager.AppManager;

import app.site.RankingData;
import app.site.ScoreEntry;

import app.views.ViewFinder;
import app.views.ViewFinder2;
import app.widgets.WrappingSpinnerAdapter;

import errors.ServiceException;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class CmdAddRankingActivity extends BaseActivity implements Runnable {
    /**
     * Lets the listeners and Runnables inside this class reach the activity.
     */
    private CmdAddRankingActivity self;
    /**
     * The current track from AppManager. initRoadTypes replaces its config, so any config already
     * on it is discarded.
     */
    private RouteTrack model;
    private Button cancelButton;
    private Button submitButton;
    private ScoreView visibilityScoreView;
    private ScoreView accessibilityScoreView;
    private ScoreView trafficScoreView;
    private ScoreView buyingAreaScoreView;
    private TableLayout rankingTable;
    private TextView titleRanking;
    private TextView titleStep;
    private Spinner roadSpinner;
    private TextView organizationalLabel;
    private Button previousButton;
    private ImageView roadSpinnerPicker;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_add_ranking_activity);

        self = this;
        model = AppManager.getInstance().getCurrentTrack();
        initViews();
        // loadData must follow initViews because it writes to titleStep, roadSpinner and
        // rankingTable.
        loadData();
    }

    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        ViewFinder viewFinder = new ViewFinder(this, this);

        titleRanking = viewFinder.findTextView(R.id.title_Ranking);
        titleStep = viewFinder.findTextView(R.id.title_step);
        organizationalLabel = viewFinder.findTextView(R.id.title_organizational);
        organizationalLabel.setText(LocalizationUtils.getOthersString(this, "cmd_road_type_label") + ":");

        roadSpinner = (Spinner) findViewById(R.id.rankingRoadSpinner);
        roadSpinnerPicker = (ImageView) findViewById(R.id.rankingRoadSpinnerPicker);
        // The picker image routes through onClick, which opens the spinner.
        roadSpinnerPicker.setOnClickListener(this);
        roadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the selected position back to an id through its localized name. This relies
                // on the adapter holding the same array, in the same order, from getStringArray:
                // position 2 resolves roadTypes[2] to its id.
                String[] roadTypes = LocalizationUtils.getStringArray(self, "ROAD_TYPE");

                model.getConfig().roadType = LocalizationUtils.getIdByName(self, "ROAD_TYPE", roadTypes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        rankingTable = (TableLayout) findViewById(R.id.rankingTable);
        ViewFinder2 viewFinder2 = new ViewFinder2(this, this);
        cancelButton = viewFinder2.findButton(R.id.cancel_button);
        cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
        cancelButton.setOnClickListener(this);
        previousButton = viewFinder2.findButton(R.id.pervious_button);
        submitButton = viewFinder2.findButton(R.id.submit_button);
        submitButton.setText(LocalizationUtils.getOthersString(this, "Finish_Button"));

        previousButton.setText(LocalizationUtils.getOthersString(this, "Previous_Button"));

        submitButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        // Each call resets the config and appends four more score views to the table.
        super.loadData();
        model = AppManager.getInstance().getCurrentTrack();
        titleStep.setText(LocalizationUtils.getOthersString(this, "cmd_step") + "3/3:");
        titleRanking.setText(LocalizationUtils.getOthersString(this, "cmd_ranking_type_label"));
        // initRoadTypes must run before initScores, since it installs the RankingData that
        // initScores writes into.
        initRoadTypes();
        initScores();
    }

    private void initScores() {
        visibilityScoreView = new ScoreView(self);
        // One template entry is renamed before each construction. Each config score gets its own
        // ScoreEntry built from that template, all with the value "N/A".
        ScoreEntry defaultScore = new ScoreEntry();

        defaultScore.name = "Visibility_Score_No";
        defaultScore.value = "N/A";
        model.getConfig().visibility = new ScoreEntry(defaultScore);
        defaultScore.name = "Accessibility_Score_No";
        defaultScore.value = "N/A";
        model.getConfig().accessibility = new ScoreEntry(defaultScore);
        defaultScore.name = "Traffic_flow_score_No";
        defaultScore.value = "N/A";
        model.getConfig().trafficFlow = new ScoreEntry(defaultScore);
        defaultScore.name = "Buying_Area_Score_No";
        defaultScore.value = "N/A";
        model.getConfig().buyingArea = new ScoreEntry(defaultScore);

        // Each view is bound to its config entry and appended in the order visibility,
        // accessibility, traffic flow, buying area.
        visibilityScoreView = new ScoreView(self);
        visibilityScoreView.setEntry(model.getConfig().visibility);
        rankingTable.addView(visibilityScoreView);

        accessibilityScoreView = new ScoreView(self);
        accessibilityScoreView.setEntry(model.getConfig().accessibility);
        rankingTable.addView(accessibilityScoreView);
        trafficScoreView = new ScoreView(self);
        trafficScoreView.setEntry(model.getConfig().trafficFlow);
        rankingTable.addView(trafficScoreView);
        buyingAreaScoreView = new ScoreView(self);
        buyingAreaScoreView.setEntry(model.getConfig().buyingArea);
        rankingTable.addView(buyingAreaScoreView);
    }

    private void initRoadTypes() {
        String[] roadTypes = LocalizationUtils.getStringArray(self, "ROAD_TYPE");

        // A fresh RankingData replaces the config before the road type is set.
        model.setConfig(new RankingData());
        // With an empty road-type array, no adapter is set and roadType keeps the RankingData
        // default.
        if (roadTypes.length > 0) {
            model.getConfig().roadType = LocalizationUtils.getIdByName(self, "ROAD_TYPE", roadTypes[0]);
            ArrayAdapter adapter = new WrappingSpinnerAdapter(this, R.layout.spinner_with_wrapping, roadTypes);

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            roadSpinner.setAdapter(adapter);
            // Selecting item 0 can also fire the listener, which writes the same id again.
            roadSpinner.setSelection(0);
        }
    }

    @Override
    public void onTogglePressed(boolean isTogglePressed) {
        super.onTogglePressed(isTogglePressed);
        // The screen closes with RESULT_OK only when the user is no longer logged in.
        if (!AppState.isLoggedIn) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not stop the registration below from running.
        if (!AppState.isLoggedIn) {
            finish();
        }

        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (null != AppState.submissionStatusBar) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No explicit finish here; returning to the previous step relies on the base back
        // handling.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == cancelButton.getId()) {
            // onClick already runs on the UI thread, so runOnUiThread executes this at once,
            // before finish().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.getInstance().openCompetitorSiteMasterDataList(self);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });
            finish();
        } else if (v.getId() == submitButton.getId()) {
            // The score values are read from the views on the UI thread before the worker starts,
            // so the thread only touches the model.
            model.getConfig().visibility.value = visibilityScoreView.getData();
            model.getConfig().accessibility.value = accessibilityScoreView.getData();
            model.getConfig().trafficFlow.value = trafficScoreView.getData();
            model.getConfig().buyingArea.value = buyingAreaScoreView.getData();
            // The dialog is shown before the thread starts, and run() dismisses it on every path.
            progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);
            new Thread(this).start();
        } else if (v.getId() == previousButton.getId()) {
            onBackPressed();
        } else if (v.getId() == roadSpinnerPicker.getId()) {
            // Tapping the picker opens the spinner's dropdown.
            roadSpinner.performClick();
        }
    }

    @Override
    public void run() {
        try {
            // Runs on the worker thread. After a successful add, the alert's OK opens the
            // competitor list and finishes this screen; a failure shows an alert and the screen
            // stays.
            AppManager.getInstance().addTrack(this, model);
            progressDialog.dismiss();
            AppUtils.showAlertWithButton(this,
                    LocalizationUtils.getOthersString(this, "Confirm_Title"),
                    LocalizationUtils.getOthersString(this, "cmd_add_newComp_Confirmation"),
                    LocalizationUtils.getOthersString(this, "Ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Navigator.getInstance().openCompetitorSiteMasterDataList(self);
                                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                                }
                            });
                            finish();
                        }
                    });
        } catch (SocketTimeoutException ste) {
            // Timeouts and unverified SSL peers share the same communication-error alert.
            progressDialog.dismiss();
            AppUtils.showAlert(
                    this,
                    LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112")
            );
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            AppUtils.showAlert(
                    this,
                    LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112")
            );
        } catch (ServiceException e) {
            // A non-negative code becomes the alert title: 0 shows "0", while -1 leaves the title
            // empty.
            String exceptionMsg = "" + e.getErrorCode();
            String alertMessage = "";

            if (e.getErrorCode() >= 0) {
                alertMessage = exceptionMsg;
            }

            progressDialog.dismiss();

            AppUtils.showAlert(this, alertMessage, e.getErrorMessage());
        } catch (Exception e) {
            // Any other failure goes to the generic error display, with the screen left open.
            progressDialog.dismiss();
            AppUtils.showError(e, this, true);
        }
    }
}
