/*
 * Lets a user edit the unit price and volume of each stock item at the current site and submit
 * them with a chosen date and time. populateRows builds one table row per item that is a product
 * of the site. Each row gets plus and minus buttons for single steps and for accelerating long
 * presses through the listener classes that share the tick fields below. It also gets validation
 * on focus loss and disabling based on permissions. Submitting shows a progress dialog and runs
 * run() on a new thread. run() checks the date window, validates the rows, writes the values into
 * DataManager's pending entry, persists it and reloads the site data.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.cache.PageCacheManager;

import app.data.DataManager;

import app.permissions.PermissionManager;

import app.model.ValueEntry;

import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.DateTimePickerLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.SSLPeerUnverifiedException;

@SuppressLint("InflateParams")
public class PumpPriceVolumeActivity extends BaseActivity implements Runnable {
    private DateTimePickerLayout datePicker;
    private DateTimePickerLayout timePicker;
    /**
     * Taken from DataManager's stock entries; only the first element is read, as a StockEntry.
     */
    private ArrayList siteList;
    private Button cancelButton;
    private Button submitButton;
    private TextView siteTitleView;
    private TextView updatedAtView;
    private TableLayout priceTable;
    /**
     * Both arrays are indexed by item index, the price field's tag, and sized to the first entry's
     * item count. lowerBounds comes from each product's maxLevel and upperBounds from its
     * minLevel, both rounded to the site's price decimals; slots of skipped items stay 0.0.
     */
    private double[] upperBounds;
    private double[] lowerBounds;
    private PermissionsConflictLayout permissionsConflictLayout;
    /**
     * Result codes of computeStatus. run() branches on them: futureStatus shows the date-in-future
     * alert, expiredStatus shows the date-too-old alert, and acceptedStatus continues with the
     * submission.
     */
    private int futureStatus = 1;
    private int expiredStatus = -1;
    private int acceptedStatus = 0;
    private boolean volumeEditable;
    private boolean priceEditable;
    /**
     * Both references are set to this in initViews, which must happen before populateRows reads
     * them.
     */
    private PumpPriceVolumeActivity activityRef;
    private PumpPriceVolumeActivity activityAlias;
    /**
     * Set in initViews so the first onResume after creation skips the cursor moves, then cleared
     * there.
     */
    private boolean skipResume;

    /**
     * When true, applyValue neither alerts nor returns 0. Each click and long press clears it, and
     * a repeat step sets it after a rejected value.
     */
    boolean errorAlerted;

    /**
     * State shared with the long-press listener, task and step classes. The listeners reset it to
     * 0, 1 and 8, each step advances it, and each task restores it when its repeat stops.
     */
    int tickCount = 0;
    int stepMultiplier = 1;
    int ticksPerStep = 8;
    /**
     * Cleared by a repeat step after a rejected value, which stops further steps.
     */
    boolean longPressActive;

    /**
     * Flags are only ever set to true here. This runs in onCreate before initViews so that
     * populateRows sees them.
     */
    private void loadPermissions() {
        // 1024 = price, 512 = volume
        ValueEntry entry = PermissionManager.getInstance(this).getSiteRights(AppState.currentSite.getTitle());
        if (PermissionManager.getInstance(this).isAllowedFor(1024, entry))
            priceEditable = true;
        if (PermissionManager.getInstance(this).isAllowedFor(512, entry))
            volumeEditable = true;
    }

    /**
     * Shown by submitData and dismissed at the end of run().
     */
    private ProgressDialog progressDialog = null;

    /**
     * The dialog is shown before the worker thread starts, and run() dismisses it on each of its
     * three status branches.
     */
    private void submitData() {
        progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Static accessors used by the long-press classes and the anonymous listeners below.
     */
    static PumpPriceVolumeActivity getActivityRef(PumpPriceVolumeActivity pumpPriceVolumeActivity) {
        return pumpPriceVolumeActivity.activityRef;
    }

    static double[] getLowerBounds(PumpPriceVolumeActivity pumpPriceVolumeActivity) {
        return pumpPriceVolumeActivity.lowerBounds;
    }

    static double[] getUpperBounds(PumpPriceVolumeActivity pumpPriceVolumeActivity) {
        return pumpPriceVolumeActivity.upperBounds;
    }

    /**
     * Rebuilds the editing table from the first stock entry. When there is no entry, it instead
     * hides the date, time and title views, unhooks submit and shows the permission-conflict panel
     * with prefilled email text.
     */
    private void populateRows() {
        clearRows(priceTable);
        ViewFinder2 vf = new ViewFinder2(this);
        if (this.siteList != null && this.siteList.size() > 0) {
            StockEntry stock = (StockEntry) this.siteList.get(0);
            this.siteTitleView.setText(AppState.currentSite.getCategory());
            // The template comes from the tag saved in initViews, so its {date} and {time}
            // placeholders survive after this text replaces them.
            this.updatedAtView.setText(fillDateTemplate("{date}", "{time}", "{name}", stock.timestamp, "Northwind", (String) this.updatedAtView.getTag()));
            this.upperBounds = new double[stock.items.size()];
            this.lowerBounds = new double[stock.items.size()];
            for (int i = 0; i < stock.items.size(); i++) {
                ItemSnapshot item = stock.items.get(i);
                // Items that are not products of the current site get no row, and their bound
                // slots stay 0.0.
                if (!DataManager.getInstance(this.activityAlias).containsProduct(DataManager.getInstance(this.activityAlias).siteId, item.description)) {
                    continue;
                }
                this.lowerBounds[i] = StringUtils.roundToDecimals(DataManager.getInstance(this.activityAlias).findProduct(DataManager.getInstance(this.activityAlias).siteId, item.description).maxLevel, AppState.loadSiteDetails(this.activityRef).cultureSettings.priceFormat);
                this.upperBounds[i] = StringUtils.roundToDecimals(DataManager.getInstance(this.activityAlias).findProduct(DataManager.getInstance(this.activityAlias).siteId, item.description).minLevel, AppState.loadSiteDetails(this.activityRef).cultureSettings.priceFormat);
                TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.edit_current_pump_price_and_volume_row, null);
                vf.setRoot(row);
                TextView fuelTypeView = vf.findTextView(R.id.edit_fuelTypeID);
                if (AppState.getSiteDetails().cultureSettings.showProductNames) {
                    fuelTypeView.setText(DataManager.getInstance(this.activityAlias).findProduct(DataManager.getInstance(this.activityAlias).siteId, item.description).siteName);
                } else {
                    fuelTypeView.setText(item.currency);
                }
                TextView fuelPriceView = vf.findTextView(R.id.edit_FuelPriceId);
                TextView volumesView = vf.findLabel(R.id.edit_VolumeID);

                try {
                    fuelPriceView.setText((LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEditPumpPricesFuelPrice) + " (" + AppState.currentSite.getExtra()) + ")");
                    String sourceName = "";
                    if (!StringUtils.isNullOrEmpty(stock.source)) {
                        sourceName = " (" + stock.source + ")";
                    }
                    volumesView.setText((LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEditPumpPricesVolume) + sourceName));
                } catch (Exception e) {
                }
                // The smallest price unit for the site's decimals; for example, a priceFormat of 3
                // gives 1/10^3 = 0.001. It is the single-click step and the long-press base step.
                final double lastDigits = 1.0d / Math.pow(10.0d, (double) AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                final EditText priceView = vf.findEditText(R.id.edit_PriceView);
                priceView.setLongClickable(false);
                priceView.setText(StringUtils.formatPrice("" + item.unitPrice, AppState.loadSiteDetails(this).cultureSettings.priceFormat, true));
                // The tag is the item index, not the table row position, so the bounds lookups and
                // run()'s writes into pendingEntry stay correct when items are skipped.
                priceView.setTag(i);
                InputFilter[] filters = new InputFilter[]{StringUtils.priceFilter};
                priceView.setFilters(filters);
                final EditText volumeView = vf.findEditText(R.id.edit_VolumesView);
                volumeView.setLongClickable(false);
                // A volume is shown only when volume editing is allowed and the quantity is
                // non-negative; otherwise it shows zero in the volume format.
                if (this.volumeEditable && item.quantity >= 0.0) {
                    volumeView.setText(StringUtils.formatPrice("" + item.quantity, AppState.loadSiteDetails(this).cultureSettings.volumeFormat, true));
                } else {
                    volumeView.setText(StringUtils.formatPrice("0", AppState.loadSiteDetails(this).cultureSettings.volumeFormat, true));
                }
                InputFilter[] volumeFilters = new InputFilter[]{StringUtils.priceFilter};
                volumeView.setFilters(volumeFilters);
                Button plusButton = (Button) row.findViewById(R.id.edit_PlusButton);
                Button minusButton = (Button) row.findViewById(R.id.edit_MinusButton);
                final ViewGroup pumpPriceLayout = (RelativeLayout) row.findViewById(R.id.pumpPriceLayout);
                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PumpPriceVolumeActivity.this.errorAlerted = false;
                        // A disabled button, such as one in a price layout disabled for lack of
                        // permission, applies no step. Disabling it during applyValue keeps a
                        // second click out until the step and any alert are done.
                        if (v.isEnabled()) {
                            v.setEnabled(false);
                            double min = getLowerBounds(PumpPriceVolumeActivity.this)[((Integer) priceView.getTag()).intValue()];
                            double max = getUpperBounds(PumpPriceVolumeActivity.this)[((Integer) priceView.getTag()).intValue()];
                            PumpPriceVolumeActivity.this.applyValue(priceView, max, min, StringUtils.InputMode.BTN_PLUS, lastDigits);
                            v.setEnabled(true);
                        }
                        try {
                            priceView.setEnabled(true);
                        } catch (Exception e) {
                        }
                    }
                });
                // The long press uses the same base step and grows it tenfold as the press goes
                // on.
                plusButton.setOnLongClickListener(new PlusLongPressListener(this, lastDigits, priceView));
                // Stores this item's upper bound as text on the minus button.
                minusButton.setTag("" + this.upperBounds[i]);
                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PumpPriceVolumeActivity.this.errorAlerted = false;
                        if (v.isEnabled()) {
                            v.setEnabled(false);
                            double min = getLowerBounds(PumpPriceVolumeActivity.this)[((Integer) priceView.getTag()).intValue()];
                            double max = getUpperBounds(PumpPriceVolumeActivity.this)[((Integer) priceView.getTag()).intValue()];
                            PumpPriceVolumeActivity.this.applyValue(priceView, max, min, StringUtils.InputMode.BTN_MINUS, lastDigits);
                            v.setEnabled(true);
                        }
                        try {
                            priceView.setEnabled(true);
                        } catch (Exception e) {
                        }
                    }
                });
                minusButton.setOnLongClickListener(new MinusLongPressListener(this, lastDigits, priceView));

                // Field is re-enabled on each focus change because applyValue and the buttons
                // toggle it. On losing focus, the typed text is checked in TEXTBOX mode against
                // the item's bounds and any message is shown as an alert.
                priceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        try {
                            v.setEnabled(true);
                            // Show the locale's decimal separator when it is a comma
                            if (String.format("%.3f", Double.valueOf(1.1)).contains(",")) {
                                ((TextView) v).setText(((TextView) v).getText().toString().replace(".", ","));
                            }
                        } catch (Exception e) {
                        }
                        if (!hasFocus) {
                            try {
                                PumpPriceVolumeActivity ref = getActivityRef(PumpPriceVolumeActivity.this);
                                double step = 1.0d / Math.pow(10.0d, AppState.loadSiteDetails(ref).cultureSettings.priceFormat);
                                double min = getLowerBounds(PumpPriceVolumeActivity.this)[((Integer) priceView.getTag()).intValue()];
                                double max = getUpperBounds(PumpPriceVolumeActivity.this)[((Integer) priceView.getTag()).intValue()];
                                String errorMsg = StringUtils.validatePriceInput(ref, (EditText) v, min, max, StringUtils.InputMode.TEXTBOX, step, AppState.loadSiteDetails(ref).cultureSettings.priceFormat);
                                if (!StringUtils.isNullOrEmpty(errorMsg)) {
                                    AppUtils.showAlert(ref, LocalizationUtils.getOthersString(ref, "WrongEntry_Title"), errorMsg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // On both gaining and losing focus, the volume is reformatted to the site's volume
                // decimals. The cursor is moved to the end before and after setText because
                // setText moves it.
                volumeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        try {
                            StringUtils.moveCursorToEnd((EditText) v);
                            String formatted = StringUtils.formatPrice("" + ((EditText) v).getText(), AppState.loadSiteDetails(getActivityRef(PumpPriceVolumeActivity.this)).cultureSettings.volumeFormat, false);
                            ((EditText) v).setText(formatted);
                            StringUtils.moveCursorToEnd((EditText) v);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Initial check of the loaded price. The returned message is discarded and any
                // exception is only printed.
                try {
                    StringUtils.validatePriceInput(this.activityRef, priceView, this.lowerBounds[i], this.upperBounds[i], StringUtils.InputMode.TEXTBOX, lastDigits, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Without price rights, every child of the price layout is disabled.
                if (!this.priceEditable && pumpPriceLayout != null) {
                    for (int k = 0; k < pumpPriceLayout.getChildCount(); k++) {
                        pumpPriceLayout.getChildAt(k).setEnabled(false);
                    }
                }
                // Without volume rights, the label and field are disabled and greyed. run() then
                // skips volumes, so quantities keep their loaded values.
                if (!this.volumeEditable) {
                    volumesView.setEnabled(false);
                    volumeView.setEnabled(false);
                    volumeView.setTextColor(getResources().getColor(R.color.semiGrey));
                }
                if (DataManager.getInstance(this.activityRef).containsProduct(DataManager.getInstance(this).siteId, item.description)) {
                    this.priceTable.addView(row);
                    row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            return;
        }
        // There is no stock entry to edit, so submitting is cut off by removing the submit
        // button's listener.
        this.datePicker.setVisibility(View.GONE);
        this.timePicker.setVisibility(View.GONE);
        this.updatedAtView.setVisibility(View.GONE);
        this.siteTitleView.setVisibility(View.GONE);
        this.submitButton.setOnClickListener(null);
        findViewById(R.id.submissionTextView).setVisibility(View.GONE);
        this.permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
        String body = ((LocalizationUtils.getOthersString(this, "permission_error") + " ") + LocalizationUtils.getOthersString(this, "reporting")) + " " + LocalizationUtils.getOthersString(this, "pump_permission") + " " + LocalizationUtils.getOthersString(this, "comprice_focal");
        this.permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), body);
        this.permissionsConflictLayout.setVisibility(View.VISIBLE);
    }

    // Rejects a submission time in the future or more than 30 days in the past
    private int computeStatus() {
        int validationStatus = this.acceptedStatus;
        long datetime = computeCombinedTime();
        long nowTime = System.currentTimeMillis();
        if (nowTime < datetime) {
            return this.futureStatus;
        }
        // 30 days × 86,400,000 ms = 2,592,000,000 ms. A time exactly 30 days old is still
        // accepted, and a time equal to now is not treated as future.
        if (nowTime - datetime > 2592000000L) {
            validationStatus = this.expiredStatus;
        }
        return validationStatus;
    }

    /**
     * Builds the submission time from the date picker's day and the time picker's hour and minute.
     * Seconds and milliseconds come from the date picker's value.
     */
    private long computeCombinedTime() {
        Calendar calTime = Calendar.getInstance();
        calTime.setTimeInMillis(this.timePicker.getChangedTime());
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(this.datePicker.getChangedTime());
        // HOUR_OF_DAY, so the picked time keeps its AM/PM.
        calDate.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        calDate.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        return calDate.getTimeInMillis();
    }

    /**
     * Wires the views and fills the date and time pickers with the current time. It sets the self
     * references and siteList before populateRows, because populateRows reads them.
     */
    private void initViews() {
        this.skipResume = true;
        AppState.dataSubmitted = false;
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        this.permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        this.permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));
        ViewFinder vf = new ViewFinder(this, this);
        this.siteTitleView = vf.findTextView(R.id.edit_siteTitleId);
        this.updatedAtView = vf.findTextView(R.id.edit_UpdatedAt);
        this.priceTable = (TableLayout) findViewById(R.id.edit_CurrentPriceAndVolumeTable);
        ViewFinder2 vf2 = new ViewFinder2(this, this);
        this.cancelButton = vf2.findButton(R.id.edit_PumpVolumeCancelButton);
        this.submitButton = vf2.findButton(R.id.edit_PumpVolumeSubmitButton);
        // The activity is the submit button's listener, so presses reach onClick below.
        this.submitButton.setOnClickListener(this);
        try {
            this.updatedAtView.setText(((LocalizationUtils.getTranslatedString(this, "Others", "last_edited") + ": {date} ") + LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt)) + " {time}");
            this.cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
            this.submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
        } catch (Exception ignored) {
        }
        // Keeps the raw template with its placeholders so populateRows can fill it in.
        this.updatedAtView.setTag(this.updatedAtView.getText());
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PumpPriceVolumeActivity.this.onBackPressed();
            }
        });
        this.activityRef = this;
        this.activityAlias = this;
        this.siteList = DataManager.getInstance(this).stockEntries;
        this.datePicker = (DateTimePickerLayout) findViewById(R.id.datePickerLayout);
        this.datePicker.setDateTime(System.currentTimeMillis(), true);
        this.timePicker = (DateTimePickerLayout) findViewById(R.id.timePickerLayout);
        this.timePicker.setDateTime(System.currentTimeMillis(), false);
        vf.findTextView(R.id.submissionTextView).setText(LocalizationUtils.getOthersString(this, "submit_time"));
        populateRows();
    }

    /**
     * Reloads the current site's data. Any exception is printed and swallowed here, so run()
     * always reports success after this call.
     */
    private void saveChanges() {
        try {
            DataManager.getOrCreateSiteData(this, DataManager.getInstance(this).siteId).loadSite();
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Only the date and time placeholders are replaced, with the two parts split from the
     * timestamp.
     */
    public String fillDateTemplate(String dateReplacementPharse, String timeReplacementPharse, String nameReplacementPharse, long timestamp, String selectedSource, String formatWithReplacementPhrases) {
        String[] dateTime = StringUtils.splitDateTime(this, timestamp);
        return formatWithReplacementPhrases.replace(dateReplacementPharse, dateTime[0]).replace(timeReplacementPharse, dateTime[1]);
    }

    @Override
    public void onSessionStateChanged(boolean isSessionValid) {
        super.onSessionStateChanged(isSessionValid);
        // The activity closes when the session ends logged out.
        if (!AppState.isLoggedIn) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the submit button starts a submission; other clicks get only the base handling.
        if (v.getId() == R.id.edit_PumpVolumeSubmitButton) {
            submitData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_current_pump_price_and_volume_table_layout);
        // Permissions load first because populateRows, called from initViews, reads the edit
        // flags. Any failure in initViews is swallowed and leaves the screen partly built.
        loadPermissions();
        try {
            initViews();
        } catch (Exception e) {
        }
    }

    /**
     * Any view other than the date picker is routed to the time picker.
     */
    public void onPickerClick(View view) {
        if (view.getId() == this.datePicker.getId()) {
            this.datePicker.onPickerClick(view);
        } else {
            this.timePicker.onPickerClick(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return, so the rest of this method still runs.
        if (!AppState.isLoggedIn) {
            finish();
        }
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
        // On resumes after the first, the cursor goes to the end of both fields in every table
        // child. This expects each child to contain both fields.
        if (!this.skipResume) {
            int tableSize = this.priceTable.getChildCount();
            for (int i = 0; i < tableSize; i++) {
                View row = this.priceTable.getChildAt(i);
                StringUtils.moveCursorToEnd((EditText) row.findViewById(R.id.edit_PriceView));
                StringUtils.moveCursorToEnd((EditText) row.findViewById(R.id.edit_VolumesView));
            }
            return;
        }
        this.skipResume = false;
    }

    /**
     * Runs on the worker thread started by submitData. Date-window errors and the first invalid
     * row stop the submission with an alert; otherwise the edited values are persisted.
     */
    @Override
    public void run() {
        int status = computeStatus();
        if (status == this.expiredStatus) {
            AppUtils.showAlert(this.activityRef, "", LocalizationUtils.getOthersString(this.activityRef, ConfigKeys.invalidMinDateTime));
        } else if (status != this.futureStatus) {
            String errorMsg = null;
            int tableSize = this.priceTable.getChildCount();
            // The pending entry is the same object as the first stock entry, so the writes below
            // change it directly.
            DataManager.getInstance(this.activityRef).pendingEntry = (StockEntry) this.siteList.get(0);
            for (int i = 0; i < tableSize; i++) {
                View row = this.priceTable.getChildAt(i);
                EditText price = (EditText) row.findViewById(R.id.edit_PriceView);
                String priceValue = price.getText().toString();
                // Commas from comma-decimal locales become dots so Double.valueOf can parse the
                // text.
                if (priceValue.contains(",")) {
                    priceValue = priceValue.replace(",", ".");
                }
                int filter = 0;
                if (!StringUtils.isNullOrEmpty(priceValue)) {
                    // Counts the dots; for example, "1.2.3" has length 5 and 3 without dots,
                    // giving 2, which marks the price as invalid.
                    filter = priceValue.length() - priceValue.replace(".", "").length();
                }
                if (StringUtils.isNullOrEmpty(priceValue) || filter > 1) {
                    errorMsg = LocalizationUtils.getOthersString(this, "Invalid_price_Alert_title");
                    break;
                }
                double lastDigits = 1.0d / Math.pow(10.0d, (double) AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                // Row i here is the table child index; its price field's tag is the item index
                // into the bounds and pending items. The first failing row stops the loop, and
                // its message is shown.
                int index = ((Integer) price.getTag()).intValue();
                errorMsg = StringUtils.validatePriceInput(this.activityRef, price, this.lowerBounds[index], this.upperBounds[index], StringUtils.InputMode.TEXTBOX, lastDigits, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                if (!StringUtils.isNullOrEmpty(errorMsg)) {
                    break;
                }
                errorMsg = null;
                // Prices are written row by row, so rows before a failing row keep their new
                // prices in the pending entry even though nothing is persisted.
                DataManager.getInstance(this.activityRef).pendingEntry.items.get(index).unitPrice = Double.valueOf(priceValue);
                if (!this.volumeEditable) {
                    continue;
                }
                EditText volumeView = (EditText) row.findViewById(R.id.edit_VolumesView);
                String volumeValue = volumeView.getText().toString();
                if (volumeValue.contains(",")) {
                    volumeValue = volumeValue.replace(",", ".");
                }
                // An empty volume is taken as zero.
                if (StringUtils.isNullOrEmpty(volumeValue)) {
                    volumeValue = "0.0";
                }
                try {
                    // Text that is not a number stops the loop with the invalid-price message.
                    DataManager.getInstance(this.activityRef).pendingEntry.items.get(index).quantity = Double.valueOf(volumeValue);
                } catch (NumberFormatException nfe) {
                    errorMsg = LocalizationUtils.getOthersString(this, "Invalid_price_Alert_title");
                    break;
                }
            }
            if (errorMsg != null) {
                AppUtils.showAlert(this.activityRef, LocalizationUtils.getOthersString(this.activityRef, "WrongEntry_Title"), errorMsg);
            } else {
                try {
                    // Combines the date and time the same way as computeCombinedTime, giving the
                    // timestamp that was just checked.
                    Calendar cTime2 = Calendar.getInstance();
                    cTime2.setTimeInMillis(this.timePicker.getChangedTime());
                    Calendar cDate2 = Calendar.getInstance();
                    cDate2.setTimeInMillis(this.datePicker.getChangedTime());
                    cDate2.set(Calendar.HOUR_OF_DAY, cTime2.get(Calendar.HOUR_OF_DAY));
                    cDate2.set(Calendar.MINUTE, cTime2.get(Calendar.MINUTE));
                    long finalTimestamp = cDate2.getTimeInMillis();
                    DataManager.getInstance(this.activityRef).pendingEntry.timestamp = finalTimestamp;
                    // The timestamp and the editInProgress flag are set before persist, so the
                    // saved entry carries them. The site data is reloaded only after saving.
                    DataManager.getInstance(this.activityRef).editInProgress = false;
                    DataManager.getInstance(this.activityAlias).persist();
                    saveChanges();
                    AppState.dataSubmitted = true;
                    AppUtils.showAlertAndGoBack(this.activityRef, LocalizationUtils.getOthersString(this.activityRef, "Confirm_Title"), LocalizationUtils.getOthersString(this.activityRef, "Confirm_Msg"), LocalizationUtils.getOthersString(this.activityRef, "Ok"));
                } catch (ServiceException e) {
                    String errorCode = "" + e.getCode();
                    // Negative error codes are shown with an empty title.
                    if (e.getCode() < 0) {
                        errorCode = "";
                    }
                    AppUtils.showAlert(this, errorCode, e.getErrorMessage());
                } catch (SocketTimeoutException e2) {
                    AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                } catch (SSLPeerUnverifiedException e3) {
                    AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
                } catch (Exception ex) {
                    AppUtils.showError(ex, this, true);
                }
            }
        } else {
            AppUtils.showAlert(this.activityRef, "", LocalizationUtils.getOthersString(this.activityRef, ConfigKeys.invalidMaxDateTime));
        }
        this.progressDialog.dismiss();
    }

    /**
     * Starts at index 1, so the first child is left alone. Rows are emptied of their views but
     * stay in the table.
     */
    public void clearRows(TableLayout tableLayout) {
        int rowCount = tableLayout.getChildCount();
        for (int i = 1; i < rowCount; i++) {
            View child = tableLayout.getChildAt(i);
            if (child instanceof TableRow) {
                ((ViewGroup) child).removeAllViews();
            }
        }
    }

    /**
     * Checks the field in the given mode with the item's bounds, passing them on as min then max.
     * It returns 1 when the value is valid, or when errorAlerted suppresses alerts, and 0 after
     * showing the error alert. The field is disabled while the alert is raised and re-enabled
     * afterwards, and the field is focused on either outcome.
     */
    public int applyValue(TextView textBox, double max, double min, StringUtils.InputMode mode, double unit) {
        String errorMsg = StringUtils.validatePriceInput(this, textBox, min, max, mode, unit, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
        if (StringUtils.isNullOrEmpty(errorMsg) || this.errorAlerted) {
            textBox.setFocusable(true);
            textBox.setFocusableInTouchMode(true);
            textBox.requestFocus();
            return 1;
        }
        textBox.setEnabled(false);
        AppUtils.showAlert(this.activityRef, LocalizationUtils.getOthersString(this.activityRef, "WrongEntry_Title"), errorMsg);
        textBox.setEnabled(true);
        textBox.setFocusable(true);
        textBox.setFocusableInTouchMode(true);
        textBox.requestFocus();
        return 0;
    }
}
