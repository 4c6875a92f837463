/*
 * Lets the user file a tank-closure report for one site, with one editable row per entry of the
 * session config's metadata. The first entry by name sits in a fixed main layout and the rest sit
 * in a table. While the apply-to-all flag is on, main-row edits are copied to every row, and a row
 * that diverges clears the flag. Submit checks the date ranges on the UI thread. A worker thread
 * then writes the rows back into the entries with the site key, an empty quantity and "TANK
 * CLOSURE", swaps them into the config's items and submits.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.welleRel.activities;

import android.app.ProgressDialog;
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
 * run() is the submission body, started on a new Thread from onClick. The SiteEventListener
 * callbacks arrive from the main layout and from each row, marked by whether the main row sent
 * them.
 */
public class TankClosureActivity extends BaseActivity implements Runnable, SiteEventListener {
    /**
     * Holds eventItems index 0; it is the source for mirroring and is validated first.
     */
    private WelleRelEditLayout mainEntryLayout;
    /**
     * True from onCreate. A row that differs from the main row clears it, and the apply-to-all
     * control toggles it.
     */
    private boolean applyToAll;
    /**
     * Used only for the screen title.
     */
    private ChangeRequestGroup site;
    private String siteKey;
    /**
     * Child i of this table shows eventItems index i + 1.
     */
    private TableLayout welleRelTable;
    private Button cancelButton, submitButton;
    private ProgressDialog progressDialog;
    /**
     * Copies of the metadata entries sorted by name; they stay null until loadContent finds
     * metadata.
     */
    private ArrayList<EventEntry> eventItems;

    /**
     * Takes the site key from the intent extra "selectedSiteKey" and shows the site's name as the
     * title. The key is kept for stamping onto every submitted entry.
     */
    private void loadSite() {
        siteKey = getIntent().getStringExtra("selectedSiteKey");
        site = SiteRepository.getInstance().getSite(this, AppState.loadSiteDetails(this).getUserName(), siteKey);
        new ViewFinder(this, this).findTitleView(
                R.id.screenTitle).setText(site.getName());
    }

    /**
     * Sets the subtitle and the button texts, makes this activity the click handler and page-cache
     * listener, and stores the status bar in AppState. The two layout fields found here must exist
     * before loadContent uses them.
     */
    private void initViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        new ViewFinder(this, this).findTextView(R.id.screenSubTitle)
                .setText(LocalizationUtils.getOthersString(this, "vmife_closure_report"));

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
     * Adds a row for every entry after the first, keeping the sorted order. With 4 entries the
     * table gets 3 children for entries 1 to 3.
     */
    private void addRowLayouts() {
        for (int i = 1; i < eventItems.size(); i++) {
            WelleRelEditLayout row = new WelleRelEditLayout(this);
            row.setEventListeners(this);
            // Passes 2 here, where the stock-out screen passes 1, and setupMainLayout passes the
            // same value.
            row.bindEntry(eventItems.get(i), 2);
            welleRelTable.addView(row);
        }
    }

