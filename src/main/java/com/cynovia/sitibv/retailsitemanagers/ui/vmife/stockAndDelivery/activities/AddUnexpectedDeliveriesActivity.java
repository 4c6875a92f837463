/*
 * Lets a site manager record unexpected fuel deliveries, one row per tank in the current stock
 * session, and submit them. onCreate loads the tanks and builds one editable row per tank. On
 * submit, collectReadings turns the rows into copied tank entries, checking that each volume is
 * filled in and within capacity. submitData then shows a progress dialog and starts a thread that
 * runs run(), which sends the copies through StockSubmitManager. Rows and tanks share the same
 * index, which the collection step relies on.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;

import app.event.EventEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;
import session.StockSubmitManager;

@SuppressLint("InflateParams")
public class AddUnexpectedDeliveriesActivity extends BaseActivity implements Runnable{
	
	/**
	 * Holds the session's EventEntry objects; row i of rowTable always describes tanks.get(i).
	 */
	private ArrayList tanks;
	private AddUnexpectedDeliveriesActivity activity;
	private TextView titleText;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Created in submitData and dismissed by run() on every path, so it must exist before the
	 * worker thread starts.
	 */
	private Dialog progressDialog;
	private Button cancelButton;
	private Button submitButton;
	private TextView updateAtLabel;
	private TableLayout rowTable;
	
	/**
	 * Rebuilt from scratch by each collectReadings call and read by run(), so it always holds the
	 * last collected set.
	 */
	private ArrayList updatedTanks;
	
	private Button rowSubmitButton;
	private Button rowCancelButton;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-right transition for both the back key and the row cancel button, which
		// calls this method.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_reading_edit_activity);
		activity=this;
		// Must be loaded before setupViews and populateRows, since both read the rows that follow
		// from this list.
		tanks = StockSubmitManager.getInstance().getStockSession().getTanks();
		setupViews();
		populateRows(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageCacheManager.getInstance(this).setListener(this);
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		// If the app is no longer active when the screen comes back, it closes at once instead of
		// showing stale data.
		if(!AppState.isActive){
			finish();
		}

		SubmissionStatusBar bar = AppState.submissionStatusBar;
		if (bar != null)
			bar.attachResendListener(this);
	}

	@Override
	public void onSessionStateChanged(boolean isHealthy) {
		super.onSessionStateChanged(isHealthy);
		if(!isHealthy){
			finish();
		}
	}
	@Override
	public void run() {
		// Runs on the thread started by submitData. The progress dialog is dismissed on success
		// and in both failure branches.
		try {
			StockSubmitManager.getInstance().getStockSession().submitReadings(updatedTanks);
			StockSubmitManager.getInstance().confirmSubmit(activity, false);
			AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(AddUnexpectedDeliveriesActivity.this, "Confirm_Title"), LocalizationUtils.getOthersString(AddUnexpectedDeliveriesActivity.this, "vmife_conf_stock"), LocalizationUtils.getOthersString(AddUnexpectedDeliveriesActivity.this, "Ok"));
			progressDialog.dismiss();
		} catch(ServiceException e){
			// A negative service code is treated as having no code, so the alert shows an empty
			// title and only the message.
			String msg = ""+e.getCode();
			if(e.getCode()<0) msg="";
			AppUtils.showAlert(this,msg, e.getErrorMessage());
			progressDialog.dismiss();
		}catch (Exception e) {
			AppUtils.showError(e, this, true);
			progressDialog.dismiss();
		}
	}
	private void setupViews() {
		// Sets a policy on the calling thread that permits all operations, so the StrictMode
		// checks do not flag calls made from this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		
		PageCacheManager.getInstance(this).setListener(this);
		
		cancelButton = (Button) findViewById(R.id.stockReadingEditDetailsCancel);
		cancelButton.setText(LocalizationUtils.getOthersString(this,"Cancel"));
		// The activity itself is registered as click listener here.
		cancelButton.setOnClickListener(this);
		
		submitButton = (Button) findViewById(R.id.stockReadingEditDetailsSubmit);
		submitButton.setText(LocalizationUtils.getOthersString(this,"Submit_Button"));
		submitButton.setOnClickListener(this);
		
		ViewFinder viewFinder = new ViewFinder(AddUnexpectedDeliveriesActivity.this, this);
		titleText = viewFinder.findTitleText(R.id.stockReadingEditDetailsTitle1);
		
		updateAtLabel = viewFinder.findText(R.id.stockReadingEditUpdateAt);
		updateAtLabel.setText(LocalizationUtils.getOthersString(this, "vmife_del_enter"));
		rowTable = (TableLayout) findViewById(R.id.stockReadingEditDetailsTable);
		
		ViewFinder2 vFinder = new ViewFinder2(activity, this);
		// Uses the same view id as submitButton. The handler below decides between confirm, reject
		// and submit from the text that collectReadings returns.
		rowSubmitButton = vFinder.findButton(R.id.stockReadingEditDetailsSubmit);
		rowSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String error = collectReadings();
				// Over capacity is the only error the user may override: pressing Ok in the
				// confirm dialog submits the entries, over-capacity values included.
				if ((error != null) && (error.equalsIgnoreCase(LocalizationUtils.getOthersString(activity, "vmife_volume_max")))) {
					AppUtils.showConfirmDialog(activity,LocalizationUtils.getOthersString(activity, "WrongEntry_Title"), error, LocalizationUtils.getOthersString(activity, "Cancel"), LocalizationUtils.getOthersString(activity, "Ok"), null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitData();
						}
					});
				} else if ((error != null) && (!error.equals(""))) {
					// Any other error is only shown. Nothing is submitted until the entries are
					// corrected.
					AppUtils.showAlert(activity,LocalizationUtils.getOthersString(activity, "WrongEntry_Title"), error);
				} else {
					submitData();
				}
			}

		});
		// find cancel view button
		rowCancelButton = vFinder.findButton(R.id.stockReadingEditDetailsCancel);
		// Cancel does the same as the back key, so no entries are kept.
		rowCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void submitData() {
		try {
			// The dialog is not cancelable, so it stays until run() dismisses it.
			progressDialog = ProgressDialog.show(this, "", 	LocalizationUtils.getOthersString(AddUnexpectedDeliveriesActivity.this, "Submit_Data")+ "...", false);
			Thread thread = new Thread((Runnable) this);
			thread.start();
		} catch (Exception e) {
			AppUtils.showError(e, this, true);
		}
	}
	/**
	 * Returns an empty string when every row is valid, otherwise a localized error text. Each row
	 * is matched to its tank by position, so the table must contain only the rows that
	 * populateRows added.
	 */
	private String collectReadings() {
		int count = rowTable.getChildCount();
		updatedTanks = new ArrayList();
		String err = "";
		for (int i = 0; i < count; i++) {
			View row = rowTable.getChildAt(i);
			TextView date = (TextView) row.findViewById(R.id.stockEditDetailsRow1_Date);
			// The tag was set as a boxed long by populateRows or the date picker, so this unboxing
			// gives the chosen time in milliseconds.
			long millis = (Long) date.getTag();
			EditText newReading = (EditText) row.findViewById(R.id.stockEditDetailsRowReading);
			long reading = 0;
			EditText editText = (EditText) row.findViewById(R.id.stockEditDetailsRow2LastReading);
			// A row with an empty volume stops collection. Rows after it are
			// not added, and the empty-entry message is returned.
			if(newReading.getText().toString().equals("")){
				err = LocalizationUtils.getTranslatedString(this, "Others", "vmife_empty");
				break;
			}
			else
				reading = Long.parseLong("" + newReading.getText());
			// Over capacity does not stop collection: the entry is still copied and the loop goes
			// on. err keeps the last problem found, so a later empty row replaces the
			// over-capacity text with the empty-entry text.
			if (reading > (((EventEntry) (tanks.get(i))).getCapacity())) {
				err = LocalizationUtils.getTranslatedString(this, "Others", "vmife_volume_max");
				// A copy is changed, so the session's own entries stay untouched until submission.
				EventEntry update = ((EventEntry) (tanks.get(i))).copy();
				// Set data collected
				update.setReading(reading);
				update.setDateMillis(millis);
				update.setOrderNo(editText.getText().toString());
				updatedTanks.add(update);
			} else {
				EventEntry update = ((EventEntry) (tanks.get(i))).copy();
				// Set data collected
				update.setReading(reading);
				update.setDateMillis(millis);
				update.setOrderNo(editText.getText().toString());
				updatedTanks.add(update);
			}
		}
		return err;
	}
	/**
	 * Builds one inflated row per tank. An exception anywhere outside the tank-details block ends
	 * the loop, so later tanks get no row.
	 */
	private void populateRows(boolean isRefresh) {
		try {
			if (!isRefresh)
				titleText.setText(AppState.currentSite.getName());
			int count = tanks.size();
			for (int i = 0; i < count; i++) {
				// Find table row view
				TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.stock_unexpected_row, null);
				ViewFinder2 vFinder = new ViewFinder2(this);
				vFinder.setRootView(row);
				// find titles
				TextView updateAt = vFinder.findTextView(R.id.stockEditDetailsRowReading_title);
				updateAt.setText(LocalizationUtils.getOthersString(activity,"vmife_del_volume")+":");
				TextView updatedAt1 = vFinder.findTextView(R.id.stockEditDetailsRow1_Date_Title);
				updatedAt1.setText(LocalizationUtils.getOthersString(activity, "vmife_date_time")+":");
				TextView updatedAt2 = vFinder.findTextView(R.id.stockEditDetailsRow2Reading_Title);
				updatedAt2.setText(LocalizationUtils.getOthersString(activity, "vmife_order_no")+":");
				TextView capacity = vFinder.findTextView(R.id.stockEditDetailsRow2Cacpicity_Title);
				capacity.setText(LocalizationUtils.getOthersString(activity, "vmife_capcaity")+":");
				// tank details
				try {
					TextView tankNumber = vFinder.findTankTextView(R.id.stockEditDetailsTankNumber);
					TextView tankName = vFinder.findTextView(R.id.stockEditDetailsTankName);
					TextView tankId = vFinder.findTextView(R.id.stockEditDetailsTankId);
					tankNumber.setText(LocalizationUtils.getOthersString(this, "vmife_tank")+" "+((EventEntry) tanks.get(i)).getTankNumber());
					tankName.setText(((EventEntry) tanks.get(i)).getTankName());
					tankId.setText(""+((EventEntry) tanks.get(i)).getTankId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Get views
				TextView date = vFinder.findTextView(R.id.stockEditDetailsRow1_Date);
				// Find order number field
				TextView orderNoText = vFinder.findView(R.id.stockEditDetailsRow2LastReading);
				EditText newReading = vFinder.findEditText(R.id.stockEditDetailsRowReading);
				newReading.setText(""+ ((EventEntry) tanks.get(i)).getReading());
				// Stores the tank index on the field.
				newReading.setTag(i);
				// When the field loses focus while empty it becomes "0". A field that still has
				// focus at submit time stays empty and is rejected by collectReadings.
				newReading.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							EditText edit = (EditText) v;
							if (edit.getText().toString().equals("")) {
								edit.setText("0");
							}
						}
					}
				});
				TextView capacityValue = vFinder.findTextView(R.id.stockEditDetailsCacpicity);
				capacityValue.setText(""+((EventEntry)tanks.get(i)).getCapacity());
				// format date
				String dat1 = "";
				String dat2 = "";
				long dateMillis = ((EventEntry) (tanks.get(i))).getDateMillis();
				String dat = StringUtils.formatDateString(this, dateMillis, "", false);
				// Splits the formatted date on spaces. For three parts "a b c", dat1 becomes "a",
				// a line break, then "b c ", so the date shows on one line and the rest on the
				// next.
				String[] split = dat.split(" ");
				if ((split != null) && (split.length > 0)) {
					if (split[0] != null)
						dat1 += split[0] + "\n";
					if ((split.length > 1) && (split[1] != null))
						dat1 += split[1] + " ";
					if ((split.length > 2) && (split[2] != null))
						dat1 += split[2] + " ";
				}
				if ((split != null) && (split.length > 0)) {
					if (split[0] != null)
						dat2 += split[0] + " ";
					if ((split.length > 1) && (split[1] != null))
						dat2 += split[1] + " ";
					if ((split.length > 2) && (split[2] != null))
						dat2 += split[2] + " ";
				}
				if ((dat1 == null) || (dat2 == null))
					return;
				date.setText(dat1);
				// The tag is the source of truth for the time: collectReadings and the picker read
				// it, not the displayed text.
				date.setTag(dateMillis);
				date.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView k = (TextView) v;
						long millis = (Long) k.getTag();
						showDateTimePicker(k,millis);
					}
				});
				orderNoText.setText(((EventEntry) (tanks.get(i))).getOrderNo());
				rowTable.addView(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a dialog set to the given time. On Done it writes the picked time into the view's tag
	 * and its text. The pickers are stored in fields, so the Done handler reads the pickers of the
	 * dialog opened last.
	 */
	public void showDateTimePicker(final TextView tv, long time) {
		final Dialog dialog = new Dialog(this);
		final Calendar c = Calendar.getInstance();
		Date date = new Date(time);
		c.setTime(date);
		dialog.setContentView(R.layout.date_time_layout);
		datePicker = (DatePicker) dialog.findViewById(R.id.exceptionalDatePicker);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		datePicker.updateDate(year, month, day);
		timePicker = (TimePicker) dialog.findViewById(R.id.exceptionaltimePicker);
		// Follows the device's 12 or 24 hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		Button done = (Button) dialog.findViewById(R.id.exceptionaltimePickerOK);
		done.setText(LocalizationUtils.getTranslatedString(this, "language", "button_done"));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timePicker.clearFocus();
				datePicker.clearFocus();
				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				int year = datePicker.getYear();
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				Calendar calendar = Calendar.getInstance();
				// Calendar and DatePicker both count months from zero, so the month passes through
				// unchanged. Seconds and milliseconds are not set here, so they keep the values of
				// the moment the button was pressed.
				calendar.set(year, month, day, hour, minute);
				String dat = "";
				dat = StringUtils.formatDateString(activity, calendar.getTime().getTime(), "", false);
				String[] split = dat.split(" ");
				dat = "";
				if ((split != null) && (split.length > 0)) {
					if (split[0] != null)
						dat += split[0] + "\n";
					if ((split.length > 1) && (split[1] != null))
						dat += split[1] + " ";
					if ((split.length > 2) && (split[2] != null))
						dat += split[2] + " ";
				}
				// Replaces the stored milliseconds, so the next submit uses the picked time.
				tv.setTag(calendar.getTime().getTime()); 
				tv.setText(dat);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
