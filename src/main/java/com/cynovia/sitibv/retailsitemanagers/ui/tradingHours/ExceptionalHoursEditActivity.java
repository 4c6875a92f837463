/*
 * Lets the user pick a listed exceptional period or a new one from a spinner, edit it in a form
 * and submit it on a worker thread. entries, editedEntry and requestType carry the choice from the
 * UI thread to run: showEntry sets editedEntry from the spinner, save replaces it with the
 * filled-in entry and picks the request type, and run sends it and reloads the site's periods
 * before finishing. formatPeriod and parsePeriod share PERIOD_FORMAT, so a listed period shown in
 * the form reads back to the same minute.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.tradingHours;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppState;
import app.core.AppUtils;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.model2.SyncState;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.stock.sync.StockManager;
import app.widgets.StockSpinnerAdapter;
import errors.ServiceException;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adds an exceptional opening or closing period to the current site, or edits one of its listed
 * periods, and sends it through TradingHoursRequest: a new period is posted, an edited one is
 * patched under its key. The site's periods are read again afterwards, so the trading hours
 * screen shows the stored list when it resumes.
 */
public class ExceptionalHoursEditActivity extends BaseActivity implements Runnable {

    /** The periods are typed as local date and time, e.g. "2024-12-24 14:00". */
    static final String PERIOD_FORMAT = "yyyy-MM-dd HH:mm";

    private Spinner entrySpinner;
    private RadioButton opensButton;
    private RadioButton closesButton;
    private EditText descriptionText;
    private EditText fromText;
    private EditText toText;
    private ProgressDialog progressDialog;

