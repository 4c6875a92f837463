/*
 * Shows the diagnostic summary of one site (an update date, an NPS line and one section per scored
 * record) and lets the user switch sites through a spinner. Data comes from the DiagnosticService
 * singleton: a cached result is drawn at once, or else a progress dialog opens and a Thread runs
 * this activity's run(), which fetches details for AppState.currentSite and posts the drawing to
 * the UI thread. The chosen site lives in the static AppState.siteIndex and nearbySites, which
 * other screens share. Views must be bound before the spinner is set up or anything is drawn.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.StringUtils;
import app.core.TitleBarListener;
import app.diagnostic.DiagnosticSection;
import app.model2.Record;
import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.tasks.ResendTask;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import errors.ServiceException;

import app.diagnostic.DiagnosticService;

import app.permissions.PermissionManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import model.DetailRecord;
import model.ResultHolder;

/**
 * Class to present the NPS survey score and the scores of the selected site.
 */
@Instrumented
public class DiagnosticToolTypesActivity extends BaseActivity implements TitleBarListener, Runnable {

    /**
     * Why the screen reloads; the spinner listener sets SITE_CHANGE before it starts a load.
     */
    private enum ReloadReason {
        NONE,
        SITE_CHANGE,
        RESUME,
        DELIVERY
    };

    /**
     * Held so anonymous listeners and the load Thread can use the activity as a Context or as the
     * Runnable to run.
     */
    private DiagnosticToolTypesActivity activityRef;
    private TextView headerText;
    private ImageButton backButton, homeButton;
    private Spinner sitesSpinner;
    private ImageView sitesListPicker;
    private TextView updatedOnText, npsText;
    private TableLayout scoresTable;
    private ProgressDialog progressDialog;
    /**
     * Result being drawn; onCreate sets it from the service, run() sets it on the worker thread,
     * and populateSummary reads it on the UI thread.
     */
    private ResultHolder summary;
    /**
     * While true, the spinner listener starts no load and run() does nothing; it is set true only
     * in onCreate, and every listener callback clears it, so at most one selection event after
     * setup is ignored.
     */
    private boolean suppressSelectionEvents;
    /**
     * Index of the last site whose summary loaded; the error and empty-result alerts set the
     * spinner back to it.
     */
    private int selectedIndex;

    protected ReloadReason reloadReason;

    /**
     * Fills the date line, the NPS line and the score sections from summary, which must be
     * non-null with a non-null item list. It only appends to scoresTable, so a reload must clear
     * the table first, as run() does.
     */
    private void populateSummary() {

        DateFormat df = android.text.format.DateFormat.getDateFormat(this);

        updatedOnText.setText(LocalizationUtils.getOthersString(this, "smd_updated") + " " + df.format(new Date(summary.getTimestamp())));


        if (summary.getInfo() != null) {
            // A value of -1 shows as N/A: count 42 and total 120 give "NPS: 42 [120]", and count
            // -1 with total 120 gives "NPS: N/A [120]".
            String nps = summary.getInfo().getCount() != -1 ? "" + summary.getInfo().getCount() : "N/A";
            String count = summary.getInfo().getTotal() != -1 ? "" + summary.getInfo().getTotal() : "N/A";

            npsText.setText("NPS: " + nps + " [" + count + "]");
        } else {
            npsText.setText("NPS: " + "N/A" + " [" + "N/A" + "]");
        }

        // Each item is cast to DetailRecord, and records with no entries get no section, so a list
        // of only empty records leaves the table blank.
        for (int i = 0; i < summary.getItems().size(); i++) {
            DiagnosticSection section = new DiagnosticSection(DiagnosticToolTypesActivity.this);

            if (((DetailRecord) summary.getItems().get(i)).getEntries().size() > 0) {
                section.bind((DetailRecord) summary.getItems().get(i));
                scoresTable.addView(section);
            }
        }
    }

    /**
     * Labels the spinner with each nearby site's category, the same key onCreate sorts by, so
     * position i names nearbySites[i]. With no sites no adapter is set, but the selection is still
     * applied.
     */
    private void setupSitesSpinner() {
        int sitesLength = AppState.nearbySites.length;

        if (sitesLength > 0) {
            String[] sitesLabels = new String[sitesLength];

            for (int i = 0; i < sitesLength; i++) {
                sitesLabels[i] = AppState.nearbySites[i].getCategory();
            }

            ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinner_with_wrapping, sitesLabels);
            aa.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
            sitesSpinner.setAdapter(aa);
        }

