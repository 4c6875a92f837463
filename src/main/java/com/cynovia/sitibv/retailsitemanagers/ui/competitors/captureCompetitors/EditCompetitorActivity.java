/*
 * Screen for entering competitor fuel prices for one site. It builds one row per visible
 * competitor product, each with a price box and plus/minus step buttons held within per-product
 * lower and upper limits. initViews picks the repository, then populateRows makes sure entries[0]
 * holds an item for every competitor product and builds the rows, tagging each price box with its
 * item index so later methods can map rows back to items. On submit the rows are validated, and
 * run, on a worker thread, collects the prices and saves them through the repository, checking the
 * unsent count first when offline. The site setting preFillCompetitorPriceFields switches between
 * two modes: stored prices shown, validated and kept, or blank boxes where only typed prices are
 * sent and submit stays disabled until something is typed.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.data.DataManager;

import app.pricing.FuelPriceInfo;

import app.transitions.ActivityTransitions;

import app.cache.PageCacheManager;

import errors.ServiceException;

import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;
import app.stock.model.TankRecord;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Suppresses the lint warning for inflating rows with a null parent, which populateRows does
 * before adding each row to the table.
 */
@SuppressLint("InflateParams")
public class EditCompetitorActivity extends BaseActivity implements Runnable, DialogInterface.OnClickListener {
    /**
     * When true, validateStep and validateStepWithPrevious return errors without alerting or
     * disabling the box; repeat steps set it after their first error, and each click or long press
     * clears it.
     */
    boolean silent;

    /**
     * Entry being edited: entries[0] of the repository once populateRows has run; its items list
     * is indexed by the price boxes' tags.
     */
    StockEntry submission;

    /**
     * Chosen in initViews from the fromwhich extra; discard is called on it when the user goes
     * back.
     */
    ActivityTransitions repository;
    /**
     * Competitor products (TankRecord) from DataManager.getConflicts; null or empty switches the
     * screen to the conflict panel.
     */
    private List competitorFuels;
    private TextView addressView;
    private TextView titleView;
    private ProgressDialog progressDialog = null;
    /**
     * Both references point at this activity and are set in onCreate and initViews before any
     * listener reads them.
     */
    private EditCompetitorActivity dialogContext;
    private EditCompetitorActivity activityRef;
    /**
     * Built by run from the collected prices and handed to the repository as its pending entry.
     */
    private StockEntry pendingSubmission;
    /**
     * True until the first onResume after creation, so the normalization pass in onResume skips
     * freshly built rows.
     */
    private boolean justCreated;

    private TableLayout priceTable;
    private Button cancelButton;
    private Button submitButton;
    private LinearLayout separatorLayout;
    private PermissionsConflictLayout conflictLayout;
    private TextView updatedAtView;

    /**
     * Auto-repeat state shared by every plus and minus long press on this screen; each long press
     * resets it to 0, 1 and 8.
     */
    int repeatCount = 0;
    int repeatMultiplier = 1;
    int repeatThreshold = 8;

    /**
     * Per-item price bounds indexed like submission.items, rounded to the site's price decimals.
     */
    private double[] lowerLimits, upperLimits;
    /**
     * Count of non-empty price boxes, recomputed by checkPriceCount and read by the submit handler
     * only after that check returns no error.
     */
    private int filledCount = 0;
    /**
     * Price boxes touched by buttons or typing; in blank-box mode, submit is disabled once a
     * cleared box leaves this list empty.
     */
    private ArrayList changedViews;

    /**
     * Used by the submit handler to start the progress dialog and worker thread.
     */
    static void startSubmission(EditCompetitorActivity activity) {
        activity.startSubmitThread();
    }

    private boolean hasConflict = false;