    // Position 0 of the spinner is a new period; position n edits the (n-1)th listed period.
    private List<SyncState> entries = new ArrayList<SyncState>();
    /**
     * The listed period the form shows, or null for a new one; after save it holds the entry being
     * sent.
     */
    private SyncState editedEntry;
    /**
     * Set by save just before the thread starts, and read by run.
     */
    private int requestType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exceptional_hours_edit);

        titleBar = (TitleBarLayout) findViewById(R.id.exceptionalHoursEditHeaderId);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "exceptional_trading").toUpperCase());
        titleBar.setTitleBarListener(this);

        entrySpinner = (Spinner) findViewById(R.id.exceptionalHoursEditEntries);
        opensButton = (RadioButton) findViewById(R.id.exceptionalHoursEditOpens);
        closesButton = (RadioButton) findViewById(R.id.exceptionalHoursEditCloses);
        descriptionText = (EditText) findViewById(R.id.exceptionalHoursEditDescription);
        fromText = (EditText) findViewById(R.id.exceptionalHoursEditFrom);
        toText = (EditText) findViewById(R.id.exceptionalHoursEditTo);
        Button saveButton = (Button) findViewById(R.id.exceptionalHoursEditSave);

        opensButton.setText(LocalizationUtils.getOthersString(this, "opens"));
        closesButton.setText(LocalizationUtils.getOthersString(this, "closes"));
        ((TextView) findViewById(R.id.exceptionalHoursEditFromTitle)).setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFrom));
        ((TextView) findViewById(R.id.exceptionalHoursEditToTitle)).setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdTo));
        fromText.setHint(PERIOD_FORMAT);
        toText.setHint(PERIOD_FORMAT);
        saveButton.setText(LocalizationUtils.getOthersString(this, "Submit"));
        saveButton.setOnClickListener(this);

        // The listed periods are copied from StockManager's search results; when there are none,
        // only the new-period row is offered.
        if (StockManager.getInstance().getSearchResults() != null) {
            entries.addAll(StockManager.getInstance().getSearchResults());
        }
        String[] names = new String[entries.size() + 1];
        names[0] = LocalizationUtils.getOthersString(this, "trh_new_exceptional");
        for (int i = 0; i < entries.size(); i++) {
            // Each row reads as the tag followed by its start in PERIOD_FORMAT within brackets.
            names[i + 1] = entries.get(i).getTag() + " (" + formatPeriod(entries.get(i).getStartTime()) + ")";
        }
        ArrayAdapter adapter = new StockSpinnerAdapter(this, R.layout.spinner_with_wrapping, names);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
        entrySpinner.setAdapter(adapter);
        entrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showEntry(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sets up the form and clears editedEntry at once, before the spinner reports its first
        // selection.
        showEntry(0);
    }

    /** Fills the form from the picked period, or empties it for a new one (an opening). */
    void showEntry(int position) {
        // A new period starts as an opening with empty fields.
        if (position == 0) {
            editedEntry = null;
            opensButton.setChecked(true);
            descriptionText.setText("");
            fromText.setText("");
            toText.setText("");
        } else {
            editedEntry = entries.get(position - 1);
            // isEnabled true shows as opens, false as closes.
            opensButton.setChecked(editedEntry.isEnabled());
            closesButton.setChecked(!editedEntry.isEnabled());
            descriptionText.setText(editedEntry.getTag());
            fromText.setText(formatPeriod(editedEntry.getStartTime()));
            toText.setText(formatPeriod(editedEntry.getEndTime()));
        }
    }

    static String formatPeriod(long millis) {
        // Uses the default time zone and Locale.US digits; seconds are dropped, so a start at
        // 14:00:30 shows, and saves back, as 14:00.
        return new SimpleDateFormat(PERIOD_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * The period as typed, or null when either end is not a date and time of PERIOD_FORMAT or the
     * period does not end after it starts.
     */
    static long[] parsePeriod(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat(PERIOD_FORMAT, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as hour 25 or month 13 instead of
        // rolling them into the next day or year.
        format.setLenient(false);
        try {
            long start = format.parse(from.trim()).getTime();
            long end = format.parse(to.trim()).getTime();
            // Equal ends are rejected too: from and to both at 14:00 on the same day give null.
            if (end <= start) {
                return null;
            }
            return new long[]{start, end};
        } catch (ParseException e) {
            return null;
        }
    }

    private void save() {
        long[] period = parsePeriod(fromText.getText().toString(), toText.getText().toString());
        if (period == null) {
            // An invalid period only alerts; nothing is changed or sent.
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "WrongEntry_Title"),
                    LocalizationUtils.getOthersString(this, "trh_exceptional_period_error"));
            return;
        }
        // Edits go into copy() of the listed period, not into the entry held in the list.
        SyncState entry = editedEntry == null ? new SyncState() : editedEntry.copy();
        entry.setTag(descriptionText.getText().toString());
        entry.setEnabled(opensButton.isChecked());
        entry.setStartTime(period[0]);
        entry.setEndTime(period[1]);
        // editedEntry now refers to the entry to send, so run picks it up, and a second Save after
        // a failure starts from these values.
        editedEntry = entry;
        // A new period is posted (2); a listed one is patched under its key (1).
        requestType = entry.getLabel().length() == 0 ? 2 : 1;

        progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data") + "...", true);
        new Thread(this).start();
    }

    /** Sends the period and reads the site's periods again; runs off the UI thread. */
    @Override
    public void run() {
        String siteId = AppState.currentSite.getSiteId();
        try {
            ArrayList batch = new ArrayList();
            batch.add(editedEntry);
            // The periods are read again only after the send succeeds; an exception from either
            // call skips submitSucceeded and finish, so the form stays open with its values.
            StockManager.getInstance().sendBatch(this, AppState.currentSite, siteId, batch, requestType);
            StockManager.getInstance().loadItems(this, AppState.currentSite, siteId);
            AppState.submitSucceeded = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    finish();
                }
            });
        } catch (ServiceException e) {
            dismissProgress();
            // The alert title is the error code when it is zero or more, and empty otherwise.
            AppUtils.showAlert(this, e.getCode() >= 0 ? "" + e.getCode() : "", e.getErrorMessage());
        } catch (Exception e) {
            dismissProgress();
            AppUtils.showError(e, this, false);
        }
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No null check is needed, as save always shows the dialog before it starts the
                // thread.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // BaseActivity's click handling runs first for every click.
        super.onClick(view);
        if (view.getId() == R.id.exceptionalHoursEditSave) {
            save();
        } else if (view.getId() == titleBar.backButton.getId()) {
            // Back and home are matched to the title bar buttons by their view ids.
            onBackPressed();
        } else if (view.getId() == titleBar.homeButton.getId()) {
            Navigator.getInstance().openHomeScreen(this);
            // Home opens with a zoom-out transition, while back uses a slide to the right.
            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        }
    }

    @Override
    public void onSessionStateChanged(boolean showSummaryAlert) {
        super.onSessionStateChanged(showSummaryAlert);
        // Closes the form when the session change leaves the user logged out.
        if (!AppState.isLoggedIn) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default transition with a slide to the right once the activity finishes.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
