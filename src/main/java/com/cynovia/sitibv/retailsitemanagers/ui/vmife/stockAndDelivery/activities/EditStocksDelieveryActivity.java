/*
 * Shows one editable row per delivery held in StockSubmitManager's delivery data, so the user can
 * change each delivered volume and delivery time, or mark a delivery as not arrived by setting its
 * volume to 0. onCreate loads the deliveries into readings, and populateTable builds the rows. The
 * submit button calls collectReadings, which copies each entry with its edited volume and time
 * into updatedReadings and returns a validation message. submitData then starts a thread whose
 * run() puts updatedReadings back into the delivery data and submits it. A row's position in the
 * table is the same as its entry's index in readings and in updatedReadings, and the code relies
 * on that match.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.vmife.stockAndDelivery.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config2.LocalizationUtils;
import app.cache.PageCacheManager;
import session.StockSubmitManager;
import app.event.EventEntry;
import errors.ServiceException;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity for editing previously filled stock readings
 */
public class EditStocksDelieveryActivity extends BaseActivity implements Runnable {
	/**
	 * Progress dialog created by submitData before the thread starts. run() dismisses it on the
	 * success path and in both catch blocks.
	 */
	private Dialog dialog;
	private TextView title, updateAt;
	private TableLayout detailsTable;
	private Button submitButton, cancelButton;
	private DatePicker pickerDate;
	private TimePicker pickerTime;
	/**
	 * Refers to this activity so the anonymous listeners can pass it as a Context.
	 */
	private EditStocksDelieveryActivity activity;

	/**
	 * Raw list of EventEntry objects. Edits are made on copies, so these originals stay available
	 * for undo values, capacities and delivery times.
	 */
	private ArrayList readings;
	/**
	 * Rebuilt from scratch on every collectReadings call, in table row order. run() hands it to
	 * the delivery data.
	 */
	private ArrayList updatedReadings;

	@Override
	public void onSessionStateChanged(boolean internetStatus) {
		super.onSessionStateChanged(internetStatus);
		if (!internetStatus) {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_reading_edit_activity);
		activity = this;
		readings = StockSubmitManager.getInstance().getDeliveryData().getDeliveries();

		initViews();
		populateTable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AppState.submissionStatusBar is a shared static field, so each resume points it back at
		// this screen's bar and attaches this activity as resend listener.
		PageCacheManager.getInstance(this).setListener(this);
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if (!AppState.isLoggedIn) {
			finish();
		}
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
	}

	private void initViews() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(this).setListener(this);
		ViewFinder viewFinder = new ViewFinder(this, this);
		title = viewFinder.findTitleTextView(R.id.stockReadingEditDetailsTitle1);
		updateAt = viewFinder.findTextView(R.id.stockReadingEditUpdateAt);
		updateAt.setText(LocalizationUtils.getOthersString(this, "vmife_confirm_del_info"));
		detailsTable = (TableLayout) findViewById(R.id.stockReadingEditDetailsTable);

