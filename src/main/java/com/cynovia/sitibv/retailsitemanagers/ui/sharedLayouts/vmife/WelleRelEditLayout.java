/*
 * Edits one site event entry as a form. It shows the tank and product, lets the user pick a from
 * and to date-time in a dialog, enter daily or expected sales and other info, and choose a reason
 * from a spinner. The constructor inflates the layout and sets labels and default times. bindEntry
 * must then attach the entry, pick the mode-specific labels and reason list, and wire the
 * listeners. populate can afterwards fill the fields from a stored entry. Each edit goes to the
 * SiteEventListener, if one is set, with the applyToAll flag, and getData gathers the values back
 * into the bound EventEntry.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.vmife;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynovia.sitibv.retailsitemanager.R;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.StringUtils;
import app.model3.CacheRow;
import app.model3.KeyValue;
import app.net.SiteRepository;

import app.event.EventEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.views.ViewFinder2;
import app.widgets.WrappingSpinnerAdapter;

import errors.ServiceException;

import app.listeners.SiteEventListener;

/**
 * Date values live in fromDate and toDate, which getData reads; the date views only show formatted
 * text.
 */
public class WelleRelEditLayout extends LinearLayout {

    private TextView productNameView;
    private TextView productIdView;
    private TextView tankNameView;
    private TextView fromDateView;
    private TextView toDateView;
    private Spinner reasonsSpinner;
    private EditText dailySalesEditText;
    private EditText otherInfoEditText;
    /**
     * Set by bindEntry. 1 makes the end date optional, 2 hides the sales row and loads closure
     * reasons, and 3 uses the expected sales label with exceptional sales reasons. Any other value
     * loads stockout reasons.
     */
    private int mode;
    /**
     * Epoch milliseconds, with seconds and milliseconds zeroed when set by this class; a toDate of
     * -1 marks an unset optional end date.
     */
    private long fromDate;
    private long toDate;
    /**
     * Loaded in bindEntry for the same option as the spinner's names, so a spinner position
     * indexes it; its elements are read as KeyValue. Stays null if loading fails on the first
     * bind.
     */
    private ArrayList reasons;
    /**
     * The entry passed to bindEntry; getData writes into this same object and creates a new one
     * only when none is bound.
     */
    private EventEntry eventEntry;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private RelativeLayout applyToAllLayout;
    private Button applyToAllButton;
    private ImageView reasonPickerImage;
    private Context context;
    private LinearLayout averageSalesLayout;
    /**
     * False until showApplyToAll sets it; it is passed unchanged with every listener callback.
     */
    private boolean applyToAll;
    private SiteEventListener eventListeners;