        sitesSpinner.setSelection(AppState.siteIndex);
    }

    /**
     * Takes the site index from the intent extras, which must be present, and so replaces any
     * index restored earlier in onCreate; nearbySites must already hold that index. It also
     * publishes this screen's status bar through AppState and wires the title bar, picker icon and
     * buttons to this activity.
     */
    private void bindViews() {
        Bundle extras = getIntent().getExtras();
        AppState.siteIndex = extras.getInt(Constants.shellSiteIndexKey);
        AppState.currentSite = AppState.nearbySites[AppState.siteIndex];

        AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);

        titleBar = (TitleBarLayout) findViewById(R.id.diagnosticToolHeaderId);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleBarListener(this);

        sitesSpinner = (Spinner)findViewById(R.id.diagnosticTool_sitesList);
        sitesListPicker = (ImageView)findViewById(R.id.diagnosticTool_sitesListPicker);
        sitesListPicker.setOnClickListener(this);

        backButton = (ImageButton)findViewById(R.id.backImageButtonId);
        headerText = (TextView)findViewById(R.id.headerTextViewId);
        homeButton = (ImageButton)findViewById(R.id.homeButtonId);
        headerText.setText(LocalizationUtils.getOthersString(this, "homePage_DiagnosticTools"));
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        updatedOnText = (TextView)findViewById(R.id.diagnosticToolUpdatedOn);
        npsText = (TextView)findViewById(R.id.diagnosticToolNPS);
        scoresTable = (TableLayout)findViewById(R.id.typesScoresTable);
    }

    /**
     * Starts New Relic reporting only when preferences hold a non-empty application token.
     */
    private void startNewRelic() {
        String apiKey = PreferenceStore.getInstance().getNewRelicKey();

        if (!StringUtils.isEmpty(apiKey)) {
            NewRelic.withApplicationToken(apiKey).
                    withLogLevel(1).
                    withCrashReportingEnabled(true).
                    start(this);
        }
    }

    @Override
    public void onAuthStateChanged(boolean isAuthenticated) {
        super.onAuthStateChanged(isAuthenticated);

        // Leaves with RESULT_OK once the shared login flag shows the user is logged out.
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDismissRequested() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The slide-right transition is set after super.onBackPressed() so it replaces the default
        // exit animation.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

        finish();
    }

    @Override
    public void onClick(View view) {
        backButton = (ImageButton)findViewById(R.id.backImageButtonId);
        homeButton = (ImageButton)findViewById(R.id.homeButtonId);

        // Dispatches on view id: back, home, the site picker icon, and last the submission status
        // bar or its resend button.
        if (view.getId() == R.id.backImageButtonId) {
            onBackPressed();
        } else if (view.getId() == R.id.homeButtonId) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens the home screen with a zoom-out transition; the finish() below closes
                    // this screen in the same click.
                    Navigator.getInstance().openHomeScreen(activityRef);
                    overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                }
            });

            finish();
        } else if (view.getId() == R.id.diagnosticTool_sitesListPicker) {
            // The picker icon opens the spinner's dropdown as if the spinner itself were tapped.
            sitesSpinner.performClick();
        } else if (AppState.submissionStatusBar != null) {
            // Acts only while logged in; the ResendTask gets the stats the page cache collects for
            // AppState.siteArray.
            if ((view.getId() == AppState.submissionStatusBar.getResendImageButton().getId() ||
                    view.getId() == AppState.submissionStatusBar.getId()) && AppState.isLoggedIn) {
                //Re-send stuck changes

                AsyncTaskInstrumentation.execute(new ResendTask(this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diagnostic_tool_types_activity);

        // On recreation the saved index comes back. When the shared site list or the service
        // result is gone, the site list is rebuilt from the stored entries, keeping only sites
        // whose rights value has that bit set.
        if (savedInstanceState != null) {
            AppState.siteIndex = savedInstanceState.getInt("selectedSiteIndex");

            if (AppState.nearbySites == null || DiagnosticService.getInstance().getResult() == null) {
                ChangeRequestGroup[] sites = AppState.getSiteEntries(this);
                List<Record> filtered = new ArrayList<Record>();

                for (Record t : sites) {
                    // keep only sites allowed to run the diagnostic tool
                    if ((PermissionManager.getInstance(this).getSiteRights(t.getTitle()).position & 0x20000) == 0x20000) {
                        filtered.add(t);
                    }
                }

                // An empty filtered list leaves nearbySites and currentSite as they were.
                if (filtered.size() > 0) {
                    // Sites are ordered by category, the text the spinner shows.
                    Collections.sort(filtered, new Comparator() {
                        public int compareByName(ChangeRequestGroup t1, ChangeRequestGroup t2) {
                            return t1.getCategory().compareTo(t2.getCategory());
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByName((ChangeRequestGroup) o1, (ChangeRequestGroup) o2);
                        }
                    });

                    AppState.nearbySites = filtered.toArray(new ChangeRequestGroup[filtered.size()]);
                    // The restored index must fall inside the rebuilt array, or this lookup throws
                    // ArrayIndexOutOfBoundsException.
                    AppState.currentSite = AppState.nearbySites[AppState.siteIndex];
                    selectedIndex = AppState.siteIndex;
                }
            }
        }

        activityRef = this;

        suppressSelectionEvents = true;

        selectedIndex = AppState.siteIndex;

        startNewRelic();

        // Set again just before the views and spinner are wired.
        suppressSelectionEvents = true;
        
        bindViews();

        setupSitesSpinner();

        sitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                // A pick starts a load only when no event is being ignored and no load dialog is
                // showing, so picks made during a load are dropped.
                if (suppressSelectionEvents == false && (progressDialog == null || !progressDialog.isShowing())) {

                    AppState.siteIndex = position;

                    reloadReason = ReloadReason.SITE_CHANGE;

                    progressDialog = ProgressDialog.show(activityRef, "",
                            LocalizationUtils.getTranslatedString(activityRef, "login",
                                    "label_load"), true);
                    suppressSelectionEvents = false;

                    // The load runs off the UI thread in run(), which goes ahead because the flag
                    // was cleared just above.
                    Thread t = new Thread(activityRef);
                    t.start();
                }

                suppressSelectionEvents = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // A result the service already holds is drawn at once; without one, a first load starts
        // for AppState.siteIndex.
        summary = DiagnosticService.getInstance().getResult();

        if (summary == null) {
            // Cleared here because run() does nothing while the flag is true.
            suppressSelectionEvents = false;
            progressDialog = ProgressDialog.show(activityRef, "",
                    LocalizationUtils.getTranslatedString(activityRef, "login",
                            "label_load"), true);
            Thread t = new Thread(activityRef);
            t.start();
        } else {
            populateSummary();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A logged-out user leaves, but the listener setup below still runs in this call.
        if (!AppState.isLoggedIn) {
            finish();
        }

        // Re-registers with the page cache and rebinds the shared status bar each time the screen
        // returns, because AppState.submissionStatusBar is a static that other screens, such as
        // QuestionsActivity, also assign.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("selectedSiteIndex", AppState.siteIndex);
    }

    @Override
    public void run() {
        // Runs on the worker Thread started by onCreate or by the spinner listener. It resolves
        // the current site from the index, refreshes the service and fetches details by site
        // title. It then posts the drawing to the UI thread. On a failure it shows an alert whose
        // OK clears the table and sets the spinner back to selectedIndex.
        if (suppressSelectionEvents == false) {
            try {
                AppState.currentSite = AppState.nearbySites[AppState.siteIndex];
                DiagnosticService.getInstance().refresh();
                // Kept from this load, so a second load started meanwhile cannot empty it.
                summary = DiagnosticService.getInstance().fetchDetails(this, AppState.currentSite.getTitle());
            } catch(final ServiceException e) {
                progressDialog.dismiss();

                // The error code becomes the alert title, and a negative code gives an empty
                // title: code 7 shows "7", and -1 shows nothing.
                String code = "" + e.getCode();

                if (e.getCode() < 0)
                    code = "";

                AppUtils.showAlertWithButton(DiagnosticToolTypesActivity.this, code, e.getErrorMessage(), LocalizationUtils.getOthersString(DiagnosticToolTypesActivity.this, "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scoresTable.removeAllViews();
                                sitesSpinner.setSelection(selectedIndex);
                            }
                        });
                    }
                });

                return;
            } catch(Exception e) {
                progressDialog.dismiss();

                AppUtils.showAlertWithButton(DiagnosticToolTypesActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(DiagnosticToolTypesActivity.this, "ERRORS", "ERROR_0"), LocalizationUtils.getOthersString(DiagnosticToolTypesActivity.this, "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scoresTable.removeAllViews();
                                sitesSpinner.setSelection(selectedIndex);
                            }
                        });
                    }
                });

                return;
            }

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Cleared before drawing so that a reload does not stack new sections under
                    // the old ones.
                    scoresTable.removeAllViews();

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // An empty item list is handled like a failure: the no-touchpoints alert leads
                    // back to the previous site, and selectedIndex stays unchanged.
                    if (summary.getItems().size() == 0) {
                        AppUtils.showAlertWithButton(activityRef, null, LocalizationUtils.getOthersString(activityRef, "DT_NoTouchpoints"), LocalizationUtils.getOthersString(activityRef, "Ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scoresTable.removeAllViews();
                                        sitesSpinner.setSelection(selectedIndex);
                                    }
                                });
                            }
                        });
                    } else {
                        populateSummary();
                        // Only a successful draw moves selectedIndex to the newly loaded site.
                        selectedIndex = AppState.siteIndex;
                    }
                }
            });
        }
    }
}
