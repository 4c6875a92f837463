/*
 * Edits the opening-hour rows of one weekday, for shop hours or forecourt hours depending on an
 * intent flag, and writes them back into the edited document or edited request held by the
 * StockManager singleton. onCreate reads the day index, builds up to maxRowCount table rows from
 * that day's stored addresses, and wires the add, reset, apply and apply-to-all buttons. Each
 * row's from and to labels open a 24-hour picker that writes the chosen time into the label's tag
 * and text. Saving runs collectEntries to turn the rows into validated Address entries, then
 * saveDay stores them on one day or on every day and leaves the screen. The table's child order,
 * the delete icons' index tags and the static maxRowCount are the state these methods share.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.tradingHours;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.Logger2;
import app.core.StringUtils;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.model2.Address;
import app.model2.Stop;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import app.stock.sync.StockManager;
import app.cache.PageCacheManager;
import app.site.manager.ShopHoursCache;

/**
 * Rows are inflated with a null parent and only attached later with addView, so the inflate-params
 * lint warning is suppressed for the class.
 */
@SuppressLint("InflateParams")
public class OpeningHoursEditActivity extends BaseActivity {

	private TextView titleView, updatedView, messageView, subtitleView;
	private TableLayout detailsTable;
	private Button addButton, applyToAllButton, backButton, resetButton, applyButton;

	/**
	 * Position of the edited day in the steps list; it is read from the intent extras in initViews
	 * and indexes the edited, base, current and original step lists alike.
	 */
	private int dayIndex = 0;
	/**
	 * Text shown in both labels of a freshly added row; collectEntries accepts "00:00" to "00:00"
	 * as a valid zero-time entry.
	 */
	private final String defaultTime = "00:00";
	private String dayName = "";
	/**
	 * True when the intent flag says shop opening hours are edited, which switches every read and
	 * write to the edited document instead of the edited request.
	 */
	boolean isShopHours = false;
	/**
	 * Static, so the limit set by one screen persists into the next until onCreate or loadRows
	 * assigns 3 (multiple trading hours allowed) or 1.
	 */
	static int maxRowCount = 3;
	private RelativeLayout toggleContainer;
	private ImageView applyToggleButton;
	private TextView toggleMessageView;
	private Context appContext;
	