    /**
     * context is stored before initViews runs, because initViews reads it for every label.
     */
    public WelleRelEditLayout(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.vmife_site_event_edit_entry_layout, this);
        this.context = context;
        initViews();
    }

    /**
     * Same steps as the one-argument constructor, used when the view is inflated from XML with
     * attributes.
     */
    public WelleRelEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.vmife_site_event_edit_entry_layout, this);
        this.context = context;
        initViews();
    }

    /**
     * Both dates start at the current time with seconds and milliseconds zeroed, so a picker
     * opened on them shows a whole minute.
     */
    private void initViews() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        fromDate = calendar.getTimeInMillis();
        toDate = calendar.getTimeInMillis();

        ViewFinder2 finder = new ViewFinder2(context);

        finder.setRoot(this);

        tankNameView = finder.findLabelTextView(R.id.tankNameTextView);

        productNameView = finder.findTextView(R.id.productNameTextView);

        productIdView = finder.findTextView(R.id.productIdTextView);

        TextView fromTextView = finder.findTextView(R.id.fromDateTitle);
        fromTextView.setText(LocalizationUtils.getOthersString(context, ConfigKeys.smdFrom) + ":");

        fromDateView = finder.findTextView(R.id.fromDateContent);

        TextView toTextView = finder.findTextView(R.id.toDateTitle);
        toTextView.setText(LocalizationUtils.getOthersString(context, ConfigKeys.smdTo) + ":");

        toDateView = finder.findTextView(R.id.toDateContent);

        averageSalesLayout = (LinearLayout) findViewById(R.id.averageSalesLayout);

        // mode 3 shows the expected sales label instead of the average daily sales label
        String avragSales = LocalizationUtils.getOthersString(context, "vmife_avrg_ds") + ":";
        if(mode == 3){
            avragSales = LocalizationUtils.getOthersString(context, "vmife_expect") + ":";
        }

        TextView dailySalesTextView = finder.findTextView(R.id.averageSalesTitle);
        dailySalesTextView.setText(avragSales);

        dailySalesEditText = finder.findEditText(R.id.averageSaleEditText);

        TextView reasonsTextView = finder.findTextView(R.id.reasonTitle);
        reasonsTextView.setText(LocalizationUtils.getOthersString(context, "vmife_reason") + ":");

        reasonsSpinner = (Spinner) findViewById(R.id.reasonSpinner);

        reasonPickerImage = (ImageView) findViewById(R.id.reason_Picker);
        // The arrow image opens the spinner's dropdown as if the spinner itself were tapped.
        reasonPickerImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                reasonsSpinner.performClick();
            }
        });

        applyToAllLayout = (RelativeLayout) findViewById(R.id.allTanklayoutId);

        // Stays hidden until showApplyToAll makes it visible.
        applyToAllLayout.setVisibility(View.GONE);

        TextView applyTextView = finder.findTextView(R.id.applyAllTextview);
        applyTextView.setText(LocalizationUtils.getOthersString(context, "vmife_apply_this_all"));

        applyToAllButton = finder.findButton(R.id.applyallSelectionButton);

        TextView otherInfoTextView = finder.findTextView(R.id.otherInfoTitle);
        otherInfoTextView.setText(LocalizationUtils.getOthersString(context, "vmife_other") + ":");

        otherInfoEditText = finder.findEditText(R.id.otherInfoEditText);

    }

    public Button getApplyToAllButton() {
        return applyToAllButton;
    }

    public RelativeLayout getApplyToAllLayout() {
        return applyToAllLayout;
    }

    public EditText getDailySalesEditText() {
        return dailySalesEditText;
    }

    /**
     * Copies the form into the bound entry and returns that same object. The CacheRow is only a
     * holder here: createdAt and updatedAt take the dates, siteCode takes the sales text,
     * productCode takes the other info, and label takes the spinner text. Sales and other info are
     * passed on as raw strings and nothing is parsed.
     */
    public EventEntry getData(){
        CacheRow recRequest = new CacheRow();

        if(eventEntry == null){
            eventEntry = new EventEntry();
        }

        recRequest.createdAt = fromDate;
        recRequest.siteCode = dailySalesEditText.getText().toString();
        recRequest.productCode = otherInfoEditText.getText().toString();
        recRequest.label = reasonsSpinner.getSelectedItem() != null ? reasonsSpinner.getSelectedItem().toString() : "";
        recRequest.updatedAt = toDate;

        if(eventEntry == null){
            eventEntry = new EventEntry();
        }

        eventEntry.setDailySales(recRequest.siteCode);
        eventEntry.setFromDate(fromDate);
        eventEntry.setToDate(toDate);
        eventEntry.setOtherInfo(recRequest.productCode);
        eventEntry.setReasonId(recRequest.position + "");
        // When the reasons list covers the spinner position, the reason id is taken from that
        // list's key. Otherwise, including an empty spinner (no selection), the id set just above
        // is kept.
        if (reasons != null) {
            int selection = reasonsSpinner.getSelectedItemPosition();
            // Example: with three reasons and position 1 selected, the key of reasons.get(1)
            // becomes the reason id. Position -1 or 3 keeps the earlier id.
            if (selection >= 0 && reasons.size() > selection) {
                KeyValue selectedReason = (KeyValue) reasons.get(selection);
                eventEntry.setReasonId(selectedReason.key);
            }
        }
        return eventEntry;
    }

    public SiteEventListener getEventListeners() {
        return eventListeners;
    }

    public long getFromDate() {
        return fromDate;
    }

    public TextView getFromDateTextView() {
        return fromDateView;
    }

    public EditText getOtherInfoEditText() {
        return otherInfoEditText;
    }

    public Spinner getReasonsListSpinner() {
        return reasonsSpinner;
    }

    public long getToDate() {
        return toDate;
    }

    public TextView getToDateTextView() {
        return toDateView;
    }

    /**
     * Only swaps the tick or untick background; the applyToAll flag and any click listener stay as
     * they are.
     */
    public void setApplyToAllChecked(boolean applyToAllChecked) {
        if (applyToAllChecked) {
            applyToAllButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable
                    .guidedsetup_tick));
        } else {
            applyToAllButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable
                    .guidedsetup_untick));
        }
    }

    /**
     * Must run before the form is used. It stores the entry and mode, fills the tank and product
     * text, shows both dates, wires the picker dialogs and the text, focus and selection
     * listeners, and loads the mode's reason list into the spinner.
     */
    public void bindEntry(EventEntry eventEntry, int mode){
        this.eventEntry = eventEntry;
        this.mode = mode;

        tankNameView.setText(LocalizationUtils.getOthersString(context, "vmife_tank") + " " + eventEntry.getTankName());

        productNameView.setText(eventEntry.getProductName());

        productIdView.setText(eventEntry.getProductId());

        // Set before the watcher below is attached, so on a first bind this default 0 is not
        // reported to eventListeners.
        dailySalesEditText.setText("0");

        // mode has its value only from this point on; initViews ran while it was still 0, so the
        // title is chosen again here.
        String avragSales = LocalizationUtils.getOthersString(context, "vmife_avrg_ds") + ":";
        if(this.mode == 3){
            avragSales = LocalizationUtils.getOthersString(context, "vmife_expect") + ":";
        }

        TextView dailySalesTextView = (TextView)findViewById(R.id.averageSalesTitle);
        dailySalesTextView.setText(avragSales);

        String date = StringUtils.formatDateTime(context, fromDate,
                "", false);

        // the first part of the formatted date goes on its own line, the time parts follow
        String[] parsedTime = date.split(" ");
        // Only the first three space-separated tokens are kept. A formatted string "A B C D"
        // becomes "A", a newline, then "B C " with a trailing space, and D is dropped.
        String dateFormat = "";
        if(parsedTime != null && parsedTime.length > 0) {
            if(parsedTime[0] != null) {
                dateFormat += parsedTime[0] + "\n";
            }
            if(parsedTime.length > 1 && parsedTime[1] != null) {
                dateFormat += parsedTime[1] + " ";
            }
            if(parsedTime.length > 2 && parsedTime[2] != null){
                dateFormat += parsedTime[2] + " ";
            }
        }

        fromDateView.setText(dateFormat);

        // The listener reads fromDate when clicked, so the picker opens on the latest chosen value
        // rather than the one from bind time.
        fromDateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker((TextView) view, fromDate);
            }
        });


        String date1 = StringUtils.formatDateTime(context, toDate,
                "", false);

        // Same split and three-token layout as for the start date.
        String[] parsedTime2 = date1.split(" ");
        String dateFormat2 = "";
        if(parsedTime2 != null && parsedTime2.length > 0) {
            if(parsedTime2[0] != null) {
                dateFormat2 += parsedTime2[0] + "\n";
            }
            if(parsedTime2.length > 1 && parsedTime2[1] != null) {
                dateFormat2 += parsedTime2[1] + " ";
            }
            if(parsedTime2.length > 2 && parsedTime2[2] != null){
                dateFormat2 += parsedTime2[2] + " ";
            }
        }

        toDateView.setText(dateFormat2);

        // in mode 1 the end date is optional and starts unset
        if(this.mode == 1){
            // -1 is the value showDateTimePicker treats as unset, and getData passes it on as the
            // to date until the user picks one.
            toDate = -1;
            toDateView.setText(LocalizationUtils.getOthersString(context, "vmife_optional"));
            toDateView.setTextColor(getResources().getColor(R.color.c3999999));
            toDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }

        // An unset toDate of -1 reaches showDateTimePicker as non-positive, which opens the
        // pickers on the current minute.
        toDateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker((TextView) view, toDate);
            }
        });

        // Mode 2 only hides the sales row. getData still reads the field, which holds 0 from above
        // unless populate or the user changed it.
        if(this.mode == 2){
            averageSalesLayout.setVisibility(View.GONE);
        }else{
            averageSalesLayout.setVisibility(View.VISIBLE);
        }

        dailySalesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on each keystroke and on each setText, including the one in populate and
                // the reset to 0 below.
                if(eventListeners != null){
                    eventListeners.onDailySalesChanged(applyToAll, dailySalesEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        dailySalesEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When focus leaves an empty field it falls back to 0, and the watcher above then
                // reports that 0.
                if(!b && StringUtils.isEmpty(dailySalesEditText.getText().toString())){
                    dailySalesEditText.setText("0");
                }
            }
        });

        otherInfoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(eventListeners != null){
                    eventListeners.onOtherInfoChanged(applyToAll, otherInfoEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // setFilters replaces any filters set in the layout and caps other info at 1000
        // characters.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(1000);
        otherInfoEditText.setFilters(fArray);

        String options = null;
        if (this.mode == 2) {
            options = "VMIFE_Closure_Reasons";
        } else if (this.mode == 3){
            options = "VMIFE_Exceptional_Sales_Reasons";
        } else {
            options = "VMIFE_Stockout_Reasons";
        }
        // Starts as an empty array so a failed load still gives the adapter something. The spinner
        // then has no items and getData keeps its fallback reason id.
        String[] reasonsNames = {};
        // Any exception from either load is printed and swallowed, with no retry.
        try {
            reasons = SiteRepository.getInstance().loadSites(context, options);
            reasonsNames = SiteRepository.getInstance().loadSiteNames(context, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter adapter = new WrappingSpinnerAdapter(context, R.layout.spinner_with_wrapping, reasonsNames);

        adapter.setDropDownViewResource
                (R.layout.spinner_dropdown_item_with_wrapping);
        reasonsSpinner.setAdapter(adapter);

        // Reports the spinner position, not a reason key.
        reasonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int index, long l) {
                if(eventListeners != null){
                    eventListeners.onReasonChanged(applyToAll, index);
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    /**
     * Sets applyToAll to true for all later callbacks and shows the row. Ticking is left to the
     * caller's click handler, since this class never toggles the tick itself.
     */
    public void showApplyToAll(OnClickListener onClickListener){
        applyToAll = true;
        applyToAllLayout.setVisibility(View.VISIBLE);
        applyToAllButton.setOnClickListener(onClickListener);
    }

    /**
     * Opens a dialog with date and time pickers set to selectedDateTime. On Done it writes the
     * choice to whichever of fromDateView or toDateView was passed, updates fromDate or toDate,
     * and notifies the listener.
     */
    public void showDateTimePicker(final TextView dateTimeTextView, long selectedDateTime) {
        // Non-positive values, such as the -1 of an unset end date, start the pickers on the
        // current minute instead.
        if(selectedDateTime <= 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            selectedDateTime = calendar.getTimeInMillis();
        }

        Calendar reportCal;
        final Dialog dialog = new Dialog(context);
        Calendar currentCal = Calendar.getInstance();
        // reportCal and currentCal are the same Calendar, so the fields read below come from
        // selectedDateTime.
        reportCal = currentCal;
        currentCal.setTime(new Date(selectedDateTime));
        dialog.setContentView(R.layout.date_time_layout);
        // These picker fields are replaced each time a dialog opens, and the Done handler reads
        // them when clicked.
        datePicker = (DatePicker) dialog.findViewById(R.id.exceptionalDatePicker);
        final int year = reportCal.get(Calendar.YEAR);
        final int month = reportCal.get(Calendar.MONTH);
        final int day = reportCal.get(Calendar.DAY_OF_MONTH);
        datePicker.updateDate(year, month, day);
        timePicker = (TimePicker) dialog.findViewById(R.id.exceptionaltimePicker);
        // Follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(reportCal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(reportCal.get(Calendar.MINUTE));

        Button done = (Button) dialog.findViewById(R.id.exceptionaltimePickerOK);

        done.setText(LocalizationUtils.getTranslatedString(context,
                "language", "button_done"));

        done.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                timePicker.clearFocus();
                datePicker.clearFocus();
                int selectedDay = datePicker.getDayOfMonth();
                int selectedMonth = datePicker.getMonth();
                int selectedYear = datePicker.getYear();
                int selectedHour = timePicker.getCurrentHour();
                int selectedMinute = timePicker.getCurrentMinute();
                Calendar setCal = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so the month passes through
                // unchanged. Seconds and milliseconds are zeroed to match the minute-truncated
                // defaults.
                setCal.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
                setCal.set(Calendar.MILLISECOND, 0);

                String date = StringUtils.formatDateTime(context, setCal.getTime().getTime(),
                        "", false);

                String[] parsedTime = date.split(" ");
                String dateFormat = "";
                if(parsedTime != null && parsedTime.length > 0) {
                    if(parsedTime[0] != null) {
                        dateFormat += parsedTime[0] + "\n";
                    }
                    if(parsedTime.length > 1 && parsedTime[1] != null) {
                        dateFormat += parsedTime[1] + " ";
                    }
                    if(parsedTime.length > 2 && parsedTime[2] != null){
                        dateFormat += parsedTime[2] + " ";
                    }
                }


                dateTimeTextView.setText(dateFormat);
                // The target is told apart by view id, so fromDateView and toDateView need
                // different ids. A view matching neither only gets its text changed.
                if(dateTimeTextView.getId() == fromDateView.getId()) {
                    fromDate = setCal.getTimeInMillis();
                    if(eventListeners != null){
                        eventListeners.onFromDateChanged(applyToAll, dateFormat, fromDate);
                    }
                }else if(dateTimeTextView.getId() == toDateView.getId()){
                    toDate = setCal.getTimeInMillis();
                    // A chosen end date is shown bold in the fill color, replacing the grey
                    // optional style.
                    toDateView.setTextColor(getResources().getColor(R.color.progress_bar_fill));
                    toDateView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    if(eventListeners != null){
                        eventListeners.onToDateChanged(applyToAll, dateFormat, toDate);
                    }
                }
                dialog.dismiss();
            }
        });

        final Button clear = (Button) dialog.findViewById(R.id.exceptionaltimePickerClear);
        clear.setText(LocalizationUtils.getOthersString(context, "vmife_clear"));

        // only the optional end date can be cleared
        if(mode == 1 && dateTimeTextView.getId() == toDateView.getId()){
            clear.setVisibility(View.VISIBLE);
        }

        // Puts the end date back in the optional state that bindEntry sets in mode 1, and reports
        // -1 with the optional text.
        clear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                toDateView.setText(LocalizationUtils.getOthersString(context, "vmife_optional"));
                toDateView.setTextColor(getResources().getColor(R.color.c3999999));
                toDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                toDate = -1;
                if(eventListeners != null){
                    eventListeners.onToDateChanged(applyToAll, LocalizationUtils.getOthersString(context, "vmife_optional"), toDate);
                }
            }

        });

        dialog.show();
    }

    /**
     * Replaces only the reference, so the inflated view stays in the layout. getData and the
     * listeners read this field when they run, so they then use the new view.
     */
    public void setDailySalesEditText(EditText dailySalesEditText) {
        this.dailySalesEditText = dailySalesEditText;
    }

    /**
     * May be set before or after bindEntry, since every callback checks it for null when it fires.
     */
    public void setEventListeners(SiteEventListener eventListeners) {
        this.eventListeners = eventListeners;
    }

    /**
     * fromDateView is not updated; its text changes only through bindEntry, populate or the
     * picker.
     */
    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public void setFromDateTextView(TextView fromDateTextView) {
        this.fromDateView = fromDateTextView;
    }

    public void setOtherInfoEditText(EditText otherInfoEditText) {
        this.otherInfoEditText = otherInfoEditText;
    }

    public void setReasonsListSpinner(Spinner reasonsListSpinner) {
        this.reasonsSpinner = reasonsListSpinner;
    }

    /**
     * toDateView is not updated, and its optional or bold styling stays as it was.
     */
    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    public void setToDateTextView(TextView toDateTextView) {
        this.toDateView = toDateTextView;
    }

    /**
     * Fills the form from a stored entry after bindEntry. Only the views change: fromDate and
     * toDate keep their values, and getData returns those rather than the entry's dates.
     */
    public void populate(EventEntry entry, int spinnerSelection){
        // An empty stored value leaves the current text in place, such as the 0 set by bindEntry.
        if(!StringUtils.isEmpty(entry.getDailySales())) {
            dailySalesEditText.setText(entry.getDailySales());
        }

        // A null other info is replaced with an empty string in the passed entry itself, not only
        // in the view.
        if(entry.getOtherInfo() == null){
            entry.setOtherInfo("");
        }

        // This setText fires the other-info watcher, so a listener that is set hears the stored
        // text.
        otherInfoEditText.setText(entry.getOtherInfo());

        String date = StringUtils.formatDateTime(context, entry.getFromDate(),
                "", false);

        String[] parsedTime = date.split(" ");
        String dateFormat = "";
        if(parsedTime != null && parsedTime.length > 0) {
            if(parsedTime[0] != null) {
                dateFormat += parsedTime[0] + "\n";
            }
            if(parsedTime.length > 1 && parsedTime[1] != null) {
                dateFormat += parsedTime[1] + " ";
            }
            if(parsedTime.length > 2 && parsedTime[2] != null){
                dateFormat += parsedTime[2] + " ";
            }
        }

        fromDateView.setText(dateFormat);

        String dateFormat2 = "";

        String date1 = StringUtils.formatDateTime(context, entry.getToDate(),
                "", false);

        String[] parsedTime2 = date1.split(" ");
        if(parsedTime2 != null && parsedTime2.length > 0) {
            if(parsedTime2[0] != null) {
                dateFormat2 += parsedTime2[0] + "\n";
            }
            if(parsedTime2.length > 1 && parsedTime2[1] != null) {
                dateFormat2 += parsedTime2[1] + " ";
            }
            if(parsedTime2.length > 2 && parsedTime2[2] != null){
                dateFormat2 += parsedTime2[2] + " ";
            }
        }

        toDateView.setText(dateFormat2);

        // In mode 1 a non-positive stored end date shows the optional placeholder. Otherwise the
        // formatted date is shown bold, even when the stored date is not positive.
        if(mode == 1 && entry.getToDate() <= 0){
            toDateView.setText(LocalizationUtils.getOthersString(context, "vmife_optional"));
            toDateView.setTextColor(getResources().getColor(R.color.c3999999));
            toDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }else {
            toDateView.setTextColor(getResources().getColor(R.color.progress_bar_fill));
            toDateView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        // spinnerSelection is a position in the reason list that bindEntry loaded for the current
        // mode.
        reasonsSpinner.setSelection(spinnerSelection);

        reasonsSpinner.invalidate();
    }

}
