/*
 * Lets the user file a stock-out report for one site. Each entry in the session config's metadata
 * becomes an editable row: the first by name sits in a fixed main layout and the rest sit in a
 * table below it. While the apply-to-all flag is on, edits in the main row are mirrored into every
 * table row, and any table row that differs from the main row turns the flag off. On submit the
 * rows are checked on the UI thread. A worker thread then writes the layout values back into the
 * entries, tags each one with the site key and "STOCKOUT", replaces the config's items with them
 * and submits.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import app.cache.PageCacheManager;
import app.changerequest.ChangeRequestGroup;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.site.manager.SiteRepository;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.vmife.WelleRelEditLayout;

import session.SiteDataManager;

import app.event.EventEntry;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import app.listeners.SiteEventListener;

/**
 * Runnable because run() is the submission body, started from onClick on a new Thread. As a
 * SiteEventListener it receives field-change callbacks from the main layout and from every row,
 * each marked by whether it came from the main row.
 */
public class StockOutActivity extends BaseActivity implements Runnable, SiteEventListener {

    private Button cancelButton, submitButton;
    /**
     * Bound to eventItems index 0. Its values are the source for apply-to-all mirroring and are
     * the first ones validated.
     */
    private WelleRelEditLayout mainEntryLayout;
    /**
     * Holds one WelleRelEditLayout per remaining entry; child i corresponds to eventItems index i
     * + 1.
     */
    private TableLayout welleRelTable;
    /**
     * Shown just before the submission thread starts and dismissed in every outcome of run().
     */
    private ProgressDialog progressDialog;
    /**
     * Used only to set the screen title.
     */
    private ChangeRequestGroup site;
    private String siteKey;
    /**
     * Set true in onCreate. While it is true, changes in the main row are copied into every table
     * row. A row that differs from the main row clears it, and the apply-to-all control toggles
     * it.
     */
    private boolean applyToAll;
    /**
     * Sorted by name, with index 0 as the main row; it stays null until loadContent finds
     * metadata.
     */
    private ArrayList<EventEntry> eventItems;

    /**
     * Reads the site key from the launching intent under "selectedSiteKey" and looks up the site
     * for the stored user name to show its name as the title. siteKey is kept because
     * collectSubmissionData stamps it on every entry.
     */
    private void loadSite() {
        siteKey = getIntent().getStringExtra("selectedSiteKey");
        site = SiteRepository.getInstance().getSite(this, AppState.loadSiteDetails(this).getUserName(), siteKey);
        new ViewFinder(this, this).findTitleView(
                R.id.screenTitle).setText(site.getName());
    }

    /**
     * Publishes the status bar through AppState, makes this activity the page-cache listener and
     * gives both buttons text and this activity as click handler. mainEntryLayout and
     * welleRelTable must be found here before loadContent binds entries into them.
     */
    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        new ViewFinder(this, this).findTextView(R.id.screenSubTitle)
                .setText(LocalizationUtils.getOthersString(this, "vmife_stockout_report"));

        ViewFinder2 viewFinder2 = new ViewFinder2(this, this);
        cancelButton = viewFinder2.findButton(R.id.cancelButtonId);
        cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
        cancelButton.setOnClickListener(this);

        submitButton = viewFinder2.findButton(R.id.submitButtonId);
        submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
        submitButton.setOnClickListener(this);