    /**
     * Binds entry 0 to the main layout and wires the apply-to-all control; loadContent calls it
     * only when there is at least one entry.
     */
    private void setupMainLayout() {
        mainEntryLayout.bindEntry(eventItems.get(0), 2);
        mainEntryLayout.setApplyToAllChecked(applyToAll);
        mainEntryLayout.setEventListeners(this);
        mainEntryLayout.showApplyToAll(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticking the control pushes the main row's values into every row before the flag
                // turns on. Unticking changes no row.
                if (!applyToAll)
                    propagateDataToRows();
                applyToAll = !applyToAll;
                mainEntryLayout.setApplyToAllChecked(applyToAll);

            }
        });
    }

    /**
     * Runs on the worker thread and copies the edited layout values into eventItems. Quantity is
     * always set to an empty string for this report, and the event type is "TANK CLOSURE".
     */
    private void collectSubmissionData() {

        EventEntry mainRowInfo = mainEntryLayout.getData();
        // main row
        eventItems.get(0).setQuantity("");
        eventItems.get(0).setFromDate(mainRowInfo.getFromDate());
        eventItems.get(0).setToDate(mainRowInfo.getToDate());
        eventItems.get(0).setSiteKey(siteKey);
        eventItems.get(0).setReason(mainRowInfo.getReason());
        eventItems.get(0).setEventType("TANK CLOSURE");

        // other rows
        for (int i = 1; i < eventItems.size(); i++) {
            EventEntry otherRowInfo = new EventEntry();
            if (welleRelTable.getChildAt(i - 1) != null) {
                otherRowInfo = ((WelleRelEditLayout) welleRelTable.getChildAt(i - 1)).getData();
            }
            eventItems.get(i).setQuantity("");
            eventItems.get(i).setFromDate(otherRowInfo.getFromDate());
            eventItems.get(i).setToDate(otherRowInfo.getToDate());
            eventItems.get(i).setSiteKey(siteKey);
            eventItems.get(i).setReason(otherRowInfo.getReason());
            eventItems.get(i).setEventType("TANK CLOSURE");
        }

    }

    /**
     * Pushes the main row's values and its reason spinner position into each table row. It is used
     * only when apply-to-all is being turned on.
     */
    private void propagateDataToRows() {
        EventEntry mainRowInfo = new EventEntry(mainEntryLayout.getData());
        for (int i = 0; i < welleRelTable.getChildCount(); i++) {
            WelleRelEditLayout childView = (WelleRelEditLayout) welleRelTable.getChildAt(i);
            childView.populate(mainRowInfo, mainEntryLayout.getReasonsListSpinner().getSelectedItemPosition());
        }

    }

    /**
     * Returns an empty string if every row, main first, has a from-date strictly before its
     * to-date, and "vmife_invalid_data" at the first row that does not. Unlike the stock-out
     * screen, a to-date of zero is not exempt and daily sales are not checked, so from 10, to 0
     * fails.
     */
    private String validateEntries() {
        String retValue = "";
        if (mainEntryLayout != null) {
            if (mainEntryLayout.getFromDate() >= mainEntryLayout.getToDate()) {
                retValue = LocalizationUtils.getOthersString(this, "vmife_invalid_data");
                return retValue;
            }
        }
        for (int i = 0; i < welleRelTable.getChildCount(); i++) {
            WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
            if (row.getFromDate() >= row.getToDate()) {
                retValue = LocalizationUtils.getOthersString(this, "vmife_invalid_data");
                break;
            }
        }
        return retValue;

    }

    /**
     * Cancel goes back. Submit runs validateEntries and either shows its message or shows the
     * progress dialog and starts run() on a new thread.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == cancelButton.getId()) {
            onBackPressed();
        } else if (v.getId() == submitButton.getId()) {
            String invalidInfo = validateEntries();
            if (StringUtils.isEmpty(invalidInfo)) {
                progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data")
                        + "...", false);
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
        // Uses the shared AppState flag rather than the parameter; when logged out it finishes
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
        // Set before loadContent so the main layout's checkbox starts ticked.
        applyToAll = true;
        initViews();
        loadSite();
        loadContent();
    }

    /**
     * Re-points the shared page-cache listener and AppState.submissionStatusBar at this screen on
     * each resume and attaches the resend listener. After finish() for a logged-out user, these
     * steps still execute.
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
     * While the flag is on, a main-row from-date is copied into every row as text and as its long
     * value. A row whose text differs from the main row's, ignoring case, clears the flag and
     * shows the unticked image directly on the button.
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
     * Mirrors the to-date the same way, without the styling the stock-out screen applies.
     */
    @Override
    public void onToDateChanged(boolean isMainChanged, String toDate, long dateAsLong) {
        if (isMainChanged) {
            if (applyToAll) {
                for (int i = 0; i < welleRelTable.getChildCount(); i++) {
                    WelleRelEditLayout row = (WelleRelEditLayout) welleRelTable.getChildAt(i);
                    row.getToDateTextView().setText(toDate);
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
     * Copies the main spinner's selected position to every row while the flag is on. A row whose
     * position differs from the main row's clears the flag.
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
     * Daily-sales text is still mirrored and compared here, even though collectSubmissionData
     * sends an empty quantity.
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
     * Builds eventItems by making a new EventEntry from each metadata value, then sorts them by
     * name with case-sensitive String.compareTo. The first entry after sorting becomes the main
     * row.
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
        // With at most one entry the apply-to-all control is hidden, since there are no rows to
        // mirror into.
        if(eventItems.size() <=1) {
            mainEntryLayout.getApplyToAllLayout().setVisibility(View.GONE);
        }
        
        
    }

    /**
     * Worker-thread body. Once collectSubmissionData has run, the config's items are replaced by
     * eventItems and submitted, and success shows the confirmation through showAlertAndGoBack.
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
                            LocalizationUtils
                                    .getOthersString(this, "vmife_conf_site_event"),
                    LocalizationUtils.getOthersString(this, "Ok"));

        } catch (SocketTimeoutException e) {
            // A socket timeout and an unverified SSL peer both produce the same
            // communication-error alert.
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException ce) {
            progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
                    LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (ServiceException se) {
            // A negative error code leaves the alert title empty; otherwise the code itself is the
            // title, so 42 shows "42".
            String errorCode = se.getErrorCode() + "";
            if (se.getErrorCode() < 0) {
                errorCode = "";
            }
            progressDialog.dismiss();
            AppUtils.showAlert(this, errorCode, se.getErrorMessage());
        } catch (final Exception eniSE) {
            // Every other exception goes to the generic error display after the dialog is
            // dismissed.
            progressDialog.dismiss();
            AppUtils.showError(eniSE, this, true);
        }

    }
}
