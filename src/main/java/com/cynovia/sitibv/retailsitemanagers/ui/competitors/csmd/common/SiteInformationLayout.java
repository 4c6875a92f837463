/*
 * Builds a form view for a competitor site's details: name, address, city, country, status,
 * organisational affiliation, affiliation type, trading hours, and opening and closing dates. The
 * constructor inflates the layout and wires each spinner to its localized list and each arrow
 * image to open its spinner. setData fills the widgets from a SiteAttributes and records read-only
 * mode, getData reads them back into a new SiteAttributes, and hasMissingInput checks required
 * fields. Opening and closing dates live in the openingDate and closingDate fields as epoch
 * milliseconds, set by dialog pickers that bound each other, with INVALID_DATE marking an unset or
 * cleared date.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd.common;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.StringUtils;

import com.cynovia.sitibv.retailsitemanager.R;

import java.util.Calendar;
import java.util.Date;

import app.site.SiteAttributes;

import app.views.ViewFinder2;
import app.widgets.WrappingSpinnerAdapter;

/**
 * Form for entering and editing the information of a competitor site.
 */
public class SiteInformationLayout extends LinearLayout {

	/**
	 * Sentinel stored in closingDate or openingDate when no date is chosen; the date checks in
	 * this class treat any value not above zero as unset.
	 */
	private static final int INVALID_DATE = -1;
	
	private EditText siteName;
	private TextView titleSiteName;

	private EditText address;
	private TextView titleAddress;

	private EditText city;
	private TextView titleCity;

	private TextView country;
	private TextView titleCountry;

	private Spinner statusSpinner;
	private TextView titleStatus;

	private Spinner organizationalSpinner;
	private TextView titleOrganizational;

	private Spinner affiliationSpinner;
	private TextView titleAffiliation;

	private Spinner tradingSpinner;
	private ImageView tradingPicker;
	private TextView titleTradingHrs;
	/**
	 * Copy of the SiteAttributes last passed to setData; the status listener reads its openingDate
	 * to restore a saved date when a locked status is chosen.
	 */
	private SiteAttributes data;

	private DatePicker datePicker;
	private TextView closingDateField;
	private TextView closingDateTitle;
	private TextView openingDateField;
	private TextView titleOpeningDate;
	/**
	 * Set by setData. In read-only mode a missing opening date is shown blank instead of today,
	 * and hasMissingInput skips the site name and opening date checks.
	 */
	public boolean readOnly;
	/**
	 * Epoch milliseconds of the chosen dates, written by the pickers, setData and the status
	 * listener, and read by getData; values of zero or below mean no date.
	 */
	public long closingDate = 0;
	public long openingDate = 0;
	/**
	 * Localized display names. statusValues is indexed by status spinner position and turned back
	 * into an id with getIdByName.
	 */
	String[] statusValues, organisations;
	public String[] affiliationTypes;
	/**
	 * Spinner entries for trading hours: index i holds the text of i + 1 for i from 0 to 23, and
	 * index 24 is the blank entry used when no hours are set.
	 */
	public static String[] tradingHours = { "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
			"20", "21", "22", "23", "24", "" };
	/**
	 * 31556926 seconds, about 365.24 days, in milliseconds; it caps how far ahead the opening date
	 * picker may go.
	 */
	long oneYearMillis = 31556926000L;
	private Context context;

	public SiteInformationLayout(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		context = mContext;

		// The layout must be inflated into this view before initialize runs, because initialize
		// looks up every child by id.
		LayoutInflater.from(context).inflate(R.layout.cmd_site_information_layout, this);
		initialize();
	}