        mainEntryLayout = (WelleRelEditLayout) findViewById(R.id.mainEntryLayout);
        welleRelTable = (TableLayout) findViewById(R.id.welleRelTable);
    }

    /**
     * Adds one row per entry after the first, in sorted order, so the table's child order is
     * eventItems shifted by one. With 3 entries, children 0 and 1 hold entries 1 and 2.
     */
    private void addRowLayouts() {
        for (int i = 1; i < eventItems.size(); i++) {
            WelleRelEditLayout row = new WelleRelEditLayout(this);
            row.setEventListeners(this);
            // Passes 1, the same value setupMainLayout passes for the main row.
            row.bindEntry(eventItems.get(i), 1);
            welleRelTable.addView(row);
        }
    }

    /**
     * Binds entry 0 into the main layout, shows the checkbox in the current flag state and wires
     * the apply-to-all control. It needs at least one entry, which loadContent checks first.
     */
    private void setupMainLayout() {
        mainEntryLayout.bindEntry(eventItems.get(0), 1);
        mainEntryLayout.setApplyToAllChecked(applyToAll);
        mainEntryLayout.setEventListeners(this);
        mainEntryLayout.showApplyToAll(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching the flag on first overwrites every row with the main row's values, so
                // rows and main agree as soon as it is ticked. Switching it off leaves the rows as
                // they are.
                if (!applyToAll)
                    propagateDataToRows();
                applyToAll = !applyToAll;
                mainEntryLayout.setApplyToAllChecked(applyToAll);

            }
        });
    }

    /**
     * Runs on the worker thread. The layouts hold the user's edits while the entries still hold
     * the values they were bound with, so every field is copied back before submitting.
     */
    private void collectSubmissionData() {

        EventEntry mainRowInfo = mainEntryLayout.getData();
        // main row
        eventItems.get(0).setQuantity(mainRowInfo.getQuantity());
        eventItems.get(0).setFromDate(mainRowInfo.getFromDate());
        eventItems.get(0).setToDate(mainRowInfo.getToDate());
        eventItems.get(0).setSiteKey(siteKey);
        eventItems.get(0).setReason(mainRowInfo.getReason());
        eventItems.get(0).setEventType("STOCKOUT");

        // other rows
        for (int i = 1; i < eventItems.size(); i++) {
            EventEntry otherRowInfo = new EventEntry();
            if (welleRelTable.getChildAt(i - 1) != null) {
                otherRowInfo = ((WelleRelEditLayout) welleRelTable.getChildAt(i - 1)).getData();
            }
            eventItems.get(i).setQuantity(otherRowInfo.getQuantity());
            eventItems.get(i).setFromDate(otherRowInfo.getFromDate());
            eventItems.get(i).setToDate(otherRowInfo.getToDate());
            eventItems.get(i).setSiteKey(siteKey);
            eventItems.get(i).setReason(otherRowInfo.getReason());
            eventItems.get(i).setEventType("STOCKOUT");
        }

    }

    /**
     * Copies the main row's current values, including the reason spinner's position, into every
     * table row. It is called only when apply-to-all is being switched on.
     */
    private void propagateDataToRows() {
        EventEntry mainRowInfo = new EventEntry(mainEntryLayout.getData());
        for (int i = 0; i < welleRelTable.getChildCount(); i++) {
            WelleRelEditLayout childView = (WelleRelEditLayout) welleRelTable.getChildAt(i);
            childView.populate(mainRowInfo, mainEntryLayout.getReasonsListSpinner().getSelectedItemPosition());
        }

    }

    /**
     * Returns an empty string when everything passes, otherwise the message for the last problem
     * found. An empty daily-sales field records "vmife_empty" but checking goes on. A from-date
     * not before a positive to-date returns "vmife_invalid_data" at once, so a date error wins
     * over an empty field. A to-date of zero or less is not compared: from 5, to 0 passes, while
     * from 5, to 3 fails.
     */
    private String validateEntries() {
        String retValue = "";

        if (mainEntryLayout != null) {
            if (StringUtils.isEmpty(mainEntryLayout.getDailySalesEditText().getText().toString())) {
                retValue = LocalizationUtils.getOthersString(this, "vmife_empty");
            }
            if (mainEntryLayout.getFromDate() >= mainEntryLayout.getToDate() && mainEntryLayout.getToDate() > 0) {
                retValue = LocalizationUtils.getOthersString(this, "vmife_invalid_data");
                return retValue;
            }
        }
        for (int i = 0; i < welleRelTable.getChildCount(); i++) {
            WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
            if (StringUtils.isEmpty(row.getDailySalesEditText().getText().toString())) {
                retValue = LocalizationUtils.getOthersString(this, "vmife_empty");
            }
            if (row.getFromDate() >= row.getToDate() && row.getToDate() > 0) {
                retValue = LocalizationUtils.getOthersString(this, "vmife_invalid_data");
                break;
            }
        }
        return retValue;

    }

    /**
     * Cancel goes back. Submit validates on the UI thread and, if the entries pass, shows the
     * progress dialog and runs run() on a new thread so the submit call stays off the UI thread.
     * If they fail, it shows the validation message instead.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == cancelButton.getId()) {
            onBackPressed();
        } else if (v.getId() == submitButton.getId()) {
            String invalidInfo = validateEntries();
            if (StringUtils.isEmpty(invalidInfo)) {
                progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this,
                        "Submit_Data") + "...", false);
                Thread thread = new Thread(this);
                thread.start();
            } else {
                AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "WrongEntry_Title"),
                        invalidInfo);
            }
        }
    }

    @Override
    public void onSessionStateChanged(boolean isLoggedIn) {
        super.onSessionStateChanged(isLoggedIn);
        // Tests the shared AppState flag rather than the argument; when logged out it finishes
        // with RESULT_OK.
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vmife_site_events_edit_activity);
        // Must be set before loadContent, which hands it to the main layout's checkbox.
        applyToAll = true;
        initViews();
        loadSite();
        loadContent();
    }

    /**
     * The page-cache listener and AppState.submissionStatusBar are shared slots, so every resume
     * points them back at this screen and hooks the bar's resend action to it. A logged-out user
     * gets finish(), but the rest of the method still runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!AppState.isLoggedIn)
            finish();
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }


    /**
     * A main-row from-date is written into every row, both as text and as its long value, while
     * apply-to-all is on. A row change whose text differs from the main row's, ignoring case,
     * clears the flag and sets the unticked image directly on the button.
     */
    @Override
    public void onFromDateChanged(boolean isMainChanged, String fromDate, long dateAsLong) {
        if (isMainChanged) {
            if (applyToAll) {
                for (int i = 0; i < welleRelTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
                    row.getFromDateTextView().setText(fromDate);
                    row.setFromDate(dateAsLong);
                }
            }
        } else {
            if (!mainEntryLayout.getFromDateTextView().getText().toString().equalsIgnoreCase(fromDate)) {
                applyToAll = false;
                mainEntryLayout.getApplyToAllButton().setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    /**
     * Same pattern as the from-date, but each mirrored to-date is also styled: a value of zero or
     * less gets one colour in normal weight, and a positive value gets another colour in bold.
     */
    @Override
    public void onToDateChanged(boolean isMainChanged, String toDate, long dateAsLong) {
        if (isMainChanged) {
            if (applyToAll) {
                for (int i = 0; i < welleRelTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
                    row.getToDateTextView().setText(toDate);
                    if (dateAsLong <= 0) {
                        row.getToDateTextView().setTextColor(getResources().getColor(R.color.c3999999));
                        row.getToDateTextView().setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    } else {
                        row.getToDateTextView().setTextColor(getResources().getColor(R.color.progress_bar_fill));
                        row.getToDateTextView().setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    }
                    row.setToDate(dateAsLong);
                }
            }
        } else {
            if (!mainEntryLayout.getToDateTextView().getText().toString().equalsIgnoreCase(toDate)) {
                applyToAll = false;
                mainEntryLayout.getApplyToAllButton().setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    /**
     * Mirrors the main spinner's selected position into every row while the flag is on. A row
     * whose position differs from the main row's clears the flag.
     */
    @Override
    public void onReasonChanged(boolean isMainChanged, int itemIndex) {
        if (isMainChanged) {
            if (applyToAll) {
                for (int i = 0; i < welleRelTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
                    row.getReasonsListSpinner().setSelection(itemIndex);
                    row.getReasonsListSpinner().invalidate();

                }
            }
        } else {
            if (mainEntryLayout.getReasonsListSpinner().getSelectedItemPosition() != itemIndex) {
                applyToAll = false;
                mainEntryLayout.getApplyToAllButton().setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.selection_untick));
            }
        }

    }

    /**
     * Mirrors the main daily-sales text into every row. A row whose text differs from the main
     * text, ignoring case, clears the flag.
     */
    @Override
    public void onDailySalesChanged(boolean isMainChanged, String dailySales) {
        if (isMainChanged) {
            if (applyToAll) {
                for (int i = 0; i < welleRelTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
                    row.getDailySalesEditText().setText(dailySales);
                }
            }
        } else {
            if (!mainEntryLayout.getDailySalesEditText().getText().toString().equalsIgnoreCase(dailySales)) {
                applyToAll = false;
                mainEntryLayout.getApplyToAllButton().setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.selection_untick));
            }
        }

    }

    @Override
    public void onOtherInfoChanged(boolean isMainChanged, String otherInfo) {
        if (isMainChanged) {
            if (applyToAll) {
                for (int i = 0; i < welleRelTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
                    row.getOtherInfoEditText().setText(otherInfo);
                }
            }
        } else {
            if (!mainEntryLayout.getOtherInfoEditText().getText().toString().equalsIgnoreCase(otherInfo)) {
                applyToAll = false;
                mainEntryLayout.getApplyToAllButton().setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    /**
     * Rebuilds eventItems from the config's metadata map, making a new EventEntry from each value.
     * It then sorts the entries with String.compareTo on their names, which is case-sensitive, so
     * "Zeta" sorts before "alpha".
     */
    @Override
    protected void loadContent() {
        super.loadContent();
        LinkedHashMap eventEntries = SiteDataManager.getInstance().getConfig().metadata;
        if (eventEntries != null) {
            eventItems = new ArrayList<EventEntry>();
            for (Map.Entry entry : (Set<Map.Entry>) eventEntries.entrySet()) {
                final EventEntry entity = (EventEntry) entry.getValue();
                eventItems.add(new EventEntry(entity));
            }

            Collections.sort(eventItems, new Comparator<EventEntry>() {

                @Override
                public int compare(EventEntry arg0, EventEntry arg1) {
                    return compareByName(arg0, arg1);
                }

                private int compareByName(EventEntry key1, EventEntry key2) {
                    return key1.getName().compareTo(key2.getName());
                }

            });
        }
        if (eventItems.size() > 0) {
            setupMainLayout();
            addRowLayouts();
        }
        // With at most one entry there are no rows to apply to, so the apply-to-all control is
        // hidden.
        if(eventItems.size() <=1) {
            mainEntryLayout.getApplyToAllLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Body of the submission thread. Once the layout values are in eventItems, they replace the
     * config's items and the config is submitted; on success the confirmation is shown through
     * showAlertAndGoBack.
     */
    @Override
    public void run() {
        try {
            collectSubmissionData();
            SiteDataManager.getInstance().getConfig().items.clear();
            SiteDataManager.getInstance().getConfig().items.addAll(eventItems);
            SiteDataManager.getInstance().getConfig().submit();
            progressDialog.dismiss();
            AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(this, "Confirm_Title"),
                    LocalizationUtils.getOthersString(this, "vmife_conf_site_event"), LocalizationUtils.getOthersString(
                    this, "Ok"));

        } catch (SocketTimeoutException e) {
            // A timeout and an unverified SSL peer both give the same communication-error alert.
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException ce) {
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (ServiceException se) {
            // The error code becomes the alert title, except that a negative code gives an empty
            // title: code 500 shows "500", while -1 shows nothing.
            String errorCode = se.getErrorCode() + "";
            if (se.getErrorCode() < 0) {
                errorCode = "";
            }
            progressDialog.dismiss();
            AppUtils.showAlert(this, errorCode, se.getErrorMessage());
        } catch (final Exception eniSE) {
            // Any other failure goes to the generic error display. Every branch dismisses the
            // dialog before alerting.
            progressDialog.dismiss();
            AppUtils.showError(eniSE, this, true);
        }

    }
}
