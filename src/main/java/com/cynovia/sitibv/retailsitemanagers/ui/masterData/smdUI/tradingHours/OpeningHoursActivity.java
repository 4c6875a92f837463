/*
 * An Android screen that lists trading hours, one table row per day, read from the StockManager
 * singleton. An intent extra chooses the mode: the edited request, or the edited shop-hours
 * document. onCreate prepares an edited copy and builds the rows. Tapping a row opens a per-day
 * editor, and on later resumes the rows are rebuilt and compared against the saved version. Submit
 * runs this activity as a Runnable on a background thread. That thread passes the saved and edited
 * versions to StockManager, then refreshes the saved state or navigates back. The hasChanges flag,
 * set while building rows, decides whether anything is sent at all.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.model2.Address;
import app.model2.Stop;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import errors.ServiceException;
import app.site.manager.ShopHoursCache;
import app.stock.sync.StockManager;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public class OpeningHoursActivity extends BaseActivity implements Runnable {
    private Button cancelButton;
    private Button submitButton;
    private final int initialValue = Calendar.MONDAY;
    /**
     * Holds this activity so the row click handlers and the post-submit confirmation can use it;
     * it is assigned in initViews.
     */
    private OpeningHoursActivity host;
    private TextView updatedAtView;
    private TextView subtitleView;
    private TextView titleView;
    private TableLayout rowTable;
    /**
     * Stays true until onCreate finishes, so the onResume that follows onCreate does not rebuild
     * the rows a second time.
     */
    private boolean firstLoad = true;
    private ProgressDialog progressDialog = null;
    /**
     * Becomes true once populateRows marks any row as changed. run() and startSubmitThread read it
     * to choose between submitting and simply going back.
     */
    private boolean hasChanges = false;
    /**
     * Read from the intent in onCreate before initViews; every later branch between document and
     * request depends on it.
     */
    private boolean isShopHours;

    /**
     * Resets StockManager's edit state; the cancel handler then leaves through onBackPressed.
     */
    private void cancelEdits() {
        StockManager.getInstance().resetState();

    }

    private void clearRows(TableLayout rowTable) {
        rowTable.removeAllViews();
    }

    private void initViews() {

        // Replaces the UI thread's StrictMode policy with one that permits every operation.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Stored in global AppState; onResume refreshes the reference again.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        ViewFinder finder = new ViewFinder(this, this);
        titleView = finder.findTextView(R.id.tradingHoursEditTitle1);
        subtitleView = finder.findTextView(R.id.tradingHoursEditTitle2);
        updatedAtView = finder.findInfoTextView(R.id.tradingHoursEditUpdateAt);
        rowTable = (TableLayout) findViewById(R.id.tradingHoursEditTable);

        ViewFinder2 finder2 = new ViewFinder2(this, this);

        cancelButton = finder2.findButton(R.id.tradingHoursEditCancel);
        submitButton = finder2.findButton(R.id.tradingHoursEditSubmit);

        try {
            subtitleView.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdOpeningHours));

            // The tag holds a template with {date} and {time} placeholders, which populateRows
            // fills from the saved version's start time.
            updatedAtView.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} " + LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}");
            cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
            submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
        } catch (Exception e) {
        }

        updatedAtView.setText("");
        host = this;
        // Must run before populateRows, which reads the edited document or request that this call
        // prepares.
        if (isShopHours) {
            StockManager.getInstance().prepareEditedDocument();
        } else {
            StockManager.getInstance().prepareEditedRequest();
        }


    }

    /**
     * Rebuilds the table from the edited stops. When checkEdits is true, each stop is compared
     * with the saved stop at the same index. Unchanged days show a summary of their sections, and
     * changed days show a red 'new changes' label.
     */
    private void populateRows(final boolean checkEdits) {
        try {
            Stop stop;
            Address addr;
            List<Stop> stops;
            boolean modified;
            // The table is cleared first, so repeated calls from onResume do not duplicate rows.
            clearRows(rowTable);

            titleView.setText(StockManager.getInstance().getSession().getSiteName());


            // The 'updated' line always comes from the saved version, never the edited one.
            if (!isShopHours) {
                updatedAtView.setText(StringUtils.fillTemplate(this, StockManager.getInstance().getOriginalRequest().getStartedAt(), updatedAtView.getTag().toString(), "{date}", "{time}"));
            } else {
                updatedAtView.setText(StringUtils.fillTemplate(this, StockManager.getInstance().getCurrentDocument().getStartedAt(), updatedAtView.getTag().toString(), "{date}", "{time}"));
            }
            ViewFinder2 finder2;


            if (!isShopHours) {
                stops = StockManager.getInstance().getEditedRequest().getSteps();
            } else {
                stops = StockManager.getInstance().getEditedDocument().getSteps();
            }
            int numStops = stops.size();
            int numDays = AppState.weekDays.size();
            for (int i = 0; i < numStops; i++) {
                stop = stops.get(i);

                finder2 = new ViewFinder2(this);
                TableRow item = (TableRow) LayoutInflater.
                        from(this).inflate(R.layout.trading_hours_edit_row, null);
                // The tag is the stop's list index. The click handler passes it to the editor, and
                // the comparison uses it to index the saved steps.
                item.setTag(i);
                finder2.bindRow(item);


                TextView dayView = finder2.findLabel(R.id.tradingHoursEditTitle);
                // Stop ids are treated as 1-based and wrap over the weekday list. With seven
                // weekdays, id 1 maps to index 0, and id 8 also maps to index 0.
                dayView.setText((CharSequence) AppState.weekDays.get((stop.getId() - 1) % numDays));
                TextView daySubtitle = finder2.findTextView(R.id.tradingHoursEditChange);
                daySubtitle.setText("");
                ArrayList<Address> addresses = stop.getAddresses();
                int numSections = addresses.size();
                // The flag is reset for every row, so only this stop's comparison decides its
                // label.
                modified = false;
                // Compare the edited day against the saved one to flag pending changes
                if (checkEdits) {
                    Stop otherStop;

                    if (!isShopHours) {
                        // The saved counterpart is taken at the same index i as the edited stop.
                        otherStop = StockManager.getInstance().getOriginalRequest().getSteps().get(i).copy();
                    } else {
                        otherStop = StockManager.getInstance().getCurrentDocument().getSteps().get(i).copy();


                        // Shop mode only: when StockManager reports no modification and a base
                        // document exists, a base step that differs from the current step marks
                        // the row.
                        if (!StockManager.getInstance().isModified()) {
                            if (StockManager.getInstance().hasBaseDocument()) {
                                Stop baseStop = StockManager.getInstance().getBaseDocument().getSteps().get(i).copy();
                                if (!otherStop.equals(baseStop)) {
                                    modified = true;
                                }
                            }

                        }

                    }

                    // A different number of sections counts as a change without comparing fields.
                    if (stop.getAddresses().size() != otherStop.getAddresses().size()) {
                        modified = true;
                    } else {
                        if (!isShopHours) {
                            ArrayList<Address> otherAddresses = otherStop.getAddresses();
                            for (int j = 0, countJ = stop.getAddresses().size(); j < countJ; j++) {
                                addr = addresses.get(j).copy();
                                Address addrNew = otherAddresses.get(j).copy();
                                // Four fields are compared pair by pair, and the first difference
                                // ends the loop.
                                if (!addr.getStreet().equals(addrNew.getStreet()) || !addr.getRegion().equals(addrNew.getRegion()) || !addr.getCity().equals(addrNew.getCity()) || !addr.getPostalCode().equals(addrNew.getPostalCode())) {
                                    modified = true;
                                    break;
                                }
                            }
                        } else {
                            if (!StockManager.getInstance().hasBaseDocument()) {
                                ArrayList<Address> otherAddresses = otherStop.getAddresses();
                                for (int j = 0, countJ = stop.getAddresses().size(); j < countJ; j++) {
                                    addr = addresses.get(j).copy();
                                    Address addrNew = otherAddresses.get(j).copy();
                                    if (!addr.getStreet().equals(addrNew.getStreet()) || !addr.getRegion().equals(addrNew.getRegion()) || !addr.getCity().equals(addrNew.getCity()) || !addr.getPostalCode().equals(addrNew.getPostalCode())) {
                                        modified = true;
                                        break;
                                    }
                                }
                            } else {
                                // When a base document exists, whole-stop equality sets the flag.
                                if (!stop.equals(otherStop)) {
                                    modified = true;
                                } else {
                                    modified = false;
                                }
                            }

                        }
                    }
                }

                // The summary lists at most two sections. With 4 sections it reads "A, B & 2
                // more", with 2 sections "A, B", and with 0 sections it is empty.
                if (!modified) {
                    String message = "";
                    int indexStop = numSections - 1;
                    for (int j = 0; j < numSections; j++) {
                        if (j != 2) {
                            // getTimeParts yields four strings, formatted as a start pair and an
                            // end pair.
                            String[] times = MasterDataActivity.getTimeParts(addresses.get(j));
                            message += StringUtils.formatTime(times[0], times[1]) + " - " + StringUtils.formatTime(times[2], times[3]);
                            if (j < indexStop) {
                                message += ", ";
                            }
                        } else {
                            message += " & " + (numSections - j) + " " + LocalizationUtils.getOthersString(this, ConfigKeys.more);
                            break;
                        }
                    }
                    daySubtitle.setTextColor(getResources().getColor(R.color.mostlyGrey));
                    daySubtitle.setTypeface(null, Typeface.NORMAL);

                    daySubtitle.setText(message);
                } else {
                    // A single changed row is enough to make the submit button send data.
                    hasChanges = true;
                    daySubtitle.setTextColor(getResources().getColor(R.color.verydarkred));
                    finder2.markAsError(daySubtitle);
                    daySubtitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdNewChanges));
                }

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Opens the plain editor or the shop-hours editor for this
                                        // row's index.
                                        if (!isShopHours)
                                            Navigator.getInstance().
                                                    openOpeningHoursEdit(OpeningHoursActivity.this.host, (Integer) v.getTag());
                                        else
                                            Navigator.getInstance().
                                                    openShopOpeningHoursEdit(OpeningHoursActivity.this.host, (Integer) v.getTag());
                                    }
                                }
                        );
                    }
                });

                rowTable.addView(item);
            }
        } catch (Exception e) {
            // Any failure leaves the table partly built and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog only when there are changes, then runs run() on a new thread.
     */
    private void startSubmitThread() {
        try {

            // Submission runs on a separate thread and posts dialog and navigation work back to
            // the UI thread. The dialog is shown here, before the submit work can dismiss it.
            if (hasChanges)
                progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);
            // The thread runs this activity's own run().
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            AppUtils.showError(e, this, true);
        }
    }

    /**
     * After authentication succeeds, this screen closes.
     */
    @Override
    public void onAuthResult(boolean badCredentials) {
        super.onAuthResult(badCredentials);
        if (!badCredentials) {
            finish();
        }
    }

    /**
     * Closes the screen with a slide-right transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.trading_hours_edit);

        // Defaults to request mode when the extra is missing.
        isShopHours = this.getIntent().getBooleanExtra("isShopOpeningHours", false);

        try {
            initViews();


            // The first build skips comparison.
            populateRows(false);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSubmitThread();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edit state is reset before leaving, so the next screen does not see
                    // discarded edits.
                    cancelEdits();
                    onBackPressed();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when setup threw, so every later onResume rebuilds the rows with checks.
        firstLoad = false;
    }

    /**
     * Re-registers the cache listener and the global status bar, because another screen may have
     * replaced them. On resumes after the first, for example on returning from a day editor, the
     * rows are rebuilt with change detection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        // finish() does not return from this method, so the steps below still run.
        if (!AppState.isLoggedIn) {
            finish();
        }
        if (AppState.submissionStatusBar != null) {
            // Lets the status bar's resend action call back into this activity.
            AppState.submissionStatusBar.attachResendListener(this);
        }
        if (!firstLoad) {
            populateRows(true);
        }
    }

    /**
     * Runs on the background thread from startSubmitThread. With changes, it checks and submits,
     * and every failure dismisses the dialog, alerts and returns early. Without changes, it only
     * posts a back navigation.
     */
    @Override
    public void run() {
        if (hasChanges) {

            boolean cutoff = false;
            boolean submitSuccess = false;
            try {

                boolean[] results;
                if (isShopHours) {
                    results = StockManager.getInstance().checkDocument(this, StockManager.getInstance().getCurrentDocument(), StockManager.getInstance().getEditedDocument());
                } else {
                    results = StockManager.getInstance().checkRequest(this, StockManager.getInstance().getOriginalRequest(), StockManager.getInstance().getEditedRequest());
                }
                // results[0] false means a cutoff, and results[1] reports whether the submission
                // succeeded.
                cutoff = !results[0];
                submitSuccess = results[1];
            } catch (ServiceException e) {

                progressDialog.dismiss();
                final String errorCode = "" + e.getCode();

                // The error code is shown only when it is non-negative; otherwise the title is
                // empty.
                AppUtils.showAlert(this, e.getCode() >= 0 ? errorCode : "", e.getErrorMessage());

                return;

            } catch (SocketTimeoutException e) {
                // Timeouts and SSL peer failures share one communication-error message.
                progressDialog.dismiss();
                AppUtils.showAlert(
                        this,
                        LocalizationUtils.getOthersString(this, "communication_error"),
                        LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                return;
            } catch (SSLPeerUnverifiedException e) {
                progressDialog.dismiss();
                AppUtils.showAlert(
                        this,
                        LocalizationUtils.getOthersString(this, "communication_error"),
                        LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                return;
            } catch (Exception e) {

                progressDialog.dismiss();
                AppUtils.showError(e, this, true);

                return;
            }
            // On success the saved state is refreshed and a back confirmation is shown. On a
            // failure without a cutoff the screen goes back. On a cutoff only the dialog is
            // dismissed, and the screen stays open.
            if (!cutoff && submitSuccess) {
                try {
                    AppState.submitSucceeded = true;
                    // The site selected by AppState.siteIndex becomes the current site before
                    // refetching.
                    AppState.currentSite = AppState.siteArray[AppState.siteIndex];
                    if (isShopHours) {
                        // Clears the edited document, the base document and the modified flag
                        // before the fresh document is loaded.
                        StockManager.getInstance().clearEditedDocument();
                        StockManager.getInstance().clearBaseDocument();
                        StockManager.getInstance().clearModified();
                        // The current document is refetched only if the cache says this country
                        // shows shop opening hours.
                        if (ShopHoursCache.getInstance(this).showsShopOpeningHours(AppState.getSiteDetails().getCountryCode()))
                            StockManager.getInstance().setCurrentDocument(StockManager.getInstance().fetchDocument(this, AppState.currentSite, AppState.currentSite.getSiteId(), false, false));
                    } else {
                        // In request mode, the saved request is refetched so later comparisons
                        // start from the submitted data.
                        StockManager.getInstance().setOriginalRequest(StockManager.getInstance().fetchRequest(this, AppState.currentSite, AppState.currentSite.getSiteId(), false, false));
                    }
                } catch (Exception e) {
                    // Refresh failures are only printed; the confirmation below is still shown.
                    e.printStackTrace();
                }
                AppUtils.showBackConfirmation(host);
            } else if (!cutoff && !submitSuccess) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            }
            // Reached after the success, failure and cutoff paths, but not after the early returns
            // in the catch blocks.
            progressDialog.dismiss();
        } else {
            // Nothing was changed, so no dialog was shown and the screen simply goes back.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    }


}