		ViewFinder2 viewFinder2 = new ViewFinder2(this, this);
		submitButton = viewFinder2.findButton(R.id.stockReadingEditDetailsSubmit);
		submitButton.setText(LocalizationUtils.getOthersString(this, "vmife_confirm_del"));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty message means every row passed. Only the over-capacity message is
				// recognised, by comparing translated text, and the user may confirm past it. Any
				// other message, such as the empty-field one, only shows an alert.
				String saveStatus = collectReadings();
				if (StringUtils.isEmpty(saveStatus))
					submitData();
				else if (saveStatus.equals(LocalizationUtils.getTranslatedString(activity, "Others", "vmife_volume_max")))
					AppUtils.showConfirmDialog(activity, LocalizationUtils.getOthersString(activity, "WrongEntry_Title"), saveStatus, LocalizationUtils.getOthersString(activity,
							"Cancel"), LocalizationUtils.getOthersString(activity, "Ok"), null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							submitData();
						}
					});
				else
					AppUtils.showAlert(activity, LocalizationUtils.getOthersString(activity, "WrongEntry_Title"), saveStatus);
			}
		});

		cancelButton = viewFinder2.findButton(R.id.stockReadingEditDetailsCancel);
		cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel goes through onBackPressed, so it gets the same slide-right transition.
				onBackPressed();
			}
		});
	}

	// Returns an empty string when all rows are valid, otherwise the validation message
	private String collectReadings() {
		// Reads the rows in table order. The message is overwritten by later rows, and an empty
		// field stops the loop, so the empty-field message wins over an earlier over-capacity
		// message.
		String saveStatus = "";
		int numberOfRows = detailsTable.getChildCount();
		updatedReadings = new ArrayList();

		for (int index = 0; index < numberOfRows; index++) {
			View row = detailsTable.getChildAt(index);
			TextView date = (TextView) row.findViewById(R.id.stockEditDetailsRow1_Date);
			EditText reading = (EditText) row.findViewById(R.id.stockEditDetailsRowReading);
			// The date view's tag holds the delivery time in epoch milliseconds. populateTable
			// sets it first, and the date picker replaces it.
			long mDate = (Long) date.getTag();

			// Stops at the first empty field. updatedReadings is then only partly filled, but it
			// is not submitted because the message is not empty.
			if (reading.getText().toString().equals("")) {
				saveStatus = LocalizationUtils.getTranslatedString(this, "Others", "vmife_empty");
				break;
			}
			// Text that is not a number or is out of range makes Long.parseLong throw
			// NumberFormatException, and this method does not catch it.
			long num = Long.parseLong(reading.getText() + "");

			// For example, with capacity 5000 and 6000 entered, the warning is set but the copy
			// with 6000 is still added and the loop goes on. Confirming the dialog therefore
			// submits 6000.
			if (num > ((EventEntry) readings.get(index)).getCapacity()) {
				saveStatus = LocalizationUtils.getTranslatedString(this, "Others", "vmife_volume_max");
				// copy() keeps the entry in readings unchanged, which the undo overlay relies on
				// to restore the original volume.
				EventEntry tmpReading = ((EventEntry) readings.get(index)).copy();
				tmpReading.setVolume(num);
				tmpReading.setDeliveryTime(mDate);
				updatedReadings.add(tmpReading);
			} else {
				EventEntry tmpReading = ((EventEntry) readings.get(index)).copy();
				tmpReading.setVolume(num);
				tmpReading.setDeliveryTime(mDate);
				updatedReadings.add(tmpReading);
			}
		}
		return saveStatus;
	}

	/**
	 * reset only controls whether the title is set. The rows are appended either way.
	 */
	private void populateTable(boolean reset) {
		try {
			if (!reset)
				title.setText(AppState.currentSite.getName());
			int numberOfTanks = readings.size();
			for (int index = 0; index < numberOfTanks; index++) {
				// Each row is appended at the end of the loop body, in readings order. That keeps
				// child index equal to readings index, which both collectReadings and the delete
				// button depend on.
				TableRow mRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.stock_edit_row, null);
				ViewFinder2 viewFinder2 = new ViewFinder2(this);
				viewFinder2.setRoot(mRow);

				viewFinder2.findTextView(R.id.stockEditDetailsRowReading_title).setText(LocalizationUtils.getOthersString(activity, "vmife_del_volume") + ":");
				viewFinder2.findTextView(R.id.stockEditDetailsRow1_Date_Title).setText(LocalizationUtils.getOthersString(activity, "vmife_date_time") + ":");
				viewFinder2.findTextView(R.id.stockEditDetailsRow2Reading_Title).setText(LocalizationUtils.getOthersString(activity, "vmife_order_no") + ":");
				viewFinder2.findTextView(R.id.stockEditDetailsRow2Cacpicity_Title).setText(LocalizationUtils.getOthersString(activity, "vmife_capcaity") + ":");

				try {
					TextView tankTitle = viewFinder2.findTitleTextView(R.id.stockEditDetailsTankNumber);
					TextView tankName = viewFinder2.findTextView(R.id.stockEditDetailsTankName);
					TextView tankOrder = viewFinder2.findTextView(R.id.stockEditDetailsTankId);
					// Errors in these labels are caught here, so the rest of the row is still
					// built.
					tankTitle.setText(LocalizationUtils.getOthersString(this, "vmife_tank") + " " + ((EventEntry) readings.get(index)).getTankNumber());
					tankName.setText(((EventEntry) readings.get(index)).getTankName());
					tankOrder.setText(((EventEntry) readings.get(index)).getTankId() + "");
				} catch (Exception e) {
					e.printStackTrace();
				}

				ImageView deleteButton = (ImageView) mRow.findViewById(R.id.stockEditDetailsRowDelete);
				deleteButton.setVisibility(View.VISIBLE);
				// The index tag lets the click handler find its row and its readings entry.
				deleteButton.setTag(index);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is looked up by index when the button is clicked, not captured
						// when the row is built.
						final TableRow row = (TableRow) detailsTable.getChildAt((Integer) v.getTag());
						ViewFinder2 viewFinder2 = new ViewFinder2(activity);
						viewFinder2.setRoot(row);
						final LinearLayout layout = (LinearLayout) row.findViewById(R.id.stockDeleteLayout);
						// An alpha of 130 out of 255 makes the overlay partly transparent over the
						// row it covers.
						layout.getBackground().setAlpha(130);
						layout.bringToFront();
						// The overlay carries the same index so the undo handler can fetch the
						// original volume.
						layout.setTag(v.getTag());

						// Tapping the overlay undoes the deletion and restores the original volume
						layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Undo hides the overlay and restores the original volume from
								// readings. It does not touch the date text or its tag.
								v.setVisibility(View.GONE);
								EditText readingEdit = (EditText) row.findViewById(R.id.stockEditDetailsRowReading);
								readingEdit.setText(((EventEntry) readings.get((Integer) v.getTag())).getVolume() + "");
							}
						});
						layout.setVisibility(View.VISIBLE);

						try {
							viewFinder2.findTitleTextView(R.id.stockDeleteMessage).setText(LocalizationUtils.getOthersString(activity, "vmife_del_not_arrive"));
							viewFinder2.findTextView(R.id.stockDeleteSubMessage).setText(LocalizationUtils.getOthersString(activity, "vmife_del_undo"));
							// Marking as not arrived sets the volume to 0, and collectReadings
							// then submits 0 for this row.
							viewFinder2.findEditText(R.id.stockEditDetailsRowReading).setText("0");
							long mTime = ((EventEntry) readings.get((Integer) v.getTag())).getDeliveryTime();
							// The formatted time is split on spaces. The first token goes on its
							// own line and the next two follow it, so "A B C D" becomes "A\nB C "
							// and any fourth token is dropped.
							String time = StringUtils.formatDateTime(activity, mTime, "gmt", false);
							String[] split2 = time.split(" ");
							String date = "";
							if (split2 != null && split2.length > 0) {
								if (split2[0] != null) {
									date += split2[0] + "\n";
								}
								if (split2.length > 1 && split2[1] != null) {
									date += split2[1] + " ";
								}
								if (split2.length > 2 && split2[2] != null) {
									date += split2[2] + " ";
								}
							}

							if (date != null) {
								viewFinder2.findTextView(R.id.stockEditDetailsRow1_Date).setText(date);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				TextView date = viewFinder2.findTextView(R.id.stockEditDetailsRow1_Date);
				TextView lastReading = viewFinder2.findTextView(R.id.stockEditDetailsRow2LastReading);
				lastReading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				EditText reading = viewFinder2.findEditText(R.id.stockEditDetailsRowReading);
				// The field starts with the stored volume, and its tag is the row index.
				reading.setText(((EventEntry) readings.get(index)).getVolume() + "");
				reading.setTag(index);
				reading.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// When the field loses focus empty, it becomes "0". A field that is still
						// empty and focused at submit triggers the empty-field message instead.
						if (!hasFocus) {
							EditText tmpReading = (EditText) v;

							if (tmpReading.getText().toString().equals("")) {
								tmpReading.setText("0");
							}
						}
					}
				});
				viewFinder2.findTextView(R.id.stockEditDetailsCacpicity).setText(((EventEntry) readings.get(index)).getCapacity() + "");

				long mTime = ((EventEntry) readings.get(index)).getDeliveryTime();
				// The date is formatted in gmt and laid out across two lines, as the delete
				// handler does.
				String time = StringUtils.formatDateTime(this, mTime, "gmt", false);
				String[] split2 = time.split(" ");
				String date1 = "";
				if (split2 != null && split2.length > 0) {
					if (split2[0] != null) {
						date1 += split2[0] + "\n";
					}
					if (split2.length > 1 && split2[1] != null) {
						date1 += split2[1] + " ";
					}
					if (split2.length > 2 && split2[2] != null) {
						date1 += split2[2] + " ";
					}
				}

				String date2 = "";
				if (split2 != null && split2.length > 0) {
					if (split2[0] != null) {
						date2 += split2[0] + " ";
					}
					if (split2.length > 1 && split2[1] != null) {
						date2 += split2[1] + " ";
					}
					if (split2.length > 2 && split2[2] != null) {
						date2 += split2[2] + " ";
					}
				}

				if (date1 != null && date2 != null) {
					date.setText(date1);
					// The row is added only here. An exception not caught inside the loop body
					// jumps to the outer catch, so that row and every later row are left out.
					date.setTag(((EventEntry) readings.get(index)).getDeliveryTime());
					date.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long mTag = (Long) v.getTag();
							// The current tag value, possibly already changed by an earlier pick,
							// becomes the picker's starting point.
							showDateTimePicker((TextView) v, mTag);

						}
					});
					// The order number goes into the view named lastReading, whose text size is
					// set to 20sp above.
					lastReading.setText(((EventEntry) readings.get(index)).getOrderNumber());
					detailsTable.addView(mRow);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDateTimePicker(final TextView dateText, long time) {
		final Dialog pickerDialog = new Dialog(this);
		Calendar mCalendar = Calendar.getInstance();
		Date mDate = new Date(time);
		mCalendar.setTime(mDate);
		// Setting the zone after setTime keeps the instant but reads the fields in UTC. So a
		// stored time of 00:30 UTC preselects hour 0, whatever the device zone is.
		mCalendar.setTimeZone(TimeZone.getTimeZone("utc"));
		pickerDialog.setContentView(R.layout.date_time_layout);
		pickerDate = (DatePicker) pickerDialog.findViewById(R.id.exceptionalDatePicker);

		// Preselect the stored date and time
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);

		pickerDate.updateDate(year, month, day);

		pickerTime = (TimePicker) pickerDialog.findViewById(R.id.exceptionaltimePicker);
		// The 24-hour clock follows the device's time-format setting.
		pickerTime.setIs24HourView(DateFormat.is24HourFormat(this));
		pickerTime.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		pickerTime.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
		Button doneButton = (Button) pickerDialog.findViewById(R.id.exceptionaltimePickerOK);
		doneButton.setText(LocalizationUtils.getTranslatedString(this, "language", "button_done"));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus first makes the pickers commit values typed into their fields
				// before they are read.
				pickerTime.clearFocus();
				pickerDate.clearFocus();

				int day = pickerDate.getDayOfMonth();
				int month = pickerDate.getMonth();
				int year = pickerDate.getYear();
				int hour = pickerTime.getCurrentHour();
				int minute = pickerTime.getCurrentMinute();

				// The picked fields are read in the device's default zone, not UTC. set() leaves
				// seconds and milliseconds from the current time, so the stored millis carry them.
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day, hour, minute);

				// Formatted with an empty zone argument, unlike the "gmt" used when building rows.
				String date = StringUtils.formatDateTime(activity, calendar.getTime().getTime(), "", false);
				String date1 = "";
				String[] split2 = date.split(" ");
				if (split2 != null && split2.length > 0) {
					if (split2[0] != null) {
						date1 += split2[0] + "\n";
					}
					if (split2.length > 1 && split2[1] != null) {
						date1 += split2[1] + " ";
					}
					if (split2.length > 2 && split2[2] != null) {
						date1 += split2[2] + " ";
					}
				}
				dateText.setText(date1);
				// Updating the tag is what makes collectReadings submit the newly picked time.
				dateText.setTag(calendar.getTime().getTime());
				pickerDialog.dismiss();
			}
		});
		pickerDialog.show();
	}

	@Override
	public void run() {
		try {
			// The deliveries are replaced with the edited copies before submit, so submit sends
			// the changed volumes and times.
			StockSubmitManager.getInstance().getDeliveryData().setDeliveries(updatedReadings);
			StockSubmitManager.getInstance().submit(activity, false);
			AppUtils.showAlertAndGoBack(this, LocalizationUtils.getOthersString(this, "Confirm_Title"), LocalizationUtils.getOthersString(this, "vmife_conf_stock"),
					LocalizationUtils.getOthersString(this, "Ok"));
			dialog.dismiss();
		} catch (ServiceException e) {
			// The error code is shown as the alert title, unless it is negative, in which case the
			// title is empty.
			String message = e.getErrorCode() + "";
			if (e.getErrorCode() < 0) {
				message = "";
			}
			AppUtils.showAlert(activity, message, e.getErrorMessage());
			dialog.dismiss();
		} catch (Exception e) {
			AppUtils.showError(e, this, true);
			dialog.dismiss();
		}
	}

	private void submitData() {
		try {
			// The dialog is stored in the field before the thread starts, because run() dismisses
			// it through that field.
			dialog = ProgressDialog.show(activity, "", LocalizationUtils.getOthersString(activity, "Submit_Data") + "...", false);
			new Thread(this).start();
		} catch (Exception e) {
			AppUtils.showError(e, this, true);
		}
	}
}