	// Time picker
	private View selectedView;
	private TimePicker timePicker;
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	/**
	 * Set back to true whenever the dialog with id 999 is built; only the done button clears it,
	 * so the time listener ignores callbacks from any other path.
	 */
	private boolean timeSetPending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.trading_hours_edit_details);

		// Must be read before initViews and loadRows, because both choose between document and
		// request from this flag.
		isShopHours = this.getIntent().getBooleanExtra("isShopOpeningHours",false);
		appContext = getApplicationContext();

		try {

			// initViews also sets dayIndex, which loadRows needs, so this order is required.
			initViews();
			loadRows(false);
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addRow();
				}
			});

			// draw buttons
			boolean isMultipleOpeningHours = ShopHoursCache.getInstance(
					getApplicationContext()).hasMultipleTradingHours(
							AppState.loadSiteDetails(OpeningHoursEditActivity.this).getCountryCode());

			if (isMultipleOpeningHours) {

				addButton.setVisibility(View.VISIBLE);
				maxRowCount = 3;

			} else {
				addButton.setVisibility(View.GONE);
				maxRowCount = 1;

			}

			// apply to all button
			applyToAllButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmSaveAll();
				}
			});

			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goBack();
				}
			});

			// reset button
			resetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					resetRows();
				}
			});

			// apply button for the selected day
			applyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveCurrentDay();
				}
			});

		} catch (Exception ex) {
		}

	}

	private void goBack() {

		onBackPressed();
	}

	/**
	 * Asks for confirmation before overwriting every day when at least one day already holds time
	 * entries; when all days are empty it saves straight away.
	 */
	private void confirmSaveAll() {

		// check whether any day already has time entries
		boolean hasMultiple = false;
		int stopCount = 0;

		if (isShopHours) {
			stopCount = StockManager.getInstance().getEditedDocument().getSteps().size();
		} else {

			stopCount = StockManager.getInstance().getEditedRequest().getSteps().size();
		}

		// hasMultiple becomes true as soon as any day has at least one address, for example when
		// only the third day has one entry.
		if (isShopHours) {

			for (int i = 0; i < stopCount; i++) {

				if (StockManager.getInstance().getEditedDocument().getSteps().get(i).getAddresses().size() > 0) {

					hasMultiple = true;
					break;
				}
			}

		} else {

			for (int i = 0; i < stopCount; i++) {

				if (StockManager.getInstance().getEditedRequest().getSteps().get(i).getAddresses().size() > 0) {

					hasMultiple = true;
					break;
				}
			}
		}

		if (hasMultiple) {

			// Cancel only closes the dialog and leaves every day unchanged.
			DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};

			DialogInterface.OnClickListener continueAction = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					saveAllDays();
				}
			};

			AppUtils.showConfirmDialog(this,
					LocalizationUtils.getTranslatedString(this,"Others","Confirm_Title"),
					LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.tradingHoursAlert3),
					LocalizationUtils.getTranslatedString(this,"Others","Cancel"),
					LocalizationUtils.getTranslatedString(this,"Others","Continue"), cancelAction, continueAction);

		} else {

			saveAllDays();
		}
	}

	// validate the entries and apply them to every day
	private void saveAllDays() {

		try {

			ArrayList<Address> list = new ArrayList<Address>();
			String resultMessage = collectEntries(list);

			if (StringUtils.isEmpty(resultMessage)) {

				// save hours for all days of week

				int stopCount = 0;

				if (isShopHours) {
					stopCount = StockManager.getInstance().getEditedDocument().getSteps().size();
				} else {

					stopCount = StockManager.getInstance().getEditedRequest().getSteps().size();
				}

				// saveDay is given the same list object for each day, so every step receives the
				// same collected entries.
				for (int i = 0; i < stopCount; i++) {

					saveDay(i, list);
				}

			} else {

				// show the validation message to the user
				AppUtils.showAlert(this, LocalizationUtils.getOthersString(this,"WrongEntry_Title"),
						resultMessage);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates the table and stores the result only on the day being edited.
	 */
	private void saveCurrentDay() {

		try {

			ArrayList<Address> list = new ArrayList<Address>();
			String resultMessage = collectEntries(list);

			if (StringUtils.isEmpty(resultMessage)) {

				// save hours for the selected day
				saveDay(dayIndex, list);

			} else {

				// show the validation message to the user
				AppUtils.showAlert(this, LocalizationUtils.getOthersString(this,"WrongEntry_Title"),
						resultMessage);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Temporarily puts a copy of the unedited day into the edited copy so loadRows shows the
	 * original hours, then restores the saved edited step, so the reset changes only the table,
	 * not the stored data.
	 */
	private void resetRows() {

		// show the original hours, then restore the edited copy
		if (isShopHours) {

			Stop tempStop = StockManager.getInstance().getEditedDocument().getSteps().get(
					dayIndex).copy();
			StockManager.getInstance().getEditedDocument().replaceStep(dayIndex,
					(StockManager.getInstance().hasBaseDocument() ? StockManager.getInstance().getBaseDocument() : StockManager.getInstance().getCurrentDocument()).getSteps().get(dayIndex).copy());

			clearRows(detailsTable);
			// With isReset true, loadRows rebuilds only the rows and leaves the title and subtitle
			// as they are.
			loadRows(true);

			StockManager.getInstance().getEditedDocument().replaceStep(dayIndex, tempStop.copy());

		} else {

			Stop tempStop = StockManager.getInstance().getEditedRequest().getSteps().get(
					dayIndex).copy();
			StockManager.getInstance().getEditedRequest().replaceStep(dayIndex,
					StockManager.getInstance().getOriginalRequest().getSteps().get(dayIndex).copy());

			clearRows(detailsTable);
			loadRows(true);

			StockManager.getInstance().getEditedRequest().replaceStep(dayIndex, tempStop.copy());
		}

	}

	private void clearRows(TableLayout table) {

		table.removeAllViews();
	}

	private void initViews() {

		// Relaxes the strict-mode policy of the calling thread so that disk or network work
		// started from this screen's UI thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The status bar and the page cache listener are global; onResume registers them again
		// each time this screen returns to the front.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(this).setListener(this);

		ViewFinder v1 = new ViewFinder(this, this);
		titleView = v1.findTextView(R.id.tradingHoursEditDetailsTitle1);
		subtitleView = v1.findButton(R.id.tradingHoursEditDetailsSubTitle1);
		detailsTable = (TableLayout) this.findViewById(R.id.tradingHoursEditDetailsTable);
		updatedView = (TextView) this.findViewById(R.id.tradingHoursSubTitle3);
		messageView = (TextView) this.findViewById(R.id.tradingHoursSubTitle4);

		ViewFinder2 v = new ViewFinder2(this, this);
		addButton = v.findButton(R.id.tradingHoursEditDetailsAdd);
		applyToAllButton = v.findButton(R.id.tradingHoursEditDetailsApplyToAll);
		backButton = v.findButton(R.id.tradingHoursEditDetailsBack);
		resetButton = v.findButton(R.id.tradingHoursEditDetailsReset);
		applyButton = v.findButton(R.id.tradingHoursEditDetailsApply);

		updatedView = v.wrapTextView(updatedView);
		messageView = v.wrapTextView(messageView);

		messageView.setText(LocalizationUtils.getOthersString(this,"smd_openinghours_edit_msg"));
		titleView.setText(StockManager.getInstance().getSession().getName());

		// Template with {date} and {time} placeholders; the template is kept in the view's tag and
		// StringUtils.formatDateTime fills it from the source's start time.
		String uStr = LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} "
				+ LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt) + " {time}";

		updatedView.setTag(uStr);

		// Shop hours use the base document when present, else the current document; forecourt
		// hours use the original request.
		if (isShopHours) {

			updatedView.setText(StringUtils.formatDateTime(this,
					(StockManager.getInstance().hasBaseDocument() ? StockManager.getInstance().getBaseDocument() : StockManager.getInstance().getCurrentDocument()).getStartedAt(), updatedView.getTag().toString(), "{date}",
					"{time}"));

		} else {

			updatedView.setText(StringUtils.formatDateTime(this,
					StockManager.getInstance().getOriginalRequest().getStartedAt(), updatedView.getTag().toString(), "{date}",
					"{time}"));
		}

		// Localized Texts
		try {

			addButton.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdOpeningHoursAddButton));
			applyToAllButton.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdOpeningHoursApplyButton));
			resetButton.setText(LocalizationUtils.getOthersString(this,"smd_back"));
			resetButton.setText(LocalizationUtils.getOthersString(this,"Reset"));
			applyButton.setText(LocalizationUtils.getOthersString(this,"smd_apply"));
			backButton.setText(LocalizationUtils.getOthersString(this,"smd_back"));

		} catch (Exception ex) {
		}

		// Get Selected Day
		dayIndex = getIntent().getExtras().getInt(Constants.selectedRowKey);
		selectedView = null;
		// apply-to-shop-hours toggle button
		toggleContainer = (RelativeLayout) this.findViewById(R.id.toggleLayoutContainer);
		toggleMessageView = v1.findTextView(R.id.textViewToggleMessage);
		toggleMessageView.setText(LocalizationUtils.getOthersString(this,"Apply_this_to_shop_opening_hour"));
		applyToggleButton = (ImageView) this.findViewById(R.id.imageViewApplyOpeningHoursToggleButton);
		applyToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));

		// The toggle for copying these hours to shop opening hours is shown only when forecourt
		// hours are edited and the country setting allows it.
		if(isShopHours==false && ShopHoursCache.getInstance(this).showsShopOpeningHours(AppState.getSiteDetails().getCountryCode()))	{

			toggleContainer.setVisibility(View.VISIBLE);
		} 
		else	{

			toggleContainer.setVisibility(View.GONE);
		}

		applyToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toggle keeps no separate flag; its state is read back by comparing the shown
				// drawable's constant state with switch_on and switch_off.
				Drawable.ConstantState cs = applyToggleButton.getDrawable().getConstantState();

				if(cs.equals(getDrawable(R.drawable.switch_on).getConstantState())){

					applyToggleButton.setImageDrawable(getDrawable(R.drawable.switch_off));
				} 

				else if (cs.equals(getDrawable(R.drawable.switch_off).getConstantState())){

					// Turning the toggle on shows a message and immediately copies the current
					// rows through applyToDay; turning it off only changes the image.
					showToggleMessage();
					applyToggleButton.setImageDrawable(getDrawable(R.drawable.switch_on));
					applyToDay();
				}
			}
		});
	}

	/**
	 * An empty list is replaced by one placeholder Address whose four fields each hold the
	 * delimiter string twice, so a stored day is never left with zero entries.
	 */
	private void saveDay(int dayIndex, ArrayList<Address> addresses) {

		// if the day does not have time entries, put an empty entry
		if (addresses.size() == 0) {

			// placeholder text for an empty time
			String delimiter = getString(R.string.tradingHoursEditDetailsAdd_delimiter);
			String dt = delimiter + delimiter;

			addresses.add(new Address(dt, dt, dt, dt));
		}

		if (isShopHours) {

			Stop doc = StockManager.getInstance().getEditedDocument().getSteps().get(dayIndex);
			doc.setAddresses(addresses);

		} else {

			Stop req = StockManager.getInstance().getEditedRequest().getSteps().get(dayIndex);
			req.setAddresses(addresses);
		}

		// Every call leaves the screen through onBackPressed after writing.
		onBackPressed();
	}

	/**
	 * Builds a new Stop with the selected day's id and the validated rows and hands it to
	 * updateMatchingItem. It always reads the edited request, which matches the toggle only being
	 * visible for forecourt hours.
	 */
	private void applyToDay() {
		ArrayList<Address> currentDayHours = new ArrayList<Address>();

		String validationResult = collectEntries(currentDayHours);
		if(StringUtils.isEmpty(validationResult)){

			Stop currentDay = new Stop();

			Stop selectedStop = StockManager.getInstance().getEditedRequest().getSteps().get(dayIndex);
			int day = selectedStop.getId();
			currentDay.setId(day);
			currentDay.setAddresses(currentDayHours);
			StockManager.getInstance().updateMatchingItem(currentDay);

		}
		else {

			// Validation errors here are shown with the application context rather than the
			// activity.
			AppUtils.showSimpleAlert(appContext, LocalizationUtils.getOthersString(this,"WrongEntry_Title"), validationResult);
		}
	}

	private void addRow() {

		// Once the table holds maxRowCount rows, a click on add does nothing.
		if (detailsTable.getChildCount() < maxRowCount)	{

			TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.trading_hours_edit_details_row, null);

			ViewFinder2 v = new ViewFinder2(this);
			v.bindRow(row);

			TextView titleText = v.findTitleView(R.id.tradingHoursEditDetailsRowTitle);
			TextView fromText = v.findTextView(R.id.tradingHoursEditDetailsRowFromTitle);
			TextView toText = v.findTextView(R.id.tradingHoursEditDetailsRowToTitle);

			try {
				titleText.setText(isShopHours ? LocalizationUtils.getOthersString(this,"Shop_opens") : 
					LocalizationUtils.getOthersString(this,"Forecourt_opens"));
				fromText.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdFrom));
				toText.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdTo));
			} catch (Exception ex) {
			}

			TextView from = v.findTextView(R.id.tradingHoursEditDetailsRowFrom);
			TextView to = v.findTextView(R.id.tradingHoursEditDetailsRowTo);
			ImageView deleteImage = (ImageView) row.findViewById(R.id.tradingHoursEditDetailsRowDelete);

			// The delete tag is the row's future child index: the child count before addView, for
			// example 1 when one row exists.
			deleteImage.setTag(detailsTable.getChildCount());

			from.setText(defaultTime);
			to.setText(defaultTime);

			from.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selectedView = v;

					String t[] = null;

					try {
						t = v.getTag().toString().split(":");
					} catch (Exception ex) {
						t = new String[] { "0", "0" };
					}

					// preset the picker with the time of the clicked view
					Long now = null;

					// Parses the label as HH:mm to preset the picker; for "08:30" the Date holds
					// 08:30 of the epoch day, and showTimePickerDialog reads hour 8 and minute 30
					// back from it. If parsing fails, the current time is used.
					DateFormat formatter = new SimpleDateFormat("HH:mm");
					Date curDate = new Date();
					try {
						curDate = formatter.parse(((TextView) v).getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					now = curDate.getTime();

					showTimePickerDialog((TextView) v, now);

				}
			});

			to.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selectedView = v;

					String t[] = null;

					try {
						t = v.getTag().toString().split(":");
					} catch (Exception ex) {
						t = new String[] { "0", "0" };
					}

					// preset the picker with the time of the clicked view
					Long now = null;

					DateFormat formatter = new SimpleDateFormat("HH:mm");
					Date curDate = new Date();
					try {
						curDate = formatter.parse(((TextView) v).getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					now = curDate.getTime();

					showTimePickerDialog((TextView) v, now);

				}
			});

			deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeRowAt((Integer) v.getTag());
				}
			});

			detailsTable.addView(row);
		}
	}

	/**
	 * Removes the row at the index taken from its delete tag, then renumbers every remaining
	 * delete tag to its child position so later deletions hit the right row; for example, deleting
	 * row 0 of three retags the rows left as 0 and 1.
	 */
	private void removeRowAt(int index) {
		detailsTable.removeViewAt(index);

		int rows = detailsTable.getChildCount();

		for (int i = 0; i < rows; i++) {

			View row = detailsTable.getChildAt(i);
			ImageView imgView = (ImageView) row.findViewById(R.id.tradingHoursEditDetailsRowDelete);

			imgView.setTag(i);
		}
	}

	/**
	 * Walks the rows in table order and adds one Address per valid row. It returns an empty string
	 * on success or the last alert text; rows checked before an error stay added to the list. Rows
	 * whose parts do not split into exactly two pieces are skipped with no message.
	 */
	private String collectEntries(ArrayList<Address> list) {
		int rows = detailsTable.getChildCount();
		String result = "";

		for (int i = 0; i < rows; i++) {

			View row = detailsTable.getChildAt(i);

			ViewFinder2 v = new ViewFinder2(this);
			v.bindRow(row);

			TextView from = v.findTextView(R.id.tradingHoursEditDetailsRowFrom);
			TextView to = v.findTextView(R.id.tradingHoursEditDetailsRowTo);

			String tempFrom = from.getText().toString();
			String tempTo = to.getText().toString();

			if (tempFrom.contains(":") && tempTo.contains(":")) {

				String[] fromParts = tempFrom.split(":");
				String[] toParts = tempTo.split(":");

				if (fromParts.length == 2 && toParts.length == 2) {

					boolean duplicate = false;

					try {

						// Hour and minute strings are joined before parsing, so "08:30" becomes
						// 830 and "17:00" becomes 1700; 830 < 1700 accepts the row.
						int fromTime = Integer.valueOf(fromParts[0] + fromParts[1]);
						int toTime = Integer.valueOf(toParts[0] + toParts[1]);

						if (fromTime < toTime) {

							for (Address address : list) {

								// The Address fields hold from-hour, from-minute, to-hour and
								// to-minute; a duplicate must match all four strings exactly.
								if (fromParts[0].equals(address.getStreet())
										&& fromParts[1].equals(address.getCity())
										&& toParts[0].equals(address.getRegion())
										&& toParts[1].equals(address.getPostalCode())) {

									duplicate = true;

									break;
								}
							}

							if (duplicate) {
								result = LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.tradingHoursAlert2);
							} else {
								list.add(new Address(fromParts[0], fromParts[1],
										toParts[0], toParts[1]));
							}

						} else if (Integer.valueOf(fromParts[0] + fromParts[1]).equals(
								Integer.valueOf(toParts[0] + toParts[1])) // handle
								// zero time
								&& Integer.valueOf(fromParts[0] + fromParts[1]) == 0) {

							for (Address address : list) {

								if (fromParts[0].equals(address.getStreet())
										&& fromParts[1].equals(address.getCity())
										&& toParts[0].equals(address.getRegion())
										&& toParts[1].equals(address.getPostalCode())) {

									duplicate = true;

									break;
								}
							}

							if (duplicate) {
								result = LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.tradingHoursAlert2);
							} else {
								list.add(new Address(fromParts[0], fromParts[1],
										toParts[0], toParts[1]));
							}

						} else {
							result = LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.tradingHoursAlert);
						}

					} catch (NumberFormatException ex) {
						result = LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.tradingHoursAlert);
					}

				}

			} else {

				// report an invalid entry
				result = LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.tradingHoursAlert);
			}
		}

		return result;
	}

	/**
	 * Fills the table from the chosen day's stored addresses, up to maxRowCount rows. When isReset
	 * is false it also sets the title, the weekday subtitle and dayName.
	 */
	private void loadRows(boolean isReset) {

		try {

			Stop dayStop = null;

			if (isShopHours) {
				dayStop = StockManager.getInstance().getEditedDocument().getSteps().get(dayIndex);
			} else {
				dayStop = StockManager.getInstance().getEditedRequest().getSteps().get(dayIndex);
			}

			if (!isReset) {

				titleView.setText(StockManager.getInstance().getSession().getName());
				// The day id is 1-based and wrapped by the weekDays size: id 1 gives index 0, and
				// id 8 with seven names also gives index 0.
				subtitleView.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdSiteOpens)
						+ " "
						+ (String) AppState.weekDays.get((dayStop.getId() - 1)
								% AppState.weekDays.size()));

				Logger2.d("Found the day", (String) AppState.weekDays.get((dayStop.getId() - 1)
						% AppState.weekDays.size()));

				dayName = (String) AppState.weekDays.get((dayStop.getId() - 1)
						% AppState.weekDays.size());
			}

			ArrayList<Address> addresses = dayStop.getAddresses();
			int addressCount = addresses.size();

			for (int i = 0; i < addressCount; i++) {

				if (detailsTable.getChildCount() < maxRowCount)	{

					Address address = addresses.get(i);

					TableRow row = (TableRow) LayoutInflater.from(this).inflate(
							R.layout.trading_hours_edit_details_row, null);

					ViewFinder2 v = new ViewFinder2(this);
					v.bindRow(row);

					try {

						TextView titleText = v.findTitleView(R.id.tradingHoursEditDetailsRowTitle);
						TextView fromText = v.findTextView(R.id.tradingHoursEditDetailsRowFromTitle);
						TextView toText = v.findTextView(R.id.tradingHoursEditDetailsRowToTitle);

						titleText.setText(isShopHours ? LocalizationUtils.getOthersString(this,"Shop_opens") : 
							LocalizationUtils.getOthersString(this,"Forecourt_opens"));
						fromText.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdFrom));
						toText.setText(LocalizationUtils.getOthersString(this,ConfigKeys.smdTo));

					} catch (Exception ex) {
					}

					TextView from = v.findTextView(R.id.tradingHoursEditDetailsRowFrom);
					TextView to = v.findTextView(R.id.tradingHoursEditDetailsRowTo);
					ImageView deleteImage = (ImageView) row.findViewById(R.id.tradingHoursEditDetailsRowDelete);

					// Here the tag is the address index, which equals the child index because the
					// table starts empty and rows are added in order.
					deleteImage.setTag(i);

					// delete icon only when multiple trading hours are allowed
					boolean isMultipleOpeningHours = ShopHoursCache.getInstance(getApplicationContext()).hasMultipleTradingHours(
							AppState.loadSiteDetails(OpeningHoursEditActivity.this)
							.getCountryCode());

					if (isMultipleOpeningHours) {

						deleteImage.setVisibility(View.VISIBLE);
						maxRowCount = 3;

					} else {

						deleteImage.setVisibility(View.GONE);
						maxRowCount = 1;
					}
					// getTimeParts yields from-hour, from-minute, to-hour and to-minute in that
					// order; for example "08","30","17","00" gives the labels 08:30 and 17:00.
					String[] tArray = MasterDataActivity.getTimeParts(address);
					String fromTime = tArray[0] + ":" + tArray[1];
					String toTime = tArray[2] + ":" + tArray[3];

					if (fromTime != null && toTime != null)
					{
						// The tag holds the time string; these listeners parse the tag rather than
						// the text to preset the picker.
						from.setTag(fromTime);
						from.setText(from.getTag().toString());

						to.setTag(toTime);
						to.setText(to.getTag().toString());

						from.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								selectedView = v;
								String temp[] = null;

								try {
									temp = v.getTag().toString().split(":");
								} catch (Exception ex) {
									temp = new String[] { "0", "0" };
								}

								Long now = null;
								DateFormat formatter = new SimpleDateFormat("HH:mm");
								Date curDate = new Date();

								try {
									curDate = formatter.parse(v.getTag().toString());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								now = curDate.getTime();

								showTimePickerDialog((TextView) v, now);

							}
						});

						to.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								selectedView = v;
								String temp[] = null;

								try {
									temp = v.getTag().toString().split(":");
								} catch (Exception ex) {
									temp = new String[] { "0", "0" };
								}

								Long now = null;
								DateFormat formatter = new SimpleDateFormat("HH:mm");
								Date curDate = new Date();

								try {
									curDate = formatter.parse(v.getTag().toString());
								} catch (ParseException e) {
									e.printStackTrace();
								}

								now = curDate.getTime();
								showTimePickerDialog((TextView) v, now);
							}
						});

						deleteImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								removeRowAt((Integer) v.getTag());
							}
						});
						detailsTable.addView(row);
					}
				} //end of max row count if
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// shows the custom time picker dialog
	private void showTimePickerDialog(TextView txtView,long milliSeconds) {

		final Dialog dialog = new Dialog(OpeningHoursEditActivity.this);

		Calendar currentTime = Calendar.getInstance();
		// Only the hour and minute of this instant are used, read back in the local time zone.
		currentTime.setTime(new Date(milliSeconds));

		dialog.setContentView(R.layout.timepicker);  

		timePicker = (TimePicker)dialog.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));  
		timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));

		Button okayButton = (Button) dialog.findViewById(R.id.timePickerOK);
		okayButton.setText(LocalizationUtils.getTranslatedString(this,"language",
				"button_done"));
		okayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				timePicker.clearFocus();

				int hour = timePicker.getCurrentHour();  
				int minute = timePicker.getCurrentMinute();

				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR, hour);
				calendar.set(Calendar.MINUTE, minute);

				// Every caller sets selectedView to the clicked label before opening the dialog,
				// so it is the same view as txtView and its tag now holds the new time.
				if(selectedView!=null)	{

					txtView.setTag(StringUtils.formatTime(""+hour,""+minute));
					txtView.setText(selectedView.getTag().toString());
				}

				dialog.dismiss();
			}
		});

		Button closeButton = (Button) dialog.findViewById(R.id.timePickerClear);
		closeButton.setText(LocalizationUtils.getOthersString(this,
				"Cancel"));
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Informs the user when the shop-hours toggle is switched on; it has no title.
	 */
	private void showToggleMessage(){

		AppUtils.showAlert(this, null, LocalizationUtils.getOthersString(this,"shop_hours_toggle_message"));
	}

	/**
	 * A false status closes the screen.
	 */
	@Override
	public void onStatusChanged(boolean b) {
		super.onStatusChanged(b);

		if (b == false)	{

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back navigation, including the exit after saving, uses the slide-right animation.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds the dialog for id 999 only; any other id gets null.
		switch (id) {

		case 999:

			timeSetPending = true;
			final Calendar c = Calendar.getInstance();

			String[] t = null;

			try {

				// The picker is preset from the selected label's tag in H:M form; a missing tag or
				// a wrong number of parts falls back to 0:00, and an unparsable part falls back to
				// the current hour or minute. For example, the tag "9:5" gives hour 9, minute 5.
				t = selectedView.getTag().toString().split(":");

			} catch (Exception ex) {

				t = new String[] { "0", "0" };
			}

			if (t.length != 2) {

				t = new String[] { "0", "0" };
			}

			int previousSelectedHour = 0;
			int previousSelectedMinute = 0;

			try{

				previousSelectedHour = Integer.valueOf(t[0]);

			} 
			catch (Exception ex) {

				previousSelectedHour = c.get(Calendar.HOUR_OF_DAY);
			}

			try {

				previousSelectedMinute = Integer.valueOf(t[1]);
			} 
			catch (Exception ex) {

				previousSelectedMinute = c.get(Calendar.MINUTE);
			}

			TimePickerDialog dialog = new TimePickerDialog(this,
					timeSetListener, previousSelectedHour,
					previousSelectedMinute, true);

			final TimePickerDialog tempDialog = dialog;

			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					LocalizationUtils.getTranslatedString(this,"language",
							"button_done"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Clearing the flag before delegating lets the dialog's own
									// click handling reach timeSetListener and write the time; a
									// cancel leaves the flag true, so no time is written.
									timeSetPending = false;
									tempDialog.onClick(arg0, arg1);
								}
							});

			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					LocalizationUtils.getOthersString(this,
							"Cancel"), tempDialog);
			dialog.setTitle(null);
			return dialog;
		}
		return null;
	}

	{
		// Instance initializer, so the listener exists before onCreateDialog passes it to the
		// TimePickerDialog.
		timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker arg0, int hour, int minute) {
				if (timeSetPending == false) {

					if (selectedView != null) {

						selectedView.setTag(StringUtils.formatTime("" + hour,""+minute));
						((TextView)selectedView).setText(selectedView.getTag().toString());
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {

		super.onResume();

		PageCacheManager.getInstance(this).setListener(this);
		AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);

		// A false global active flag closes the screen as soon as it resumes.
		if (AppState.isActive == false) {
			finish();
		}

		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
	}
}