    /**
     * Rebuilds the price table in two passes. The first makes sure entries holds one entry and
     * that its items include a placeholder for every competitor product not already present; the
     * second builds one row per item. It needs repository, competitorFuels and the updatedAtView
     * tag to be set first, as initViews does.
     */
    private void populateRows() {
        clearRows(this.priceTable);
        boolean found;
        for (int index = 0; index < this.competitorFuels.size(); ++index) {

            found = false;
            // Items match products by description equal to productName, so a product already
            // present keeps its stored price and no duplicate is added.
            if (this.repository != null && this.repository.entries != null && this.repository.entries.size() > 0) {
                this.submission = this.repository.entries.get(0);

                if (this.submission.items != null && this.submission.items.size() > 0) {
                    for (int i = 0; i < this.submission.items.size(); i++) {
                        if (this.submission.items.get(i).description.equals(((TankRecord) this.competitorFuels.get(index)).productName)) {
                            found = true;
                            break;
                        }
                    }

                } else {
                    this.submission.items = new ArrayList();
                }
            }

            if (this.repository.entries == null) {
                this.repository.entries = new ArrayList<>();
            }

            // An empty repository gets one fresh entry so submission is never null for the rest of
            // the method.
            if (this.repository.entries.size() == 0) {
                StockEntry s = new StockEntry();
                this.repository.entries.add(s);
                this.submission = this.repository.entries.get(0);
            }

            if (!found) {
                ItemSnapshot newItem = new ItemSnapshot();

                newItem.description = ((TankRecord) this.competitorFuels.get(index)).productName;
                newItem.currency = ((TankRecord) this.competitorFuels.get(index)).productCode;
                // -1 marks a price never entered: it is shown blank, left out when collecting, and
                // checked only once text is typed.
                newItem.unitPrice = -1.0;
                newItem.quantity = -1.0;

                if (this.submission.items == null) {
                    this.submission.items = new ArrayList<>();
                }

                // New placeholders stamp the entry with the default site code, which the title and
                // price lookups below use.
                this.submission.code = ActivityTransitions.defaultCode;
                this.submission.items.add(newItem);

            }

        }

        this.titleView.setText(DataManager.getInstance(this).getSiteName(this.submission.code));

        updateAddress();


        String timeStamp = AppUtils.formatDateTime(this, new Date(this.submission.timestamp));

        String[] datetime = null;

        // The formatted time is split on spaces: two parts are date and time; three parts, as with
        // a 12-hour clock giving date, 10:15 and PM, are joined so the time reads 10:15 PM. Any
        // other shape falls back to the bare last-edited label.
        if (timeStamp.contains(" ")) {
            datetime = timeStamp.split(" ");
        }

        if (datetime != null && (datetime.length == 2 || datetime.length == 3)) {
            if (datetime.length == 3)
                datetime[1] = datetime[1] + " " + datetime[2]; //AM/PM
            // The tag holds the template set in initViews, so the {date} and {time} tokens are
            // present even when the visible text was already filled in.
            this.updatedAtView.setText(replaceTokens("{date}", "{time}", "{name}",
                    datetime[0], datetime[1], "Acme",
                    (String) this.updatedAtView.getTag()));
        } else {
            this.updatedAtView.setText(LocalizationUtils.getTranslatedString(this, "Others", "last_edited") + ": ");
        }


        // Sized after the first pass, so the arrays also cover newly added placeholders.
        this.lowerLimits = new double[this.submission.items.size()];
        this.upperLimits = new double[this.submission.items.size()];

        ViewFinder2 rowFinder = new ViewFinder2(this);
        View row;

        for (int index = 0; index < this.submission.items.size(); index++) {
            final ItemSnapshot item = this.submission.items.get(index);


            // Both bounds come from the site's fuel price record for this product, rounded to
            // priceFormat decimals.
            this.upperLimits[index] = StringUtils.roundToDecimals(
                    DataManager.getInstance(this.activityRef).getFuelPrice(this.submission.code,
                            item.description).upperPrice, AppState.loadSiteDetails(this.dialogContext).cultureSettings.priceFormat);
            this.lowerLimits[index] = StringUtils.roundToDecimals(
                    DataManager.getInstance(this.activityRef).getFuelPrice(this.submission.code,
                            item.description).lowerPrice,
                    AppState.loadSiteDetails(this.dialogContext).cultureSettings.priceFormat);


            // Rows are inflated with no parent; layout params are set only after a row is added to
            // the table.
            row = LayoutInflater.from(this).inflate(R.layout.edit_competitor_row, null);
            rowFinder.setRoot(row);

            TextView fuelType = rowFinder.findTextView(R.id.edit_CompFuelTypeId);

            // Shows the fuel record's display name unless the site wants product names, in which
            // case the product code kept in currency is shown.
            if (!AppState.getSiteDetails().cultureSettings.showProductNames) {
                fuelType.setText(DataManager.getInstance(this).getFuelPrice(this.repository.getSiteCode(), item.description).displayName);
            } else {
                fuelType.setText(item.currency);
            }
            final EditText priceInput = rowFinder.findEditText(R.id.edit_CompPriceView);
            priceInput.setLongClickable(false);
            InputFilter[] f = {StringUtils.priceFilter};
            priceInput.setFilters(f);

            // Only prefill mode shows a stored price, formatted to priceFormat decimals; a -1
            // placeholder or blank-box mode starts empty.
            if (AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
                if (item.unitPrice != -1) {
                    // If the value is uncalculated (i.e. unitprice = -1) then default to blank in the view
                    priceInput.setText(StringUtils.formatPrice(item.unitPrice + "",
                            AppState.loadSiteDetails(this).cultureSettings.priceFormat, false));
                } else {
                    priceInput.setText("");
                }
            } else {
                priceInput.setText("");
            }
            // The tag is the item index; every listener and the collect and validate methods read
            // it back with (int) getTag().
            priceInput.setTag(index);

            Button plusButton = (Button) row.findViewById(R.id.edit_CompPlusButton);
            Button minusButton = (Button) row.findViewById(R.id.edit_CompMinusButton);

            // Smallest price increment: with priceFormat 3 the step is 1 / 10^3 = 0.001.
            final double step = 1.0 / Math.pow(10, AppState.loadSiteDetails(this).cultureSettings.priceFormat);

            plusButton.setTag(this.upperLimits[index] + "");
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    enableSubmitFor(EditCompetitorActivity.this);
                    silent = false;

                    // The button is disabled while the step is validated; an error may disable the
                    // price box, and both are re-enabled right after.
                    v.setEnabled(false);
                    // For a placeholder the previous value passed on is -1.
                    double previous = submission.items.get((int) priceInput.getTag()).unitPrice;
                    validateStepWithPrevious(priceInput, lowerLimits[(int) priceInput.getTag()], upperLimits[(int) priceInput.getTag()], StringUtils.InputMode.BTN_PLUS, step, previous);
                    try {
                        priceInput.setEnabled(true);
                    } catch (Exception ex) {

                    }
                    v.setEnabled(true);
                }
            });

            // Holding the button repeats the step with a growing increment; see
            // PlusLongClickListener.
            plusButton.setOnLongClickListener(new PlusLongClickListener(this, step, priceInput));

            minusButton.setTag(this.lowerLimits[(int) priceInput.getTag()] + "");
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditCompetitorActivity.this.silent = false;

                    enableSubmitFor(EditCompetitorActivity.this);
                    v.setEnabled(false);
                    double previous = submission.items.get((int) priceInput.getTag()).unitPrice;
                    validateStepWithPrevious(priceInput, lowerLimits[(int) priceInput.getTag()], upperLimits[(int) priceInput.getTag()], StringUtils.InputMode.BTN_MINUS, step, previous);

                    v.setEnabled(true);
                    try {
                        priceInput.setEnabled(true);
                    } catch (Exception ex) {

                    }

                }

            });

            minusButton.setOnLongClickListener(new MinusLongClickListener(this, step, priceInput));

            priceInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any text enables submit. Clearing a box disables submit only in blank-box
                    // mode and only when no other visible box has text.
                    if (!priceInput.getText().toString().equals("")) {
                        enableSubmitFor(EditCompetitorActivity.this);
                    } else {
                        // Text has been cleared!
                        // We need to disable the submit button if no other price has text!
                        if (!AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
                            if (!hasAnyPriceFor(EditCompetitorActivity.this))
                                disableSubmitFor(EditCompetitorActivity.this);
                        }
                    }

                }

            });

            priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    try {
                        v.setEnabled(true);

                        try {
                            // Formatting 1.1 in the default locale reveals its decimal separator;
                            // a comma locale yields 1,100, so dots in the box are turned into
                            // commas.
                            String decimalSeparator = String.format("%.3f", 1.1);
                            if (decimalSeparator.contains(",")) {   //Checking for decimal separator
                                ((TextView) v).setText(((TextView) v).getText().toString().replace(".", ","));
                            }
                        } catch (Exception ex) {
                        }

                        String text = ((TextView) v).getText().toString();


                        // The checks below run only when focus leaves the box.
                        if (!hasFocus) {
                            // In blank-box mode an emptied box is dropped from changedViews, and
                            // submit is disabled once no touched box remains.
                            if (!AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields && text.equals("")) {

                                if (changedViews.contains(v)) {
                                    changedViews.remove(v);
                                }
                                if (changedViews.size() == 0) {

                                    disableSubmitFor(EditCompetitorActivity.this);
                                }

                            } else {
                                // Otherwise the text is checked against the item's limits and
                                // previous price; the box counts as changed either way, and an
                                // error shows an alert with submit enabled.
                                double previous = submission.items.get((int) v.getTag()).unitPrice;
                                String result = StringUtils.validatePriceInputWithPrevious(getDialogContext(EditCompetitorActivity.this), (TextView) v, lowerLimits[(int) v.getTag()], upperLimits[(int) v.getTag()], StringUtils.InputMode.TEXTBOX, step, AppState.loadSiteDetails(getDialogContext(EditCompetitorActivity.this)).cultureSettings.priceFormat, previous);
                                if (!changedViews.contains(v)) {
                                    changedViews.add((TextView) v);
                                }

                                if (!StringUtils.isEmpty(result)) {
                                    AppUtils.showAlert(getDialogContext(EditCompetitorActivity.this), "", result);
                                    if (!changedViews.contains(v)) {
                                        changedViews.add((TextView) v);
                                    }
                                    enableSubmitFor(EditCompetitorActivity.this);
                                }

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Runs validatePriceInput once on each stored price while the row is built; its result
            // is not used here.
            try {
                if (AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
                    if (item.unitPrice != -1)
                        StringUtils.validatePriceInput(this.dialogContext, priceInput, lowerLimits[(int) priceInput.getTag()],
                                upperLimits[(int) priceInput.getTag()], StringUtils.InputMode.TEXTBOX, step, AppState.loadSiteDetails(this).cultureSettings.priceFormat);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Hidden fuels get no row. When any fuel is hidden, table child positions no longer
            // match item indices, so the collect and validate methods index items by the input's
            // tag.
            if (DataManager.getInstance(this).isFuelVisible(this.repository.getSiteCode(), item.description)) {
                this.priceTable.addView(row);
                row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }


        }
    }

    /**
     * Used in prefill mode. For each visible row, typed text, with commas read as dots so 1,259
     * becomes 1.259, gives a new item built from the stored one with that price; an empty box
     * whose item has a stored price adds a new item built from it unchanged; an empty box on a -1
     * placeholder is left out.
     */
    private ArrayList collectEntries() {
        ArrayList fuelPriceEntries = new ArrayList();
        for (int index = 0; index < this.priceTable.getChildCount(); index++) {
            View row = this.priceTable.getChildAt(index);
            EditText input = (EditText) row.findViewById(R.id.edit_CompPriceView);
            String price = input.getText().toString();

            if (!price.equals("")) {
                if (price.contains(",")) price = price.replace(",", "."); //Locale specific
                ItemSnapshot item = new ItemSnapshot(this.submission.items.get((int) input.getTag()));
                item.unitPrice = Double.valueOf(price);
                fuelPriceEntries.add(item);

            } else if (price.equals("") && this.submission.items.get((int) input.getTag()).unitPrice != -1) {
                fuelPriceEntries.add(new ItemSnapshot(this.submission.items.get((int) input.getTag())));
            }

        }
        return fuelPriceEntries;
    }

    /**
     * Used in blank-box mode. Writes each typed price straight into its submission item and
     * returns those same item objects; empty boxes are skipped, so only typed prices are sent.
     */
    private ArrayList collectFilledEntries() {
        ArrayList fuelPriceTemp = new ArrayList();
        for (int index = 0; index < this.priceTable.getChildCount(); index++) {
            View row = this.priceTable.getChildAt(index);
            EditText input = (EditText) row.findViewById(R.id.edit_CompPriceView);
            String price = input.getText().toString();
            if (price.contains(",")) price = price.replace(",", "."); //Locale specific

            if (!price.equals("")) {
                this.submission.items.get((int) input.getTag()).unitPrice = Double.valueOf(price);
                fuelPriceTemp.add(this.submission.items.get((int) input.getTag()));
            }
        }

        ArrayList fuelPriceTotal = new ArrayList();

        for (int i = 0; i < fuelPriceTemp.size(); i++) {
            fuelPriceTotal.add((ItemSnapshot) fuelPriceTemp.get(i));
        }

        return fuelPriceTotal;
    }


    /**
     * Prefill-mode check before submit; returns the first error message, or null when every row
     * passes. A row is checked if it has text or its item has a stored price, so clearing a box
     * that held a stored price fails as an invalid price.
     */
    private String validatePrices() {
        for (int index = 0; index < this.priceTable.getChildCount(); index++) {
            View row = this.priceTable.getChildAt(index);
            ViewFinder2 rowFinder = new ViewFinder2(this);
            rowFinder.setRoot(row);
            EditText input = rowFinder.findEditText(R.id.edit_CompPriceView);
            String price = input.getText().toString();

            if (!price.equals("") || this.submission.items.get((int) input.getTag()).unitPrice != -1) {
                if (price.contains(",")) price = price.replace(",", ".");  //Locale specific
                int count = 0;

                if (!StringUtils.isEmpty(price)) {
                    // Counts dots by length difference: 1.2.3 loses two characters, so count is 2
                    // and the price is rejected.
                    count = price.length() - price.replace(".", "").length();
                }
                if (StringUtils.isEmpty(price) || count > 1) {
                    return LocalizationUtils.getOthersString(this, "Invalid_price_Alert_title");
                }
                final double step = 1.0 / Math.pow(10, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                // A non-empty result from StringUtils is the error message for this row.
                String result = StringUtils.validatePriceInput(this.dialogContext, input, this.lowerLimits[(int) input.getTag()], this.upperLimits[(int) input.getTag()], StringUtils.InputMode.TEXTBOX, step, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                if (!StringUtils.isEmpty(result)) {
                    return result;
                }

            }
        }

        return null;
    }

    /**
     * Blank-box-mode check: counts filled boxes into filledCount and validates only those,
     * returning the first error or null. On an early error return filledCount is partial, but the
     * submit handler reads it only after a null result.
     */
    private String checkPriceCount() {
        this.filledCount = 0;
        for (int index = 0; index < this.priceTable.getChildCount(); index++) {
            View row = this.priceTable.getChildAt(index);
            ViewFinder2 rowFinder = new ViewFinder2(this);
            rowFinder.setRoot(row);
            EditText input = rowFinder.findEditText(R.id.edit_CompPriceView);
            String price = input.getText().toString();

            if (price != null && !price.equals("")) {
                this.filledCount++;
            }
            if (price.contains(",")) price = price.replace(",", ".");//Locale specific

            if (!StringUtils.isEmpty(price)) {

                final double step = 1.0 / Math.pow(10, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                String result = StringUtils.validatePriceInput(this.dialogContext, input, this.lowerLimits[(int) input.getTag()], this.upperLimits[(int) input.getTag()], StringUtils.InputMode.TEXTBOX, step, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
                if (!StringUtils.isEmpty(result)) {
                    return result;
                }

            }
        }

        return null;
    }

    private void disableSubmit() {
        submitButton.setBackgroundColor(getResources().getColor(R.color.disableGreyButton));
        submitButton.setTextColor(getResources().getColor(R.color.disableGreyText));
        submitButton.setEnabled(false);
    }

    /**
     * True as soon as one visible price box holds any text.
     */
    private boolean hasAnyPrice() {

        for (int index = 0; index < this.priceTable.getChildCount(); index++) {
            View row = this.priceTable.getChildAt(index);
            ViewFinder2 rowFinder = new ViewFinder2(this);
            rowFinder.setRoot(row);
            EditText input = rowFinder.findEditText(R.id.edit_CompPriceView);
            String price = input.getText().toString();

            if (!price.equals("")) {
                return true;
            }
        }
        return false;
    }

    private void enableSubmit() {
        submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_yelllow_small));
        submitButton.setTextColor(getResources().getColor(R.color.verydarkgrey));
        submitButton.setEnabled(true);
    }

    private void updateAddress() {
        FuelPriceInfo info = DataManager.getInstance(this).getFacilityInfo(this.repository.getSiteCode(), repository.getStoreCode());
        String address = "";

        if (!StringUtils.isEmpty(info.getAddressLine1())) {
            address = info.getAddressLine1() + ", ";
        }

        if (!StringUtils.isEmpty(info.getAddressLine2())) {
            address = address + info.getAddressLine2() + ", ";
        }

        if (!StringUtils.isEmpty(info.getAddressLine3())) {
            address = address + info.getAddressLine3() + ", ";
        }

        if (!StringUtils.isEmpty(info.getAddressLine4())) {
            address = address + info.getAddressLine4() + ", ";
        }

        if (!StringUtils.isEmpty(info.getAddressLine5())) {
            address = address + info.getAddressLine5();
        }

        if (this.addressView != null) {
            this.addressView.setText(address);
        }
    }

    /**
     * Called from run on the worker thread. Stamps the pending entry with the current time, saves
     * it through the repository and sets AppState.needsRefresh. Timeouts and SSL peer failures
     * both show the ERROR_112 communication message, a ServiceException shows its own code and
     * message, and anything else goes to AppUtils.showError; every path dismisses the progress
     * dialog.
     */
    private void saveSubmission() {
        try {
            this.repository.pendingEntry = new StockEntry();
            this.repository.pendingEntry = this.pendingSubmission;
            this.repository.pendingEntry.timestamp = new Date().getTime();
            this.repository.save();
            AppState.needsRefresh = true;
            AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(this, "Confirm_Title"), LocalizationUtils.getOthersString(this, "Confirm_Msg"), LocalizationUtils.getOthersString(this, "Ok"));
            this.progressDialog.dismiss();

        } catch (SocketTimeoutException ex) {
            this.progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (ServiceException ex) {
            this.progressDialog.dismiss();
            AppUtils.showAlert(this, "" + ex.getErrorCode(), ex.getErrorMessage());
        } catch (SSLPeerUnverifiedException ex) {
            this.progressDialog.dismiss();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
        } catch (Exception ex) {
            this.progressDialog.dismiss();
            AppUtils.showError(ex, this, true);
        }
    }

    /**
     * Called from onCreate after activityRef is set; the repository lookup below passes
     * activityRef, so that order matters.
     */
    private void initViews() {
        this.dialogContext = this;
        this.justCreated = true;
        AppState.needsRefresh = false;

        Bundle extras = this.getIntent().getExtras();
        int from = extras.getInt("fromwhich");

        AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);

        this.conflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
        this.conflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));

        ViewFinder finder = new ViewFinder(this, this);
        this.titleView = finder.findTitle(R.id.edit_CompTitleId);
        this.updatedAtView = finder.findTextView(R.id.edit_CompUpdatedAt);
        this.priceTable = (TableLayout) findViewById(R.id.edit_CompTable);

        ViewFinder2 factory = new ViewFinder2(this, this);
        this.cancelButton = factory.findButton(R.id.edit_CompCancelButton);
        this.submitButton = factory.findButton(R.id.edit_CompSubmitButton);

        this.submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));

        // In blank-box mode submit starts disabled until a price is typed.
        if (!AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields)
            disableSubmit();

        this.cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditCompetitorActivity.this.onBackPressed();
            }
        });

        // referenced inside the listener below
        final EditCompetitorActivity dialog = this;
        this.submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String error = "";


                // Prefill mode checks shown and stored prices; blank-box mode checks only typed
                // ones and also refuses a submission with none typed.
                if (AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
                    error = EditCompetitorActivity.getPriceError(EditCompetitorActivity.this);
                } else {
                    error = EditCompetitorActivity.getPriceCountError(EditCompetitorActivity.this);
                }
                if (error != null) {
                    AppUtils.showAlert(dialog, "", error);

                } else {

                    if (!AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
                        if (EditCompetitorActivity.getFilledCount(EditCompetitorActivity.this) == 0) {
                            // error is null at this point, so only the blank-prices text is given.
                            AppUtils.showAlert(dialog, LocalizationUtils.getOthersString(dialog, "comp_blank"), error);
                        } else {
                            EditCompetitorActivity.startSubmission(EditCompetitorActivity.this);
                        }
                    } else {
                        EditCompetitorActivity.startSubmission(EditCompetitorActivity.this);
                    }
                }
            }

        });


        // The last-edited template keeps {date} and {time} tokens and is saved as the view's tag;
        // populateRows fills in a copy from the tag each time it runs.
        this.updatedAtView.setText(LocalizationUtils.getTranslatedString(this, "Others", "last_edited") + ": "
                + "{date}" + " " + LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt)
                + " " + "{time}" + " ");

        this.updatedAtView.setTag(this.updatedAtView.getText());

        this.separatorLayout = (LinearLayout) this.findViewById(R.id.edit_CompSep);
        this.addressView = finder.findTextView(R.id.edit_comp_address);


        // fromwhich 2 edits the DataManager's active repository; any other value gets one from
        // ActivityTransitions for this activity.
        if (from == 2) {
            this.repository = DataManager.getInstance(this).activeRepository;
        } else {
            this.repository = ActivityTransitions.forActivity(this.activityRef);
        }

        // Get the fuel products
        this.competitorFuels = DataManager.getInstance(this).getConflicts(ActivityTransitions.defaultCode);


        // No competitor products: show the conflict panel with email details, detach the submit
        // handler, hide the timestamp and separator, and build no rows.
        if (this.competitorFuels == null || this.competitorFuels.size() == 0) {
            hasConflict = true;
            this.conflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
            this.conflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"),
                    LocalizationUtils.getOthersString(this, "permission_email_subject"),
                    LocalizationUtils.getOthersString(this, "competitor_report_data_conflict"));
            this.conflictLayout.setVisibility(View.VISIBLE);
            this.submitButton.setOnClickListener(null);
            this.updatedAtView.setVisibility(View.GONE);
            this.separatorLayout.setVisibility(View.GONE);
        }

        if (!hasConflict)
            populateRows();


    }

    /**
     * Shows a progress dialog worded for online or offline saving, then runs run() on a new
     * thread; the save paths in run dismiss the dialog.
     */
    private void startSubmitThread() {

        if (AppState.isOnline) {

            this.progressDialog = ProgressDialog.show(this, "",
                    LocalizationUtils.getOthersString(this, "Submit_Data") + "...", false);
            new Thread(this).start();
        } else {
            this.progressDialog = ProgressDialog.show(this, "",
                    LocalizationUtils.getOthersString(this, "Data_saving"), false);
            new Thread(this).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.setContentView(R.layout.edit_competitor_table_layout);

        // changedViews and activityRef must exist before initViews, because populateRows and its
        // listeners use them.
        this.changedViews = new ArrayList<>();
        this.activityRef = this;
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PageCacheManager.getInstance(this).setListener(this);

        // The status bar reference is refreshed on every resume; when unsent pages exist it shows
        // their count, e.g. the unsent message followed by (3).
        AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);


        if (AppState.submissionStatusBar != null) {
            if (PageCacheManager.getInstance(this.getApplicationContext()).getPageCount() > 0) {
                String message = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") +
                        " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                AppState.submissionStatusBar.setStatusTextView(message);
            }
            AppState.submissionStatusBar.attachResendListener(this);
        }

        // In prefill mode each resume after the first runs StringUtils.normalizeInput on non-empty
        // boxes; the first resume after onCreate only clears justCreated.
        if (AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
            if (!this.justCreated) {
                for (int index = 0; index < this.priceTable.getChildCount(); index++) {
                    View row = this.priceTable.getChildAt(index);
                    ViewFinder2 rowFinder = new ViewFinder2(this);
                    rowFinder.setRoot(row);
                    if (!rowFinder.findEditText(R.id.edit_CompPriceView).getText().toString().equals("")) {
                        StringUtils.normalizeInput(rowFinder.findEditText(R.id.edit_CompPriceView));
                    }
                }
            } else {
                this.justCreated = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the standard back handling, followed by the slide-right transition.
        this.repository.discard();
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Dialog button callback: offline it closes the screen with the slide-right transition; online
     * it does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!AppState.isOnline) {
            EditCompetitorActivity.this.finish();
            EditCompetitorActivity.this.overridePendingTransition(
                    R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * Worker-thread body started by startSubmitThread. It collects prices according to the mode,
     * then copies code, source, count and label from the edited entry into a new StockEntry before
     * saving.
     */
    @Override
    public void run() {
        ArrayList fuelPriceEntries;

        if (AppState.getSiteDetails().cultureSettings.preFillCompetitorPriceFields) {
            fuelPriceEntries = this.collectEntries();
        } else {
            fuelPriceEntries = this.collectFilledEntries();
        }

        int unsentCount;

        if (AppState.isOnline) {
            this.pendingSubmission = new StockEntry();
            this.pendingSubmission.items.addAll(fuelPriceEntries);
            if (this.submission.code != null) this.pendingSubmission.code = this.submission.code;
            this.pendingSubmission.source = this.submission.source;
            this.pendingSubmission.count = this.submission.count;
            if (this.submission.label != null) this.pendingSubmission.label = this.submission.label;
            this.saveSubmission();
        } else {
            // Offline saving needs an edited entry with items and fewer than 10 unsent pages for
            // this country and site; at 10 or more only the limit message is shown.
            if (this.submission != null &&
                    this.submission.items != null &&
                    this.submission.items.size() > 0) {
                unsentCount = PageCacheManager.getInstance(this).
                        countItems(AppState.getSiteDetails().getCountry(), this.repository.getSiteCode());
                if (unsentCount < 10) {
                    this.pendingSubmission = new StockEntry();
                    this.pendingSubmission.items.addAll(fuelPriceEntries);

                    if (this.submission.code != null) this.pendingSubmission.code = this.submission.code;
                    this.pendingSubmission.count = this.submission.count;
                    if (this.submission.label != null) this.pendingSubmission.label = this.submission.label;

                    this.repository.pendingEntry = this.pendingSubmission;
                    this.repository.pendingEntry.timestamp = new Date().getTime();
                    this.repository.pendingEntry.source = this.submission.source;

                    // A local save failure is only logged; the confirmation below still shows.
                    try {
                        this.repository.save();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    this.progressDialog.dismiss();
                    AppState.needsRefresh = true;
                    // Alerts run on the UI thread; the message puts the days left from
                    // PageCacheManager.remainingDays, based on the last login time, between two
                    // localized strings.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int dayDiff = PageCacheManager.getInstance(getDialogContext(EditCompetitorActivity.this)).
                                    remainingDays(AppState.loadSiteDetails(getDialogContext(EditCompetitorActivity.this)).getLastLoginTime());

                            String message = LocalizationUtils.getOthersString(getDialogContext(EditCompetitorActivity.this), "offline_storage_msg_2") + " " +
                                    dayDiff + " " + LocalizationUtils.getOthersString(getDialogContext(EditCompetitorActivity.this), "offline_storage_msg_3");
                            EditCompetitorActivity.this.showAlertDialog(LocalizationUtils.getOthersString(getDialogContext(EditCompetitorActivity.this), "Save_Title"), message,
                                    LocalizationUtils.getOthersString(getDialogContext(EditCompetitorActivity.this), "Ok"), null, getDialogContext(EditCompetitorActivity.this));

                        }
                    });

                } else {
                    this.progressDialog.dismiss();
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = LocalizationUtils.getOthersString(getDialogContext(EditCompetitorActivity.this), "comp_max_unsent_msg");
                            EditCompetitorActivity.this.showAlertDialog(null, message,
                                    LocalizationUtils.getOthersString(getDialogContext(EditCompetitorActivity.this), "Ok"), null, getDialogContext(EditCompetitorActivity.this));
                        }
                    });
                }
            }
        }


    }

    /**
     * Removes the cells of each TableRow child from index 1 on; the emptied rows stay attached to
     * the table.
     */
    public void clearRows(TableLayout table) {
        for (int index = 1; index < table.getChildCount(); index++) {
            View row = table.getChildAt(index);
            if (row instanceof TableRow)
                ((ViewGroup) row).removeAllViews();
        }
    }

    /**
     * Step check without a previous value, used by the long-press repeat steps. Marks the box as
     * changed and validates it in the given mode; on a non-empty result, unless silent, shows it
     * as an alert and disables the box. Callers treat a non-empty return as an error.
     */
    public String validateStep(TextView view, double lower, double upper, StringUtils.InputMode mode, double step) {
        String result;
        if (!this.changedViews.contains(view)) {
            this.changedViews.add(view);
        }
        result = StringUtils.validatePriceInput(this, view, lower, upper, mode, step, AppState.loadSiteDetails(this).cultureSettings.priceFormat);
        if (!StringUtils.isEmpty(result)) {
            if (!silent) {
                AppUtils.showAlert(dialogContext, "", result);
                view.setEnabled(false);
            }
        }

        return result;
    }

    /**
     * Same flow as validateStep but also passes the item's previous unit price; used by single
     * plus and minus clicks.
     */
    public String validateStepWithPrevious(TextView view, double lower, double upper, StringUtils.InputMode mode, double step, double previous) {
        String result;
        if (!this.changedViews.contains(view)) {
            this.changedViews.add(view);
        }
        result = StringUtils.validatePriceInputWithPrevious(this, view, lower, upper, mode, step, AppState.loadSiteDetails(this).cultureSettings.priceFormat, previous);
        if (!StringUtils.isEmpty(result)) {
            if (!silent) {
                AppUtils.showAlert(dialogContext, "", result);
                view.setEnabled(false);
            }
        }

        return result;
    }


    /**
     * Fills the date and time tokens in text. An empty new value blanks the token to look for, and
     * replacing an empty string with an empty string leaves text unchanged, so that token stays
     * visible.
     */
    public String replaceTokens(String oldDate, String oldTime, String oldName,
                                String newDate, String newTime, String newName, String text) {
        if (StringUtils.isEmpty(newDate)) {
            oldDate = "";
        }

        if (StringUtils.isEmpty(newTime)) {
            oldTime = "";
        }

        return text.replace(oldDate, newDate).
                replace(oldTime, newTime);
    }


    /**
     * Package-level accessors through which the long-click and repeat classes in this package
     * reach private members.
     */
    static EditCompetitorActivity getDialogContext(EditCompetitorActivity activity) {
        return activity.dialogContext;
    }

    static int getFilledCount(EditCompetitorActivity activity) {
        return activity.filledCount;
    }

    static ArrayList getChangedViews(EditCompetitorActivity activity) {
        return activity.changedViews;
    }

    static double[] getUpperLimits(EditCompetitorActivity activity) {
        return activity.upperLimits;
    }

    static double[] getLowerLimits(EditCompetitorActivity activity) {
        return activity.lowerLimits;
    }

    static String getPriceError(EditCompetitorActivity activity) {
        return activity.validatePrices();
    }

    static String getPriceCountError(EditCompetitorActivity activity) {
        return activity.checkPriceCount();
    }

    static void disableSubmitFor(EditCompetitorActivity activity) {
        activity.disableSubmit();
    }

    static boolean hasAnyPriceFor(EditCompetitorActivity activity) {
        return activity.hasAnyPrice();
    }

    static void enableSubmitFor(EditCompetitorActivity activity) {
        activity.enableSubmit();
    }

}
