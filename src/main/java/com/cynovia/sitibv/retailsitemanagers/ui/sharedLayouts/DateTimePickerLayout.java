/*
 * Compound view that shows one moment, held as epoch milliseconds, as either a date or a time of
 * day, and lets the user change it through the platform picker dialogs. datePickerMode selects
 * both the formatting and which dialog onPickerClick opens. setDateTime sets the time and the mode
 * and redraws the text; setChangedTime and setDatePicker only store their value. A picker
 * selection writes the new time through the static helpers and redraws the text in the current
 * mode. Cancelling a dialog leaves the time unchanged.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.config2.LocalizationUtils;
import app.core.AppUtils;

import com.cynovia.sitibv.retailsitemanager.R;

import java.util.Calendar;
import java.util.Date;

import app.views.ViewFinder2;

public class DateTimePickerLayout extends LinearLayout {

    private Context context;
    private TextView dateTimeTextView;
    /**
     * true by default, so a freshly constructed view shows today's date.
     */
    private boolean datePickerMode = true;
    /**
     * Starts at construction time, so opening a picker before any setter presets the dialog to
     * now.
     */
    private long changedTime = System.currentTimeMillis();

    /**
     * Static accessors and the writer below give the anonymous dialog listeners access to the
     * private fields.
     */
    static long readChangedTime(final DateTimePickerLayout host) {
        return host.changedTime;
    }

    static TextView readTextView(final DateTimePickerLayout host) {
        return host.dateTimeTextView;
    }

    static Context readContext(final DateTimePickerLayout host) {
        return host.context;
    }

    static void writeChangedTime(final DateTimePickerLayout host, final long value) {
        host.changedTime = value;
    }

    public DateTimePickerLayout(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        LayoutInflater.from(context)
                .inflate(R.layout.date_time_picker_layout, this);

        dateTimeTextView = (TextView) findViewById(R.id.dateTimeTextView);
        ViewFinder2 vf = new ViewFinder2(this.context);
        // The view returned by applyFont replaces the field, so later text updates go to that
        // view.
        dateTimeTextView = vf.applyFont(dateTimeTextView);

        if (datePickerMode) {
            dateTimeTextView.setText(AppUtils.formatDateOptionalTime(System.currentTimeMillis(), false));
        } else {
            dateTimeTextView.setText(AppUtils.formatTimeOfDay(System.currentTimeMillis(), context));

        }

    }

    /**
     * Stores the value only; the displayed text stays as it was until setDateTime or a picker
     * selection.
     */
    public void setChangedTime(long changedTime) {
        this.changedTime = changedTime;
    }

    /**
     * Changes only which dialog opens next; the current text is not reformatted.
     */
    public void setDatePicker(boolean datePickerMode) {
        this.datePickerMode = datePickerMode;
    }

    /**
     * Use this to change the value and the visible text together, e.g. after loading a saved time.
     */
    public void setDateTime(long changedTime, boolean datePicker) {
        this.datePickerMode = datePicker;
        this.changedTime = changedTime;
        if (datePicker) {
            dateTimeTextView.setText(AppUtils.formatDateOptionalTime(changedTime, false));
        } else {
            dateTimeTextView.setText(AppUtils.formatTimeOfDay(changedTime, context));

        }
    }

    /**
     * Later formatting writes to the given view instead of the inflated one.
     */
    public void setDateTimeTextView(TextView dateTimeTextView) {
        this.dateTimeTextView = dateTimeTextView;
    }

    public long getChangedTime() {
        return changedTime;
    }

    public TextView getDateTimeTextView() {
        return dateTimeTextView;
    }

    public void onPickerClick(View v) {

        // start the picker at the currently selected time
        final Calendar c = Calendar.getInstance();
        // Both dialogs are preset from changedTime, so they open at the currently shown value.
        c.setTime(new Date(this.changedTime));

        // show the date or the time picker depending on the mode
        if (this.datePickerMode) {
            // show date picker dialog
            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar c = Calendar.getInstance();
                    // The Calendar starts at the current time, so only the date changes: picking 3
                    // March at 14:05 now stores 3 March, 14:05, with the current seconds. month is
                    // zero-based, as DatePicker reports it.
                    c.set(year, month, day);
                    DateTimePickerLayout.writeChangedTime(DateTimePickerLayout.this, c.getTimeInMillis());
                    // Reads changedTime directly, after the write above has stored the new value.
                    readTextView(DateTimePickerLayout.this)
                            .setText(AppUtils.formatDateOptionalTime(changedTime, false));
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));


            // Passing the dialog as its own positive-button listener uses the platform handling,
            // which reports the chosen date to the OnDateSetListener above.
            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, LocalizationUtils.getTranslatedString(getContext(), "language", "button_done"), dialog);
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, LocalizationUtils.getOthersString(getContext(), "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only logs; changedTime and the text stay as they were.
                    Log.d("Picker", "Cancel!");
                }
            });
            dialog.show();
        } else {
            // show time picker dialog
            TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The Calendar starts at now, so the chosen hour and minute land on today's
                    // date, not on changedTime's date: with changedTime on 1 January, picking
                    // 09:30 stores 09:30 today.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    c.set(Calendar.MINUTE, minute);
                    DateTimePickerLayout.writeChangedTime(DateTimePickerLayout.this, c.getTimeInMillis());
                    readTextView(DateTimePickerLayout.this)
                            .setText(AppUtils.formatTimeOfDay(changedTime, readContext(DateTimePickerLayout.this)));
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
            // BUTTON_POSITIVE and BUTTON_NEGATIVE come from DialogInterface, so the
            // DatePickerDialog constants apply equally to the time dialog.
            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, LocalizationUtils.getTranslatedString(getContext(), "language", "button_done"), dialog);
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, LocalizationUtils.getOthersString(getContext(), "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Picker", "Cancel!");
                }
            });
            dialog.show();
        }

    }

}
