/*
 * Lets the user enter a new stock reading in liters and a reading time for each tank in
 * StockSubmitManager's reading data, then submits them. onCreate loads the tank list, initViews
 * wires the header and buttons, and fillTable inflates one table row per tank in list order.
 * validateReadings later walks the rows by index and pairs each with the tank at the same index,
 * so the table and the list must stay aligned. The submit call runs in run() on a worker thread
 * with a progress dialog, and a tip panel shown on some visits is hidden by the first tap or edit.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.navigation.BaseActivity;

import app.cache.PageCacheManager;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TipLayout;

import app.event.EventEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.config2.LocalizationUtils;

import app.config.PreferenceStore;

import errors.ServiceException;

import session.StockSubmitManager;

import app.views.ViewFinder;
import app.views.ViewFinder2;

/**
 * The activity implements Runnable so that startSubmitThread can hand itself to a new Thread and
 * the submit work lands in run().
 */
@SuppressLint("InflateParams")
public class EditStockReadingsActivity extends BaseActivity implements
        Runnable {
    private Dialog progressDialog;
    private EditText readingEdit;
    /**
     * Holds EventEntry objects as a raw list; index i here matches row i of readingsTable.
     */
    private ArrayList tanks;
    private TableLayout readingsTable;
    private TextView titleView;
    private TextView updateAtView;
    /**
     * True while the tip panel is visible; each touch listener checks it so hideTipLayout is
     * called only once.
     */
    private boolean tipShowing;
    private RelativeLayout detailsLayout;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TipLayout tipLayout;
    /**
     * Set to this in onCreate so the anonymous listeners can pass the activity as a context.
     */
    private EditStockReadingsActivity activity;
    /**
     * Rebuilt on every validation and handed to the reading data in run(), so it always reflects
     * the last Submit tap.
     */
    private ArrayList updatedTanks;
    private Button submitButton;
    private Button cancelButton;

    /**
     * Returns an empty string when every row is valid, otherwise the localized message of the last
     * problem found. An empty reading stops the loop at once and wins over an earlier capacity
     * message. A reading above capacity still adds its entry and the loop goes on, so updatedTanks
     * is complete when capacity is the only problem.
     */
    private String validateReadings() {
        int rows = readingsTable.getChildCount();
        String validationError = "";
        updatedTanks = new ArrayList();
        for (int e = 0; e < rows; e++) {
            // Row e is paired with tanks.get(e); this depends on fillTable having added exactly
            // one row per tank in the same order.
            View row = readingsTable.getChildAt(e);
            TextView timeTextView = (TextView) row
                    .findViewById(R.id.stockEditDetailsRow1_Date);
            EditText reading = (EditText) row
                    .findViewById(R.id.stockEditDetailsRowReading);
            // The tag holds epoch milliseconds as a Long: the current time set in fillTable, or
            // the time chosen in showDateTimePicker.
            long time = (Long) timeTextView.getTag();
            if (reading.getText().toString().equals("")) {
                validationError = LocalizationUtils.getSectionText(this,
                        "Others", "vmife_empty");
                break;
            }
            // The reading is parsed as a whole number of liters.
            long rad = Long.parseLong("" + reading.getText());
            // Only a value strictly above capacity is flagged. For example, with capacity 10000,
            // an entry of 10000 passes and 10001 sets the capacity message.
            if ((rad > ((EventEntry) tanks.get(e)).getCapacity())) {
                validationError = LocalizationUtils.getSectionText(this,
                        "Others", "vmife_volume_max");
                // Both branches build the same entry from the entered reading and time; only the
                // returned message differs.
                EventEntry tank = ((EventEntry) tanks.get(e)).copy();
                tank.setReading(rad);
                tank.setReadingTime(time);
                updatedTanks.add(tank);
            } else {
                EventEntry tank = ((EventEntry) tanks.get(e)).copy();
                tank.setReading((rad));
                tank.setReadingTime(time);
                updatedTanks.add(tank);
            }
        }
        return validationError;
    }

    /**
     * When the argument is false, the title is set to the current site's name. Each tank then gets
     * an inflated stock_edit_row with localized labels, tank header, capacity, an editable
     * reading, a tappable reading time, and the last reading.
     */
    private void fillTable(boolean e) {
        TextView timetextView;
        TextView loginTextView;
        try {
            if (!e) {
                titleView.setText(AppState.currentSite.getName());
            }
            // Rows are added in list order, which validateReadings relies on.
            int count = tanks.size();
            for (int dt = 0; dt < count; dt++) {
                LayoutInflater inflater = LayoutInflater.from(this);
                TableRow tableRow = (TableRow) inflater.inflate(
                        R.layout.stock_edit_row, null);
                ViewFinder2 vf = new ViewFinder2(this);
                vf.setRootView(tableRow);

                String rowTitle = LocalizationUtils.getText(activity,
                        "vmife_dip_read") + " (" +
                        LocalizationUtils
                                .getText(activity, "vmife_liter") + ") :";

                vf.findTextView(R.id.stockEditDetailsRowReading_title).setText(
                        rowTitle);
                vf.findTextView(R.id.stockEditDetailsRow1_Date_Title).setText(
                        LocalizationUtils
                                .getText(activity, "vmife_date_time")
                                + ":");
                vf.findTextView(R.id.stockEditDetailsRow2Reading_Title).setText(
                        LocalizationUtils
                                .getText(activity, "vmife_stock_read")
                                + ":");

                vf.findTextView(R.id.stockEditDetailsRow2Cacpicity_Title).setText(
                        LocalizationUtils
                                .getText(activity, "vmife_capcaity")
                                + ":");
                // A failure while filling the tank header is only printed, so the rest of the row
                // is still built.
                try {
                    TextView tankNo, tankName, tankId;
                    tankNo = vf
                            .findHeaderView(R.id.stockEditDetailsTankNumber);
                    tankName = vf.findTextView(R.id.stockEditDetailsTankName);
                    tankId = vf.findTextView(R.id.stockEditDetailsTankId);
                    tankNo.setText(LocalizationUtils
                            .getText(this, "vmife_tank")
                            + " "
                            + ((EventEntry) tanks.get(dt)).getTankNumber());
                    tankName.setText(((EventEntry) tanks.get(dt)).getTankName());
                    tankId.setText(((EventEntry) tanks.get(dt)).getTankId() + "");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                timetextView = vf
                        .findTextView(R.id.stockEditDetailsRow1_Date);
                loginTextView = vf
                        .findTextView(R.id.stockEditDetailsRow2LastReading);

                readingEdit = vf
                        .findEditText(R.id.stockEditDetailsRowReading);

                // The field starts at the tank's last reading, so a row left untouched submits
                // that same value.
                readingEdit.setText("" + ((EventEntry) tanks
                        .get(dt)).getLastReading());

                // The row index is kept as the field's tag.
                readingEdit.setTag(dt);

                TextWatcher textWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                        // The first keystroke in any reading hides the tip panel.
                        if (tipShowing) {
                            tipShowing = false;
                            hideTipLayout();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };

                readingEdit.addTextChangedListener(textWatcher);
                readingEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tipShowing) {
                            tipShowing = false;
                            hideTipLayout();
                        }
                    }
                });
                // An emptied field is reset to "0" when it loses focus, but while it still has
                // focus it can stay empty and fail validation.
                readingEdit
                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean e) {
                                // An emptied reading falls back to zero when focus leaves it
                                if (!e) {
                                    EditText rad = (EditText) view;
                                    if (rad.getText().toString().equals("")) {
                                        rad.setText("0");
                                    }
                                }
                            }
                        });

                vf.findTextView(R.id.stockEditDetailsCacpicity).setText(
                        ((EventEntry) tanks.get(dt)).getCapacity()
                                + "");

                // Each row's reading time starts as now; this value becomes the date cell's tag
                // below.
                long date = System.currentTimeMillis();
                String displayDate = StringUtils.formatDateTime(this, date,
                        TimeZone.getDefault().getID(), false);
                // The formatted text is split at spaces: the first token goes on its own line and
                // the next two follow it, and any further tokens are dropped. For example, "A B C
                // D" becomes "A\nB C ".
                String[] dt1 = displayDate.split(" ");
                String updatedStr = "";
                if (dt1 != null && dt1.length > 0) {
                    if (dt1[0] != null) {
                        updatedStr += dt1[0] + "\n";
                    }
                    if (dt1.length > 1 && dt1[1] != null) {
                        updatedStr += dt1[1] + " ";
                    }
                    if (dt1.length > 2 && dt1[2] != null) {
                        updatedStr += dt1[2] + " ";
                    }
                }

                // The last reading time is formatted with the "gmt" zone id and joined on one
                // line, unlike the editable time above.
                displayDate = StringUtils.formatDateTime(this, ((EventEntry) tanks
                        .get(dt)).getLastReadingTime(), "gmt", false);
                dt1 = displayDate.split(" ");
                String loginStr = "";
                if (dt1 != null && dt1.length > 0) {
                    if (dt1[0] != null) {
                        loginStr += dt1[0] + " ";
                    }
                    if (dt1.length > 1 && dt1[1] != null) {

                        loginStr += dt1[1] + " ";
                    }
                    if (dt1.length > 2 && dt1[2] != null) {
                        loginStr += dt1[2] + " ";
                    }
                }

                if (updatedStr == null || loginStr == null) {
                    return;
                }

                timetextView.setText(updatedStr);
                // The tag, not the text, is what validateReadings submits, so both must be updated
                // together.
                timetextView.setTag(date);

                // Tapping the time opens the picker seeded with the time currently held in the
                // tag.
                timetextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tipShowing) {
                            tipShowing = false;
                            hideTipLayout();
                        }
                        long dt = (Long) v.getTag();
                        showDateTimePicker((TextView) v, dt);
                    }
                });

                // Shows the last reading with its liter unit, and its time on the next line.
                loginTextView
                        .setText(((EventEntry) tanks
                                .get(dt)).getLastReading()
                                + " "
                                + LocalizationUtils
                                .getText(activity,
                                        "vmife_liter")
                                + "\n" + loginStr);

                // The row is appended only after it is fully filled.
                readingsTable.addView(tableRow);
            }

        } catch (Exception e2) {
            // Any failure stops the loop; rows already added stay in the table.
            e2.printStackTrace();
        }
    }

    private void startSubmitThread() {
        try {
            // Shown before the worker starts (runOnUiThread runs at once on the UI thread), so run()
            // always has the dialog to dismiss.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog
                            .show(activity,
                                    "",
                                    LocalizationUtils
                                            .getText(activity, "Submit_Data")
                                            + "...",
                                    false);
                }
            });
            // The thread runs this activity's run() method.
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            AppUtils.showError(e, this, true);
        }
    }

    private void initViews() {

        // permitAll lifts all StrictMode thread checks for the calling thread, so blocking work
        // started from it is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The status bar is stored in shared AppState; onResume stores it again so the shared
        // reference points at this screen when it returns.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

        // Registers this activity as the listener of the shared page cache; onResume repeats it.
        PageCacheManager mngr = PageCacheManager.getInstance(this);
        mngr.setListener(this);
        detailsLayout = (RelativeLayout) findViewById(R.id.stockReadingEditDetails);

        // A tap anywhere on the details area hides the tip panel.
        detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipShowing) {
                    tipShowing = false;
                    hideTipLayout();
                }
            }
        });
        ViewFinder finder = new ViewFinder(this, this);
        titleView = finder.findTitleView(R.id.stockReadingEditDetailsTitle1);
        updateAtView = finder.findTextView(R.id.stockReadingEditUpdateAt);
        updateAtView.setText(LocalizationUtils.getText(this,
                "vmife_dip_enter"));
        readingsTable = (TableLayout) findViewById(R.id.stockReadingEditDetailsTable);
        ViewFinder2 finder2 = new ViewFinder2(this, this);
        submitButton = finder2.findButton(R.id.stockReadingEditDetailsSubmit);
        submitButton
                .setText(LocalizationUtils.getText(this, "Submit_Button"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The case is chosen by comparing message text. Empty means valid and submits at
                // once. The capacity message asks for confirmation first. Anything else, which is
                // the empty-reading message, is only shown and nothing is submitted.
                String validationError = validateReadings();
                if (StringUtils.isEmpty(validationError)) {
                    startSubmitThread();
                } else if (validationError.equals(LocalizationUtils.getSectionText(
                        activity, "Others", "vmife_volume_max"))) {

                    // Readings above capacity may still be submitted after confirmation
                    AppUtils.showConfirmDialog(
                            activity,
                            LocalizationUtils
                                    .getText(activity, "WrongEntry_Title"),
                            validationError,
                            LocalizationUtils
                                    .getText(activity, "Cancel"),
                            LocalizationUtils
                                    .getText(activity, "Ok"), null,
                            new DialogInterface.OnClickListener() {
                                // Only the Ok button starts the submit; Cancel has no listener and
                                // just closes the dialog.
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startSubmitThread();
                                }
                            });

                } else {
                    AppUtils.showAlert(
                            activity,
                            LocalizationUtils
                                    .getText(activity, "WrongEntry_Title"),
                            validationError);
                }
            }
        });
        // Cancel goes through onBackPressed so it uses the same slide-out animation and finish.
        cancelButton = finder2.findButton(R.id.stockReadingEditDetailsCancel);
        cancelButton.setText(LocalizationUtils
                .getText(this, "Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Opens a dialog seeded with the given epoch time in the device's default zone. Done writes
     * the chosen date and time back into the TextView's text and tag.
     */
    public void showDateTimePicker(final TextView v, final long time) {
        final Dialog d = new Dialog(this);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        d.setContentView(R.layout.date_time_layout);

        // The pickers are kept in fields because the Done listener reads them after the dialog is
        // built.
        datePicker = (DatePicker) d
                .findViewById(R.id.exceptionalDatePicker);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based like DatePicker's, so the value is passed on unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        datePicker.updateDate(year, month, day);

        timePicker = (TimePicker) d
                .findViewById(R.id.exceptionaltimePicker);
        // The time picker follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        Button timePickerOKButton = (Button) d
                .findViewById(R.id.exceptionaltimePickerOK);
        timePickerOKButton.setText(LocalizationUtils.getSectionText(this, "language",
                "button_done"));
        timePickerOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is cleared first so that a value still being typed into a picker is
                // committed before it is read.
                timePicker.clearFocus();
                datePicker.clearFocus();
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                // set() changes only year through minute, so seconds and milliseconds keep those
                // of the moment Done was tapped.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day, hour, minute);
                String displayDate = StringUtils.formatDateTime(activity, cal
                        .getTime().getTime(), "", false);
                // The same space-split layout as the rows' time cells: the first token, a line
                // break, then up to two more tokens.
                String[] dt = displayDate.split(" ");
                String str = "";
                if (dt != null && dt.length > 0) {
                    if (dt[0] != null) {
                        str += dt[0] + "\n";
                    }
                    if (dt.length > 1 && dt[1] != null) {
                        str += dt[1] + " ";
                    }
                    if (dt.length > 2 && dt[2] != null) {
                        str += dt[2] + " ";
                    }
                }
                v.setText(str);
                // The tag gets the new epoch milliseconds; validateReadings reads this value, not
                // the text.
                v.setTag(cal.getTime().getTime());

                d.dismiss();
            }
        });
        d.show();
    }

    @Override
    public void onSessionStateChanged(boolean created) {
        super.onSessionStateChanged(created);
        if (!created) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
        this.finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.stock_reading_edit_activity);
            activity = this;
            // The tank list must be loaded before fillTable runs, since both the rows and
            // validation index into it.
            tanks = StockSubmitManager.getInstance().getReadingData().getTanks();
            initViews();
            fillTable(false);
            // tipLayout is looked up after the table is filled; the row listeners reach it only
            // through hideTipLayout on later taps.
            tipLayout = (TipLayout) findViewById(R.id.compitior_tipLayout);
            // The time the tip was last shown, in epoch milliseconds; zero is treated as never
            // shown.
            long lastTipShownTime = PreferenceStore.getInstance()
                    .getHsseStockDaysNow(this);

            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // On the first visit the current time is stored and the tip is shown, and tapping the
            // tip hides it.
            if (lastTipShownTime == 0) {
                PreferenceStore.getInstance().setHsseStockDaysNow(this,
                        AppState.getCurrentDate().getTime());

                tipLayout.setText(LocalizationUtils.getText(this,
                        "hsse_alert_title")
                        + "\n"
                        + LocalizationUtils.getText(this, "hsse_alert_text"));
                tipShowing = true;
                tipLayout.showTip();
                tipLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideTipLayout();
                    }
                });
            } else {
                // 8.64E07 is the number of milliseconds in a day. The double quotient is truncated
                // to an int, so 216,000,000 ms (2.5 days) counts as 2.
                int differenceInDays = (int) ((AppState.getCurrentDate()
                        .getTime() - lastTipShownTime) / 8.64E07);
                // The tip is shown again once at least the configured number of days has passed
                // and today is not Sunday. The configured value is stored as text and parsed here.
                if (differenceInDays >= Integer.parseInt(PreferenceStore
                        .getInstance().getHsseCompDays(this))
                        && dayOfWeek != Calendar.SUNDAY) {
                    tipLayout
                            .setText(LocalizationUtils.getText(this,
                                    "hsse_alert_title")
                                    + "\n"
                                    + LocalizationUtils.getText(this,
                                    "hsse_alert_text"));
                    // Storing now restarts the day count from this visit.
                    PreferenceStore.getInstance().setHsseStockDaysNow(this,
                            AppState.getCurrentDate().getTime());
                    tipShowing = true;
                    tipLayout.showTip();
                    tipLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                } else {
                    // Otherwise the panel is hidden and tipShowing is cleared.
                    hideTipLayout();
                }
            }

        } catch (Exception e) {
            // Any failure during setup is only printed; the activity stays open with whatever was
            // built.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // When the screen returns, it re-registers itself with the page cache and the shared
        // status bar. If the user is no longer logged in, it closes.
        super.onResume();
        PageCacheManager mngr = PageCacheManager.getInstance(this);
        mngr.setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (!AppState.isLoggedIn) {
            finish();
        }

        // The resend listener is attached only when a status bar was found.
        SubmissionStatusBar sb = AppState.submissionStatusBar;
        if (sb != null) {
            sb.attachResendListener(this);
        }
    }

    /**
     * Runs on the worker thread started by startSubmitThread, so the submit call does not block
     * the UI thread. startSubmitThread has shown the progress dialog.
     */
    @Override
    public void run() {
        try {
            // Hands over the entries built by the last validateReadings call; submission happens
            // only after a Submit tap has run it.
            StockSubmitManager.getInstance().getReadingData().setUpdatedTanks(updatedTanks);
            StockSubmitManager.getInstance().submit(activity, false);
            AppUtils.showAlertAndGoBack(this,
                    LocalizationUtils.getText(this, "Confirm_Title"),
                    LocalizationUtils.getText(this, "vmife_conf_stock"),
                    LocalizationUtils.getText(this, "Ok"));
            progressDialog.dismiss();
        } catch (ServiceException e) {
            // A negative error code is shown with an empty title. For example, -1 gives "" and 500
            // gives "500".
            String errorCode = "" + e.getErrorCode();
            if (e.getErrorCode() < 0) {
                errorCode = "";
            }
            AppUtils.showAlert(this, errorCode, e.getErrorMessage());
            progressDialog.dismiss();
        } catch (Exception e) {
            AppUtils.showError(e, this, true);
            progressDialog.dismiss();
        }
    }

    /**
     * Hides the tip panel, removes it from the layout with GONE, and clears the flag.
     */
    public void hideTipLayout() {
        tipLayout.hideTip();
        tipLayout.setVisibility(View.GONE);
        tipShowing = false;
    }
}