	/**
	 * Finds each child, labels it with a localized title followed by a colon, fills the spinners
	 * with their lists, and installs click and selection listeners. The starting state has no
	 * closing date, shown as the optional placeholder, and today as the opening date.
	 */
	private void initialize() {
		data = new SiteAttributes();
		ViewFinder2 finder = new ViewFinder2(context);

		finder.setRoot(this);

		titleSiteName = finder.findTextView(R.id.title_site_name);
		titleSiteName.setText(LocalizationUtils.getOthersString(context, ConfigKeys.smdSiteName) + ":");

		titleAddress = finder.findTextView(R.id.title_address);
		titleAddress.setText(LocalizationUtils.getOthersString(context,
				"Address") + ":");

		titleCity = finder.findTextView(R.id.title_city);
		titleCity.setText(LocalizationUtils.getOthersString(context, "cmd_city_label") + ":");

		titleCountry = finder.findTextView(R.id.title_country);
		titleCountry.setText(LocalizationUtils.getOthersString(context, "smd_country") + ":");

		titleStatus = finder.findTextView(R.id.title_status);
		titleStatus.setText(LocalizationUtils
				.getOthersString(context, "cmd_site_status") + ":");

		titleOrganizational = finder.findTextView(R.id.title_organizational);
		titleOrganizational.setText(LocalizationUtils.getOthersString(context,
				"cmd_organisational_affiliation_label") + ":");

		titleAffiliation = finder.findTextView(R.id.title_affiliation);
		titleAffiliation.setText(LocalizationUtils.getOthersString(context, "cmd_affiliation_type_label") + ":");

		closingDateTitle = finder.findTextView(R.id.title_closing_date);
		closingDateTitle.setText(LocalizationUtils
				.getOthersString(context, "cmd_site_closing_date")
				+ ":");

		titleOpeningDate = finder.findTextView(R.id.title_opening_date);
		titleOpeningDate.setText(LocalizationUtils.getOthersString(context, "cmd_site_opening_date") + ":");

		titleTradingHrs = finder.findTextView(R.id.title_trading_hrs);
		titleTradingHrs.setText(LocalizationUtils.getOthersString(context, "cmd_trading_hours_label") + ":");

		siteName = finder.findEditText(R.id.edit_site_name);
		address = finder.findEditText(R.id.edit_address);
		city = finder.findEditText(R.id.edit_city);
		country = finder.findTextView(R.id.edit_country);

		// The country field starts from the current site's country; setData may overwrite it.
		country.setText(AppState.getSiteDetails().getCountry());
		statusSpinner = (Spinner)findViewById(R.id.statusSpinner);
		statusValues = LocalizationUtils.getStringArray(context, "Site_Status");

		// customized array adapter
		WrappingSpinnerAdapter statusAdapter = new WrappingSpinnerAdapter(context,
				R.layout.spinner_with_wrapping, statusValues);

		statusAdapter.setDropDownViewResource(R.layout.cmd_spinner_dropdown_item);
		statusSpinner.setAdapter(statusAdapter);

		// Runs after each status selection, including the one made by setData. It reads
		// openingDateField, tradingSpinner and tradingPicker, which are assigned further down in
		// initialize, so it relies on running only after initialize has finished.
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				String statusId = LocalizationUtils.getIdByName(context, "Site_Status", statusValues[position]);
				// Statuses with id 2 or 3 lock the opening date and blank the trading hours. A
				// saved opening date from data is shown; otherwise today is taken and shown unless
				// read-only. Example: data.openingDate of zero in read-only mode leaves
				// openingDate at now but the field empty.
				if (statusId.equalsIgnoreCase("2") || statusId.equalsIgnoreCase("3")) {
					String openDateText = "";
					if (data.openingDate > 0) {
						openingDate = data.openingDate;
						openDateText = StringUtils
								.formatDate(context, openingDate);
					} else {
						openingDate = System.currentTimeMillis();
						if (!readOnly) {
							openDateText = StringUtils.formatDate(context, openingDate);
						}
					}
					openingDateField.setText(openDateText);
					openingDateField.setEnabled(false);
					openingDateField.setTextColor(context.getResources().getColor(R.color.c999999));
					// Index 24 is the blank entry of tradingHours. Removing the arrow's click
					// listener keeps the disabled spinner from being opened through it.
					tradingSpinner.setSelection(24); // blank value
					tradingSpinner.setEnabled(false);
					tradingPicker.setOnClickListener(null);
				} else {
					openingDateField.setEnabled(true);
					openingDateField.setTextColor(context.getResources().getColor(R.color.c333333));
					tradingSpinner.setEnabled(true);
					// Other statuses unlock both fields and put back the arrow listener removed in
					// the locked branch.
					tradingPicker.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							tradingSpinner.performClick();
						}
					});
				}
				// The first status in the list hides the closing date. INVISIBLE keeps its space,
				// so the rows below do not shift; the closingDate value itself is left as it was.
				if (position == 0) {
					closingDateField.setVisibility(View.INVISIBLE);
					closingDateTitle.setVisibility(View.INVISIBLE);
				} else {
					closingDateField.setVisibility(View.VISIBLE);
					closingDateTitle.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		View spinner = findViewById(R.id.imageStatusSpinnerPicker);
		spinner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				statusSpinner.performClick();
			}
		});

		organizationalSpinner = (Spinner)findViewById(R.id.organizationalSpinner);
		organisations = LocalizationUtils.getOrganisationalAffiliations(context);

		// customized array adapter
		WrappingSpinnerAdapter staAdapter = new WrappingSpinnerAdapter(context,
				R.layout.spinner_with_wrapping, organisations);
		staAdapter.setDropDownViewResource(R.layout.cmd_spinner_dropdown_item);
		organizationalSpinner.setAdapter(staAdapter);
		View spinner2 = findViewById(R.id.imageOrgSpinnerPicker);
		spinner2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				organizationalSpinner.performClick();
			}
		});

		affiliationSpinner = (Spinner)findViewById(R.id.affiliationSpinner);
		affiliationTypes = LocalizationUtils.getStringArray(context, "Organisational_Affiliation_type");

		// customized array adapter
		WrappingSpinnerAdapter teyAdapter = new WrappingSpinnerAdapter(context,
				R.layout.spinner_with_wrapping, affiliationTypes);
		teyAdapter.setDropDownViewResource(R.layout.cmd_spinner_dropdown_item);
		affiliationSpinner.setAdapter(teyAdapter);
		View spinner3 = findViewById(R.id.imageaffSpinnerPicker);
		spinner3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				affiliationSpinner.performClick();

			}
		});

		tradingSpinner = (Spinner)findViewById(R.id.tradingSpinner);

		// customized array adapter
		WrappingSpinnerAdapter typeAdapter = new WrappingSpinnerAdapter(context,
				R.layout.spinner_with_wrapping, tradingHours);
		typeAdapter.setDropDownViewResource(R.layout.cmd_spinner_dropdown_item);
		tradingSpinner.setAdapter(typeAdapter);
		tradingPicker = (ImageView)findViewById(R.id.imagehrsSpinnerPicker);
		tradingPicker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				tradingSpinner.performClick();
			}
		});

		closingDateField = (TextView)findViewById(R.id.closing_date_field);
		// No closing date at start: placeholder text in the placeholder colour, with closingDate
		// at the sentinel.
		closingDateField.setText(LocalizationUtils.getOthersString(context, "vmife_optional"));
		closingDateField.setTextColor(getResources().getColor(R.color.c3999999));
		closingDate = INVALID_DATE;
		closingDateField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current closingDate so the picker reopens on the last chosen date.
				showClosingDatePicker((TextView)v, closingDate);
			}
		});

		openingDateField = (TextView)findViewById(R.id.opening_date_field);
		openingDate = System.currentTimeMillis();
		String dateString = StringUtils.formatDate(context, openingDate);
		openingDateField.setText(dateString);
		openingDateField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showOpeningDatePicker((TextView)v, openingDate);
			}
		});
	}

	/**
	 * Opens a dialog to pick the opening date, starting on the given date, or on now if that is
	 * not positive. Its upper bound is the closing date when one is set, but never more than one
	 * year from now; without a closing date the bound is one year from now. Done stores the picked
	 * day in openingDate and the given field. The clear button is hidden, so the opening date
	 * can't be emptied here.
	 */
	private void showOpeningDatePicker(final TextView dateField, long date) {
		long millis;
		if (date > 0) {
			millis = date;
		} else {
			Calendar calSinceEpoch = Calendar.getInstance();
			calSinceEpoch.setTimeInMillis(System.currentTimeMillis());
			calSinceEpoch.set(Calendar.SECOND, 0);
			calSinceEpoch.set(Calendar.MILLISECOND, 0);
			millis = calSinceEpoch.getTimeInMillis();
		}
		final Dialog dialog = new Dialog(context);
		Calendar cal = Calendar.getInstance();
		Date mDate = new Date(millis);
		cal.setTime(mDate);
		int _year, _month, _day;
		dialog.setContentView(R.layout.date_picker_layout);
		datePicker = (DatePicker)dialog.findViewById(R.id.datePickerId);
		if (closingDate > 0) {
			datePicker.setMaxDate(closingDate);
			// If a closing date already lies before the opening date, the picker starts on the
			// closing date so it opens inside the allowed range.
			if (closingDate < openingDate) {
				cal.setTime(new Date(closingDate));
				_year = cal.get(Calendar.YEAR);
				_month = cal.get(Calendar.MONTH);
				_day = cal.get(Calendar.DAY_OF_MONTH);
				datePicker.updateDate(_year, _month, _day);
			} else {
				cal.setTime(new Date(millis));
				_year = cal.get(Calendar.YEAR);
				_month = cal.get(Calendar.MONTH);
				_day = cal.get(Calendar.DAY_OF_MONTH);
				datePicker.updateDate(_year, _month, _day);
			}
			// Example: a closing date two years ahead is replaced as the bound by now plus one
			// year, and the picker jumps to today.
			if (closingDate > (new Date().getTime() + oneYearMillis)) {
				datePicker.setMaxDate((new Date().getTime() + oneYearMillis));
				cal.setTime(new Date());
				_year = cal.get(Calendar.YEAR);
				_month = cal.get(Calendar.MONTH);
				_day = cal.get(Calendar.DAY_OF_MONTH);
				datePicker.updateDate(_year, _month, _day);
			}
		} else {
			datePicker.setMaxDate((new Date().getTime() + oneYearMillis));
			cal.setTime(new Date(millis));
			_year = cal.get(Calendar.YEAR);
			_month = cal.get(Calendar.MONTH);
			_day = cal.get(Calendar.DAY_OF_MONTH);
			datePicker.updateDate(_year, _month, _day);
		}

		Button okButton = (Button)dialog.findViewById(R.id.okButton);
		okButton.setText(LocalizationUtils.getTranslatedString(context, "language", "button_done"));

		Button clear = (Button)dialog.findViewById(R.id.clearButton);

		clear.setVisibility(View.GONE);

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.clearFocus();

				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				int year = datePicker.getYear();
				// Calendar.getInstance starts at the current moment and set changes only year,
				// month and day. The stored value therefore keeps the current hour, minute and
				// second, with milliseconds zeroed.
				Calendar calSinceEpoch = Calendar.getInstance();
				calSinceEpoch.set(year, month, day);
				calSinceEpoch.set(Calendar.MILLISECOND, 0);
				String span = StringUtils
						.formatDate(context, calSinceEpoch.getTimeInMillis());
				dateField.setText(span);
				openingDate = calSinceEpoch.getTimeInMillis();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Returns the form's own widget, so text changed through it is what getData and
	 * hasMissingInput read.
	 */
	public EditText getAddressEditText() {
		return address;
	}

	public EditText getCityEditText() {
		return city;
	}

	public TextView getCountryEditText() {
		return country;
	}

	/**
	 * Builds a fresh SiteAttributes from the widgets on each call. Each spinner read is guarded;
	 * if a selection is missing, that field keeps its SiteAttributes default. The affiliation code
	 * is stored as the organisation's display text, while status and affiliation type are
	 * converted from display names to ids.
	 */
	public SiteAttributes getData() {
		SiteAttributes data = new SiteAttributes();
		data.name = siteName.getText().toString();
		data.address = address.getText().toString();
		data.city = city.getText().toString();
		data.countryName = country.getText().toString();
		try {
			// The blank trading hours entry gives an empty string.
			data.tradingHoursQty = tradingSpinner.getSelectedItem().toString();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			data.affiliationCode = organizationalSpinner.getSelectedItem().toString();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			data.statusCode = Integer.parseInt(LocalizationUtils.getIdByName(context,
					"Site_Status", statusSpinner.getSelectedItem().toString()));
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		data.affiliationType = affiliationSpinner != null
				&& affiliationSpinner.getSelectedItem() != null ? LocalizationUtils
				.getIdByName(context, "Organisational_Affiliation_type",
						affiliationSpinner.getSelectedItem().toString()) : "";

		data.closingDate = closingDate;

		// A blank opening date field, as left in read-only mode, turns openingDate itself into the
		// sentinel, so this call also changes the form's state.
		if (StringUtils.isEmpty(openingDateField.getText().toString())) {
			openingDate = INVALID_DATE;
		}

		data.openingDate = openingDate;

		return data;
	}

	public EditText getSiteNameEditText() {
		return siteName;
	}

	public Spinner getStatusSpinner() {
		return statusSpinner;
	}

	/**
	 * Loads a site into the form and sets read-only mode. this.data is replaced before any spinner
	 * selection, so the status listener, when it runs, sees the new site's opening date. Read-only
	 * greys out and disables only the site name and opening date.
	 */
	public void setData(SiteAttributes data, boolean readonly) {
		this.readOnly = readonly;
		this.data = new SiteAttributes(data);
		if (data != null) {

			siteName.setText(data.name);
			if (readonly) {
				siteName.setEnabled(false);
				siteName.setTextColor(context.getResources().getColor(R.color.c999999));
				openingDateField.setEnabled(false);
				openingDateField.setTextColor(context.getResources()
						.getColor(R.color.c999999));
			} else {
				siteName.setEnabled(true);
				siteName.setTextColor(context.getResources().getColor(R.color.c333333));
				openingDateField.setEnabled(true);
				openingDateField.setTextColor(context.getResources()
						.getColor(R.color.c333333));
			}
			address.setText(data.address);
			city.setText(data.city);
			country.setText(data.countryName);

			int statusIndex = LocalizationUtils.getIndexByName(context,
					"Site_Status", data.statusCode + "");
			// A status code of -1 selects the first status regardless of the index lookup.
			if (data.statusCode == -1) {
				statusIndex = 0;
			}
			statusSpinner.setSelection(statusIndex);

			int _typeIndex = 0;
			if (!StringUtils.isEmpty(data.affiliationType)) {
				_typeIndex = LocalizationUtils.getIndexByName(context,
						"Organisational_Affiliation_type", data.affiliationType);
			}
			affiliationSpinner.setSelection(_typeIndex);

			// The stored code is matched case-insensitively against the organisation names; with
			// no match, the first entry is selected.
			int organisationalIndex = 0;
			if (!StringUtils.isEmpty(data.affiliationCode)) {
				for (int i = 0; i < organisations.length; i++) {
					if (organisations[i].equalsIgnoreCase(data.affiliationCode)) {
						organisationalIndex = i;
						break;
					}
				}

			} else {
				organisationalIndex = 0;
			}
			organizationalSpinner.setSelection(organisationalIndex);

			int tradingVal = 0;
			// Hours map to index hours minus one, so "8" selects index 7; an empty value selects
			// the blank entry at 24.
			if (!StringUtils.isEmpty(data.tradingHoursQty)) {
				tradingVal = Integer.parseInt(data.tradingHoursQty);
				tradingVal = tradingVal - 1;
			} else {
				if (data.tradingHoursQty.equalsIgnoreCase("")) {
					tradingVal = 24;
				}
			}
			if (readonly) {
				closingDate = data.closingDate;
			}
			tradingSpinner.setSelection(tradingVal);

			String dateString = "";
			long opening = data.openingDate;
			// A positive stored opening date is shown; otherwise openingDate becomes now and is
			// shown only when editable.
			if (opening > 0) {
				openingDate = opening;
				dateString = StringUtils.formatDate(context, openingDate);
			} else {
				openingDate = System.currentTimeMillis();
				if (!readonly) {
					dateString = StringUtils.formatDate(context, openingDate);
				}
			}
			openingDateField.setText(dateString);
			long closing = data.closingDate;

			// A positive closing date is shown in the normal colour; otherwise the placeholder
			// returns and closingDate becomes the sentinel.
			if (closing > 0) {
				dateString = StringUtils.formatDate(context, closing);
				closingDateField.setTextColor(getResources().getColor(R.color.c333333));
				closingDateField.setText(dateString);
			} else {
				closingDateField.setText(LocalizationUtils.getOthersString(context,
						"vmife_optional"));
				closingDateField.setTextColor(getResources().getColor(R.color.c3999999));
				closingDate = INVALID_DATE;
			}
		}
	}

	/**
	 * Returns true as soon as one required field is empty. Address and city are always required,
	 * while site name and opening date are required only when editable. In read-only mode the
	 * opening date is still required when the selected status id is 1. Any exception during the
	 * status lookup skips that check.
	 */
	public boolean hasMissingInput() {
		// the opening date is required for status "1"
		try {
			String statusId = LocalizationUtils.getIdByName(context,
					"Site_Status", statusValues[statusSpinner
							.getSelectedItemPosition()]);
			if (statusId.equalsIgnoreCase("1")) {
				if (openingDateField.getText().length() <= 0) {
					return true;
				}
			}
		} catch (Exception exp) {
		}
		if (address.getText().length() <= 0) {
			return true;
		}
		if (city.getText().length() <= 0) {
			return true;
		}
		if (!readOnly) {
			if (siteName.getText().length() <= 0) {
				return true;
			}
		}
		if (!readOnly) {
			if (openingDateField.getText().length() <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a dialog to pick the closing date, starting on the given date or on now. When an
	 * opening date is set, it is the lower bound. Done stores the picked day, with the current
	 * time of day, in closingDate and writes it to the given view; Clear restores the placeholder
	 * and the sentinel. Dismissing the dialog any other way leaves closingDate unchanged.
	 */
	public void showClosingDatePicker(final TextView view, long date) {
		long millis;
		if (date > 0) {
			millis = date;
		} else {
			Calendar calSinceEpoch = Calendar.getInstance();
			calSinceEpoch.setTimeInMillis(System.currentTimeMillis());
			calSinceEpoch.set(Calendar.SECOND, 0);
			calSinceEpoch.set(Calendar.MILLISECOND, 0);
			millis = calSinceEpoch.getTimeInMillis();
		}
		final Dialog dialog = new Dialog(context);
		Calendar cal = Calendar.getInstance();
		Date mDate = new Date(millis);
		cal.setTime(mDate);
		int _year, _month, _day;
		dialog.setContentView(R.layout.date_picker_layout);
		datePicker = (DatePicker)dialog.findViewById(R.id.datePickerId);

		if (openingDate > 0) {
			datePicker.setMinDate(openingDate);
		}
		_year = cal.get(Calendar.YEAR);
		_month = cal.get(Calendar.MONTH);
		_day = cal.get(Calendar.DAY_OF_MONTH);
		datePicker.updateDate(_year, _month, _day);

		Button okButton = (Button)dialog.findViewById(R.id.okButton);
		okButton.setText(LocalizationUtils.getTranslatedString(context, "language", "button_done"));
		// the clear button resets the closing date to "optional"
		Button clear = (Button)dialog.findViewById(R.id.clearButton);
		clear.setText(LocalizationUtils.getOthersString(context,
				"vmife_clear"));
		clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closingDateField.setText(LocalizationUtils.getOthersString(context,
						"vmife_optional"));
				closingDateField.setTextColor(getResources().getColor(R.color.c3999999));
				closingDate = INVALID_DATE;
				dialog.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.clearFocus();

				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				int year = datePicker.getYear();
				Calendar calSinceEpoch = Calendar.getInstance();
				calSinceEpoch.set(year, month, day);
				calSinceEpoch.set(Calendar.MILLISECOND, 0);
				String span = StringUtils
						.formatDate(context, calSinceEpoch.getTimeInMillis());
				view.setText(span);
				closingDate = calSinceEpoch.getTimeInMillis();
				closingDateField.setTextColor(getResources().getColor(R.color.c333333));

				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
