/*
 * Shows the site's tanks and a switch per known fuel type, and submits changed fuel-availability
 * flags for the current site. setupViews makes two lists from AppContext's fuel entries,
 * originalFuels and editedFuels, and populateViews builds rows whose taps flip flags only in
 * editedFuels. Submit starts a background thread running this class's run method. run sends both
 * lists to AppContext.submitFuels only if some flag differs, then refreshes and reloads the site
 * on success or goes back. Both lists must keep the order of AppContext's fuel entries, because
 * each row's tag is an index used in all three.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.fuelsAvailable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.context.AppContext;
import app.model2.KeyValuePair;
import app.model2.TextFlag;
import app.navigation.BaseActivity;
import app.stock.model.TankRecord;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

@SuppressLint({"NewApi", "UseValueOf", "InflateParams"})
public class FuelsAvailableEditActivity extends BaseActivity implements Runnable {

	private ViewFinder viewFinder;
	private Activity activity;

	private TextView titleText;
	private TextView fuelsSubTitleText;
	private TextView allFuelsTitleText;
	private TextView headerTitleText;
	private TableLayout fuelsTable;
	private TableLayout allFuelsTable;
	private Button submitButton;
	private Button cancelButton;
	private TextView updatedAtText;

	private ProgressDialog progressDialog = null;

	// Flags as loaded; run compares them with editedFuels to decide whether anything changed.
	private ArrayList<TextFlag> originalFuels;
	// Working copy changed by toggleFuel; both lists stay null when AppContext has no fuel
	// entries, and run then treats the screen as unchanged.
	private ArrayList<TextFlag> editedFuels;

	// Flips the flag at the tag's index and shows the change label only while it differs from the
	// loaded value; e.g. original on, one tap shows the label, a second tap hides it again.
	private void toggleFuel(final View v, final View changeText) {
		final int index = (Integer) v.getTag();
		if (editedFuels.get(index).isFlagged()) {
			v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.switch_no_but));
			editedFuels.get(index).setFlagged(false);
		} else {
			v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.switch_yes_but));
			editedFuels.get(index).setFlagged(true);
		}
		if (editedFuels.get(index).isFlagged() == originalFuels.get(index).isFlagged()) {
			changeText.setVisibility(View.GONE);
		} else {
			changeText.setVisibility(View.VISIBLE);
		}
	}

	private void setupViews() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		activity = this;

		// Stored in the global AppState slot; onResume stores it again when the screen returns.
		AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(this).setListener(this);

		titleText = viewFinder.findTextView(R.id.fuelsAvailableEditTitle2);
		fuelsSubTitleText = viewFinder.findTextView(R.id.fuelsAvailableEditFuelsSubTitle);
		allFuelsTitleText = viewFinder.findTextView(R.id.fuelsAvailableEditAllFuelsTitle);
		headerTitleText = viewFinder.findTextView(R.id.fuelsAvailableEditTitle1);
		updatedAtText = viewFinder.findTextViewById(R.id.fuelsAvailableEditUpdateAt);
		fuelsTable = (TableLayout) findViewById(R.id.fuelsAvailableEditFuelsTable);
		allFuelsTable = (TableLayout) findViewById(R.id.fuelsAvailableEditAllFuelsTable);

		ViewFinder2 buttonsFinder = new ViewFinder2(activity, this);
		cancelButton = buttonsFinder.findButton(R.id.fuelsAvailableEditCancel);
		submitButton = buttonsFinder.findButton(R.id.fuelsAvailableEditSubmit);
		// One failing lookup skips the rest of the labels in this block.
		try{
			titleText.setText(LocalizationUtils.getOthersString(this, "Fuels_available"));
			fuelsSubTitleText.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFuelsMsg));
			allFuelsTitleText.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFuelsAvailableFlag)+":");
			// The {date} and {time} placeholders stay in the text here and are filled in later by
			// populateViews.
			updatedAtText.setText(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated") + " {date} "
					+ LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt)+ " {time}");

			cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
			submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
		} catch (Exception ignore){
		}

		// Keeps the unfilled template in the tag, so populateViews substitutes the site's update
		// time into it rather than into already replaced text.
		updatedAtText.setTag(updatedAtText.getText());

		ArrayList<TextFlag> fuelsAvailable = AppContext.getInstance().getFuelEntries();

		if (fuelsAvailable != null) {
			originalFuels = new ArrayList<TextFlag>();
			editedFuels = new ArrayList<TextFlag>();
			// Each list receives its own copy() of every entry, in the same order as
			// fuelsAvailable.
			for (int index = 0; index < fuelsAvailable.size(); index++) {
				editedFuels.add(fuelsAvailable.get(index).copy());
				originalFuels.add(fuelsAvailable.get(index).copy());
			}
		}
	}

	protected void populateViews() {
		headerTitleText.setText(AppContext.getInstance().getCurrentSite().getSiteName());
		updatedAtText.setText(StringUtils.replaceDateTime(this, AppContext.getInstance()
				.getCurrentSite().getUpdatedDate(), updatedAtText.getTag().toString(), "{date}",
				"{time}"));

		// Tank rows are display only: a label with the record's siteName and a hidden separator,
		// with no listener.
		ArrayList<TankRecord> tankRecords = AppContext.getInstance().getTankRecords(this);
		View row;
		ViewFinder2 buttonsFinder;
		if (tankRecords != null) {
			for (int i = 0; i < tankRecords.size(); i++) {
				row = (TableRow) LayoutInflater.from(this).inflate(
						R.layout.fuelsavailable_edit_row2, null);

				buttonsFinder = new ViewFinder2(activity, row);
				buttonsFinder.findRowLabel(R.id.fuelsAvailableEditRowTitle2).setText(
						tankRecords.get(i).siteName);
				ImageView separator = (ImageView) row.findViewById(R.id.separator);
				separator.setVisibility(View.GONE);
				fuelsTable.addView(row);
			}
		}

		TextFlag fuel;
		String changeString;
		ImageView statusImage;
		ArrayList<TextFlag> fuelsAvailable = AppContext.getInstance().getFuelEntries();

		if (fuelsAvailable != null) {
			for (int index = 0, length = fuelsAvailable.size(); index < length; index++) {
				fuel = fuelsAvailable.get(index);

				// A fuel gets a row only if its text matches a key in AppState.fuelTypes; the
				// first match wins.
				for (final KeyValuePair common : AppState.fuelTypes) {
					if (common.getKey().equals(fuel.getText())) {
						row = (TableRow) LayoutInflater.from(this).inflate(
								R.layout.fuelsavailable_edit_row, null);

						buttonsFinder = new ViewFinder2(activity, row);
						buttonsFinder.findRowTextView(R.id.fuelsAvailableEditRowTitle).setText(
								common.getValue());
						
						
						final TextView changeText = buttonsFinder
								.findRowTextView(R.id.fuelsAvailableEditRowChange);

						// A failed or blank lookup leaves the layout's own text on the change
						// label.
						changeString = null;
						try {
							changeString = LocalizationUtils
									.getOthersString(this, ConfigKeys.smdNewChanges);
						} catch(Exception e){
							e.printStackTrace();
						}
						
						if (!StringUtils.isBlank(changeString)) {
							changeText.setText(changeString);
						}

						statusImage = (ImageView) row
								.findViewById(R.id.fuelsAvailableEditRowStatus);

						final ImageView status = statusImage;
						// The tag is the index in fuelsAvailable, which matches editedFuels and
						// originalFuels because setupViews copied them in the same order from the
						// same source.
						statusImage.setTag(index);
						if (fuel.isFlagged()) {
							statusImage.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.switch_yes_but));
						} else {
							statusImage.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.switch_no_but));
						}

						// Row taps forward to the status image, so both update the same switch and
						// label.
						row.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								toggleFuel(status, changeText);
							}
						});
						statusImage.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								toggleFuel(v, changeText);
							}
						});

						allFuelsTable.addView(row);
						break;
					}
				}
			}
		}
	}

	private void dismissProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	// Runs run on a new thread, keeping the submission and site reload off the UI thread.
	private void startSubmit() {
		try {
			new Thread(this).start();
		} catch (Exception e) {
			
			AppUtils.showError(e, this, true);
		}
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		super.onConnectionChanged(connected);

		// Disconnection only finishes the screen; toggled flags live in editedFuels and are
		// dropped with it.
		if (!connected) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuelsavailable_edit);

		try {
			viewFinder = new ViewFinder(this, this);

			setupViews();
			populateViews();

			submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startSubmit();
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} catch (Exception e) {
			// Setup failures are reported here, and onContentReady below still runs.
			AppUtils.showError(e, this, false);
			
		}
		super.onContentReady();
	}

	@Override
	protected void onResume() {
		super.onResume();

		PageCacheManager.getInstance(this).setListener(this);
		AppState.submissionStatusBar = (SubmissionStatusBar) this
				.findViewById(R.id.submissionStatusBarId);
		// A logged-out session finishes the screen, but the rest of onResume still runs.
		if (!AppState.isLoggedIn) {
			finish();
		}
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
	}

	@Override
	public void run() {
		boolean updateNeeded = false;
		boolean submitted = false;
		boolean serviceException = true;

		// A single differing flag is enough to submit; with no differences, or with null lists,
		// the screen just goes back.
		for (int index = 0; editedFuels != null && index < editedFuels.size(); index++) {
			if (editedFuels.get(index).isFlagged() != originalFuels.get(index).isFlagged()) {
				updateNeeded = true;
			}
		}

		if (updateNeeded) {
			runOnUiThread(new Runnable() {

				public void run() {
					// The dialog is created on the UI thread; dismissal is posted to the UI
					// thread after this task.
					progressDialog = ProgressDialog.show(activity, "",
							LocalizationUtils.getOthersString(activity, "Submit_Data") + "...", false);
				}
			});
			try {
				// results[0] is read as the service-error flag and results[1] as whether the
				// submission was accepted.
				boolean[] results = AppContext.getInstance().submitFuels(this,
						AppContext.getInstance().getCurrentSite().getSiteId(), originalFuels,
						editedFuels, AppContext.getInstance().getCurrentSite()
								.getSiteKey());
				serviceException = results[0];
				submitted = results[1];
			} catch (SocketTimeoutException e) {
				// Timeouts and certificate failures show a communication alert and return, leaving
				// the screen open with the edits intact.
				dismissProgress();
				AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
						LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
				return;
			} catch (SSLPeerUnverifiedException e) {
				dismissProgress();
				AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"),
						LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
				return;
			} catch (Exception e) {
				// Any other failure keeps serviceException at true, so neither branch below runs
				// and only the dialog is dismissed.
				AppUtils.showError(e, this, true);
			}
			// On success, marks a reload as required, then refreshes and reloads the current site
			// before offering to go back; a failure there is only logged.
			if (!serviceException && submitted) {
				try {
					AppState.reloadRequired = true;
					AppContext.getInstance().setSubmitting(true);
					AppContext.getInstance().refreshSiteData(this,
							AppContext.getInstance().getCurrentSite().getSiteKey(),
							true);
					AppContext.getInstance().reloadSite(this,
							AppContext.getInstance().getCurrentSite().getSiteKey());
				} catch (Exception e) {
					e.printStackTrace();
				}
				AppUtils.showBackConfirmation(activity);
			} else if (!serviceException && !submitted) {
				// No service error but not accepted: the screen closes without a confirmation.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onBackPressed();
					}
				});
			}
			// Reached after success and after every failure that did not return early.
			dismissProgress();
		} else {
			// Nothing changed, so no request is sent and the screen closes.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onBackPressed();
				}
			});
		}
	}
}
