/*
 * Edits the exceptional-sales event entries of a site group as one main entry plus one row for
 * each further entry. loadContent builds entries from the config metadata and sorts them by sort
 * order. Entry 0 is bound to mainLayout and each later entry becomes a row in eventsTable. While
 * applyToAll is on, edits to the main layout are copied into every row, and an edit in a row that
 * differs from the main layout switches applyToAll off. On submit, validateInputs checks the dates
 * and amounts, and then run, on a new thread, copies the layout values back into entries, replaces
 * the config items and submits them. It shows a confirmation or an error alert.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config2.LocalizationUtils;

import app.event.EventEntry;

import app.cache.PageCacheManager;

import session.SiteDataManager;

import errors.ServiceException;

import app.site.manager.SiteRepository;

import app.listeners.SiteEventListener;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.vmife.WelleRelEditLayout;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.changerequest.ChangeRequestGroup;

import app.views.ViewFinder;

import app.views.ViewFinder2;

public class ExceptionalSalesActivity extends BaseActivity implements Runnable, SiteEventListener {

    private String siteKey;
    /**
     * Holds EventEntry objects. Index 0 belongs to mainLayout, and index i from 1 upward belongs
     * to eventsTable child i-1.
     */
    private ArrayList entries;
    private WelleRelEditLayout mainLayout;
    private TableLayout eventsTable;
    /**
     * Fetched with the user name and siteKey, and used here only to show the site name as the
     * screen title.
     */
    private ChangeRequestGroup site;
    /**
     * Starts true in onCreate. The main-layout change handlers read it to decide whether to copy
     * their value into the rows.
     */
    private boolean applyToAll;
    private Button cancelButton;
    private Button submitButton;
    /**
     * Shown when submit starts and dismissed on every path through run.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call the parent Method.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vmife_site_events_edit_activity);

        // Must be set before loadContent, because attachMainLayout uses it to set the initial
        // check state.
        applyToAll = true;

        // initViews must run before loadContent, which relies on the mainLayout and eventsTable
        // references set there.
        initViews();

        loadSite();

        loadContent();
    }

    /**
     * Returns an empty string when all inputs are valid. A from date on or after the to date
     * returns the invalid-data message at once. An empty daily-sales field only records the empty
     * message and the scan continues. For example, if row 1 has empty sales and row 2 has from
     * equal to to, the invalid-data message is returned.
     */
    private String validateInputs() {
        String message = "";

        if (mainLayout != null) {
            if (StringUtils.isEmpty(mainLayout.getDailySalesEditText().getText().toString())) {
                message = LocalizationUtils.getOthersString(this, "vmife_empty");
            }
            // Equal dates are rejected too, so from 1000 and to 1000 counts as invalid.
            if (mainLayout.getFromDate() >= mainLayout.getToDate()) {
                message = LocalizationUtils.getOthersString(this, "vmife_invalid_data");
                return message;
            }
        }

        for (int i = 0; i < eventsTable.getChildCount(); i++) {
            WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);
            if (StringUtils.isEmpty(row.getDailySalesEditText().getText().toString())) {
                message = LocalizationUtils.getOthersString(this, "vmife_empty");
            }
            if (row.getFromDate() >= row.getToDate()) {
                message = LocalizationUtils.getOthersString(this, "vmife_invalid_data");
                return message;
            }
        }
        return message;
    }

    private void applyMainEntryToRows() {
        // Builds one entry from the main layout's data and writes it, with the main reason
        // position, into every row. This happens only when apply-to-all is switched back on.
        EventEntry eventEntry = new EventEntry(mainLayout.getData());

        for (int i = 0; i < eventsTable.getChildCount(); i++) {
            WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);
            row.populate(eventEntry, mainLayout.getReasonsListSpinner().getSelectedItemPosition());
        }
    }

    private void addRowLayouts() {
        // Starts at 1 because entry 0 belongs to mainLayout. With 3 entries, the table gets 2
        // rows, for entries 1 and 2.
        for (int i = 1; i < entries.size(); i++) {
            EventEntry entry = (EventEntry) entries.get(i);
            WelleRelEditLayout row = new WelleRelEditLayout(this);
            row.setEventListeners(this);
            row.bindEntry(entry, 3);

            eventsTable.addView(row);
        }
    }

    private void loadSite() {

        // The same siteKey is written onto every entry in collectEntries before submission.
        siteKey = getIntent().getStringExtra("selectedSiteKey");
        site = SiteRepository.getInstance().getSite(ExceptionalSalesActivity.this, AppState.loadSiteDetails(this).getUserName(), siteKey);


        // Doing code view finder
        ViewFinder finder = new ViewFinder(this, this);

        // Initialize Current site key.
        TextView screenTitle = finder.findPrimaryTextView(R.id.screenTitle);
        screenTitle.setText(site.getSiteName());
    }

    private void initViews() {

        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        // Doing code view finder
        ViewFinder finder = new ViewFinder(this, this);

        String screenTitleStr = LocalizationUtils.getOthersString(this, "vmife_exc_report");
        TextView screenSubTitle = finder.findSecondaryTextView(R.id.screenSubTitle);
        screenSubTitle.setText(screenTitleStr);

        ViewFinder2 finders = new ViewFinder2(this, this);
        cancelButton = finders.findButton(R.id.cancelButtonId);
        cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
        cancelButton.setOnClickListener(this);

        submitButton = finders.findButton(R.id.submitButtonId);
        submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
        submitButton.setOnClickListener(this);

        mainLayout = (WelleRelEditLayout) findViewById(R.id.mainEntryLayout);
        eventsTable = (TableLayout) findViewById(R.id.welleRelTable);

    }

    private void collectEntries() {
        // Copies the main layout's values into entry 0, and then copies each row's values into the
        // entry at the next index. Every entry gets this siteKey and the fixed event type
        // "EXCEPTIONAL SALES".
        EventEntry mainEntry = mainLayout.getData();

        ((EventEntry) entries.get(0)).setFromDate(mainEntry.getFromDate());
        ((EventEntry) entries.get(0)).setToDate(mainEntry.getToDate());
        ((EventEntry) entries.get(0)).setDailySales(mainEntry.getDailySales());
        ((EventEntry) entries.get(0)).setSiteKey(siteKey);
        ((EventEntry) entries.get(0)).setRemarks(mainEntry.getRemarks());
        ((EventEntry) entries.get(0)).setEventType("EXCEPTIONAL SALES");

        for (int i = 1; i < entries.size(); i++) {
            EventEntry rowEntry = new EventEntry();
            // If no row exists at i-1, the values come from a freshly constructed EventEntry
            // instead.
            if (eventsTable.getChildAt(i - 1) != null) {
                rowEntry = ((WelleRelEditLayout) eventsTable.getChildAt(i - 1)).getData();
            }
            ((EventEntry) entries.get(i)).setFromDate(rowEntry.getFromDate());
            ((EventEntry) entries.get(i)).setToDate(rowEntry.getToDate());
            ((EventEntry) entries.get(i)).setDailySales(rowEntry.getDailySales());
            ((EventEntry) entries.get(i)).setSiteKey(siteKey);
            ((EventEntry) entries.get(i)).setRemarks(rowEntry.getRemarks());
            ((EventEntry) entries.get(i)).setEventType("EXCEPTIONAL SALES");
        }
    }

    private void attachMainLayout() {

        // init main entry info
        mainLayout.bindEntry((EventEntry) entries.get(0), 3);
        // The apply-to-all check mark starts out matching the applyToAll flag.
        mainLayout.setApplyToAllChecked(applyToAll);

        mainLayout.setEventListeners(this);

        // init main layout
        mainLayout.showApplyToAll(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are overwritten with the main values only when apply-to-all is being
                // switched on. Switching it off leaves the rows as they are.
                if (!applyToAll) {
                    applyMainEntryToRows();
                }

                applyToAll = !applyToAll;
                mainLayout.setApplyToAllChecked(applyToAll);
            }
        });

    }

    @Override
    public void onSessionStateChanged(boolean isSessionDestroyed) {
        super.onSessionStateChanged(isSessionDestroyed);

        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onToDateChanged(boolean isMainLayout, String toDate, long toDateInMillis) {
        // A main-layout change with applyToAll on sets both the displayed text and the millis of
        // every row. A row change whose text differs from the main layout's text, ignoring case,
        // turns applyToAll off and shows the unticked drawable.
        if (isMainLayout) {
            if (applyToAll) {
                for (int i = 0; i < eventsTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);
                    row.getToDateTextView().setText(toDate);
                    row.setToDate(toDateInMillis);
                }
            }
        } else {
            if (!mainLayout.getToDateTextView().getText().toString().equalsIgnoreCase(toDate)) {
                applyToAll = false;
                mainLayout.getApplyToAllButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    @Override
    public void onFromDateChanged(boolean isMainLayout, String fromDate, long fromDateInMillis) {
        // Works the same way as onToDateChanged, but for the from date.
        if (isMainLayout) {
            if (applyToAll) {
                for (int i = 0; i < eventsTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);
                    row.getFromDateTextView().setText(fromDate);
                    row.setFromDate(fromDateInMillis);
                }
            }
        } else {
            if (!mainLayout.getFromDateTextView().getText().toString().equalsIgnoreCase(fromDate)) {
                applyToAll = false;
                mainLayout.getApplyToAllButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    @Override
    public void onReasonChanged(boolean isMainLayout, int reasonIndex) {
        // Rows are matched by spinner position. A row whose selected reason index differs from the
        // main one turns applyToAll off.
        if (isMainLayout) {
            if (applyToAll) {
                for (int i = 0; i < eventsTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);

                    row.getReasonsListSpinner().setSelection(reasonIndex);
                    row.getReasonsListSpinner().invalidate();
                }
            }
        } else {
            if (mainLayout.getReasonsListSpinner().getSelectedItemPosition() != reasonIndex) {
                applyToAll = false;
                mainLayout.getApplyToAllButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    @Override
    public void onDailySalesChanged(boolean isMainLayout, String dailySales) {
        // Only the text of each row's daily-sales field is changed. A row value that differs from
        // the main value, ignoring case, turns applyToAll off.
        if (isMainLayout) {
            if (applyToAll) {
                for (int i = 0; i < eventsTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);
                    row.getDailySalesEditText().setText(dailySales);
                }
            }
        } else {
            if (!mainLayout.getDailySalesEditText().getText().toString().equalsIgnoreCase(dailySales)) {
                applyToAll = false;
                mainLayout.getApplyToAllButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }

    @Override
    public void onOtherInfoChanged(boolean isMainLayout, String otherInfo) {
        // Works the same way as onDailySalesChanged, but for the other-info field.
        if (isMainLayout) {
            if (applyToAll) {
                for (int i = 0; i < eventsTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) eventsTable.getChildAt(i);
                    row.getOtherInfoEditText().setText(otherInfo);
                }
            }
        } else {
            if (!mainLayout.getOtherInfoEditText().getText().toString().equalsIgnoreCase(otherInfo)) {
                applyToAll = false;
                mainLayout.getApplyToAllButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selection_untick));
            }
        }
    }



    @Override
    protected void loadContent() {

        super.loadContent();

        // The metadata map's values are each wrapped in a new EventEntry built from them, so
        // entries is kept separate from the map.
        LinkedHashMap welleRel = SiteDataManager.getInstance().getConfig().metadata;

        if (welleRel != null) {

            entries = new ArrayList();
            Set s = welleRel.entrySet();

            for (Object aS : s) {
                Map.Entry entry = (Map.Entry) aS;
                EventEntry eventEntry = (EventEntry) entry.getValue();

                EventEntry newEntry = new EventEntry(eventEntry);
                entries.add(newEntry);
            }

            // Sorts ascending by getSortOrder, so the entry with the lowest sort order becomes the
            // main entry.
            Collections.sort(entries, new Comparator<EventEntry>() {
                @Override
                public int compare(EventEntry entry1, EventEntry entry2) {
                    return entry1.getSortOrder().compareTo(entry2.getSortOrder());
                }
            });
        }
        if (entries.size() > 0) {
            attachMainLayout();
            addRowLayouts();
        }

        // With at most one entry there are no rows to copy into, so the apply-to-all control is
        // hidden.
        if (entries.size() <= 1) {
            //This means there is only one entry in the group
            //hide the apply to all button
            mainLayout.getApplyToAllLayout().setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Call the super.
        super.onClick(v);

        if (v.getId() == cancelButton.getId()) {
            onBackPressed();

        } else if (v.getId() == submitButton.getId()) {
            // The progress dialog and the submit thread start only when validation returns an
            // empty message.
            String message = validateInputs();
            if (StringUtils.isEmpty(message)) {
                String title = LocalizationUtils.getOthersString(this, "Submit_Data") + "...";

                progressDialog = ProgressDialog.show(this, "", title, false);
                // start the submission
                new Thread(this).start();
            } else {
                String errorTitle = LocalizationUtils.getOthersString(this, "WrongEntry_Title");
                AppUtils.showAlert(this, errorTitle, message);
            }
        }
    }

    @Override
    protected void onResume() {
        // Call the parent method.
        super.onResume();

        if (AppState.isLoggedIn == false) {
            finish();
        }


        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
    }
    @Override
    public void run() {
        try {
            collectEntries();

            // The config's items list is cleared and refilled with the collected entries before
            // submit sends them.
            SiteDataManager.getInstance().getConfig().items.clear();
            SiteDataManager.getInstance().getConfig().items.addAll(entries);
            SiteDataManager.getInstance().getConfig().submit();
            progressDialog.dismiss();
            AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(this, "Confirm_Title"), LocalizationUtils.getOthersString(this, "vmife_conf_site_event"), LocalizationUtils.getOthersString(this, "Ok"));
        } catch (SocketTimeoutException | SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            String errorMsg = LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112");
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), errorMsg);
        } catch (ServiceException e) {
            // A negative error code gives the alert an empty title, and otherwise the code itself
            // is used as the title.
            String errcd = "" + e.getErrorCode();

            if (e.getErrorCode() < 0) {
                errcd = "";
            }

            progressDialog.dismiss();
            AppUtils.showAlert(this, errcd, e.getErrorMessage());

        } catch (Exception e) {
            progressDialog.dismiss();
            AppUtils.showError(e, this, true);
        }
    }

}
