/*
 * Edits one facility held in AppState.editedFacilities, chosen by an index passed in the launching
 * intent. Each non-empty entry gets a row the user can tick, and an optional switch drives the
 * facility's primary flag. onCreate runs initViews, which snapshots the facility, and then
 * populateOptions, which builds rows from the live edited entry. Every tap writes straight into
 * AppState.editedFacilities. Apply keeps those edits only when canSubmit allows, while Back and
 * the hardware back key go through onBackPressed, which puts the snapshot back unless submitted
 * was set; Reset replaces the edited entry with a fresh copy from AppContext's facility items and
 * rebuilds the rows.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.facilities;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import app.core.Constants;
import app.context.AppContext;
import app.model2.Annotation;
import app.model2.Contact;
import app.navigation.BaseActivity;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "UseValueOf" })
public class FacilitiesEditDetailsActivity extends BaseActivity {

	private ViewFinder viewFinder;
	private Activity activity;

	private TextView titleText;
	private TextView subTitleText;
	private TextView facilityNameText;
	private TextView editTitleText;
	private ImageView statusImage;
	private TableLayout detailsTable;
	private Button backButton;
	private Button applyButton;
	private Button resetButton;

	// Position of the facility in both AppState.editedFacilities and AppContext's facility items;
	// reloadFacility relies on the two lists sharing that order.
	private int facilityIndex;
	// Set to true only by the Apply handler after canSubmit passes; it is false by default, so the
	// hardware back key discards the edits.
	private boolean submitted;

	// Copy taken on open; onBackPressed writes it back into AppState.editedFacilities unless
	// submitted is true, which undoes every edit made here.
	private Contact originalFacility;
	
	// Mirror of the on-screen switch, read by canSubmit; set only in populateOptions and
	// setSwitchState, so it stays false when the switch is hidden on first open.
	private boolean hasSwitchOn;

	// Unticks every row and unflags the entry whose index is stored in the row's status tag.
	private void clearSelections() {
		ImageView status;
		int rowCount = detailsTable.getChildCount();

		for (int i = 0; i < rowCount; i++) {
			status = (ImageView) ((TableRow) detailsTable.getChildAt(i))
					.findViewById(R.id.facilitiesEditRow2Status);
			// Tags hold the entry index, not the row position, because populateOptions skips
			// entries with empty text; e.g. entries ["", "A"] give one row whose tag is 1.
			AppState.editedFacilities.get(facilityIndex).getEntries().get((Integer) status.getTag()).setFlagged(new Boolean(
					false));
			status.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selection_untick));
		}
	}

	// Writes the primary flag and applies it to the rows. Turning it on only re-enables rows and
	// keeps their ticks, while turning it off disables every row and unflags each displayed entry,
	// so no shown option stays selected with the switch off.
	private void setSwitchState(ImageView imageView, boolean enable) {

		AppState.editedFacilities.get(facilityIndex).setPrimary(new Boolean(enable));

		TableRow row;
		ImageView status;
		int rowCount;

		if (enable) {
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.switch_yes_but));
			this.hasSwitchOn = enable;
		} else {
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.switch_no_but));
			this.hasSwitchOn = enable;
		}
		rowCount = detailsTable.getChildCount();
		for (int i = 0; i < rowCount; i++) {
			row = (TableRow) detailsTable.getChildAt(i);
			status = ((ImageView) row
					.findViewById(R.id.facilitiesEditRow2Status));
			if (enable) {
				row.setEnabled(true);
				status.setEnabled(true);
			} else {
				row.setEnabled(false);
				AppState.editedFacilities.get(facilityIndex).getEntries().get((Integer) status.getTag())
						.setFlagged(new Boolean(false));
				status.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.selection_untick));
				status.setEnabled(false);
			}
		}
	}

	private void initViews() {
		// Permits every operation StrictMode would otherwise detect on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 

		activity = this;

		titleText = viewFinder.findTextView(R.id.facilitiesEditDetailsTitle1);
		subTitleText = viewFinder
				.findTextView(R.id.facilitiesEditDetailsTitle2);
		facilityNameText = viewFinder
				.findTextView(R.id.facilitiesEditDetailsSubTitle1);
		editTitleText = viewFinder
				.findTextViewById(R.id.facilitiesEditDetailsSubTitle2);
		statusImage = (ImageView) findViewById(R.id.facilitiesEditDetailsStatus2);
		detailsTable = (TableLayout) findViewById(R.id.facilitiesEditDetailsTable);

		ViewFinder2 buttonsFinder = new ViewFinder2(activity, this);
		backButton = buttonsFinder.findButton(R.id.facilitiesEditDetailsBack);
		resetButton = buttonsFinder.findButton(R.id.facilitiesEditDetailsReset);
		applyButton = buttonsFinder.findButton(R.id.facilitiesEditDetailsApply);
		// A failure in any lookup skips the remaining ones in this block and leaves their layout
		// texts in place.
		try{
			subTitleText.setText(LocalizationUtils.getOthersString(this, "smd_facilities"));
			editTitleText.setText(LocalizationUtils.getOthersString(this, "smd_facility_edit_title"));
			backButton.setText(LocalizationUtils.getOthersString(this, "smd_back"));
			resetButton.setText(LocalizationUtils.getOthersString(this, "Reset"));
			applyButton.setText(LocalizationUtils.getOthersString(this, "smd_apply"));
		} catch (Exception ignore){
		}

		// The status bar reference is a single global slot in AppState, so each screen stores its
		// own; onResume stores it again when the screen returns.
		AppState.submissionStatusBar = (SubmissionStatusBar) this
				.findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(this).setListener(this);

		// The index must be valid for AppState.editedFacilities; the copy at 143 throws otherwise and
		// onCreate's catch leaves the screen unpopulated.
		facilityIndex = this.getIntent().getExtras()
				.getInt(Constants.selectedFacilityIndexKey);
		originalFacility = AppState.editedFacilities.get(facilityIndex).copy();
		// The facility's email field is the key used to look up its display name in the "names"
		// table.
		String s = LocalizationUtils.getGsdString(this, "names",  originalFacility.getEmail());


		editTitleText.setText(LocalizationUtils.getOthersString(this, "smd_facility_edit_title") + " " + s + ":");

	}

	// Scans all entries, including those with empty text that get no row, so a flagged hidden
	// entry also counts as a selection.
	private boolean hasSelectedOption() {
		for (Annotation option : AppState.editedFacilities.get(facilityIndex).getEntries()) {
			if (option.getFlagged()) {
				return true;
			}
		}
		return false;
	}

	// Replaces the edited entry with a new copy of the stored facility at the same index, then
	// sets primary again from the stored value, keeping null as null so populateOptions still
	// hides the switch.
	private void reloadFacility() {
		AppState.editedFacilities.set(facilityIndex, AppContext.getInstance().getFacilityItems().get(
				facilityIndex).copy());
		Boolean isPrimary = AppContext.getInstance().getFacilityItems().get(facilityIndex)
				.isPrimary();
		if (isPrimary == null) {
			AppState.editedFacilities.get(facilityIndex).setPrimary(null);
		} else {
			AppState.editedFacilities.get(facilityIndex).setPrimary(new Boolean(isPrimary));
		}
	}

	// Active facilities (per the snapshot) allow several ticks: a ticked option is unticked, and
	// an unticked one is ticked unless the primary flag is explicitly false. Inactive facilities
	// act as single choice: every tap clears all ticks and ticks the tapped option, so tapping the
	// ticked one keeps it ticked.
	private void toggleOption(final View view) {
		if (AppState.editedFacilities.get(facilityIndex).getEntries().get(((Integer) view.getTag()))
				.getFlagged()
				&& originalFacility.getActive()) {
			view.setBackgroundDrawable(activity.getResources().getDrawable(
					R.drawable.selection_untick));
			AppState.editedFacilities.get(facilityIndex)
					.getEntries()
					.get(((Integer) view.getTag()))
					.setFlagged(new Boolean(false));
		} else {
			// With an inactive facility the first branch never applies, so taps on ticked options
			// also land here.
			if (!originalFacility.getActive()) {
				clearSelections();
			}

			if (!originalFacility.getActive()) {
				view.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.guidedsetup_tick));
				AppState.editedFacilities.get(facilityIndex)
						.getEntries()
						.get(((Integer) view.getTag()))
						.setFlagged(new Boolean(true));
			} else if (!Boolean.FALSE.equals(AppState.editedFacilities.get(facilityIndex).isPrimary())) {
				// A null primary counts as on: e.g. isPrimary null or true ticks the option, while
				// false leaves the tap without effect.
				view.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.guidedsetup_tick));
				AppState.editedFacilities.get(facilityIndex)
						.getEntries()
						.get(((Integer) view.getTag()))
						.setFlagged(new Boolean(true));
			}
		}
	}

	// Clears the table before adding rows, so calling it again after Reset does not duplicate
	// them.
	private void populateOptions() {
		titleText.setText(AppContext.getInstance().getCurrentSite()
				.getSiteName());
		String s = LocalizationUtils.getGsdString(this, "names",
				AppState.editedFacilities.get(facilityIndex).getEmail());
		facilityNameText.setText(s);
		clearRows(detailsTable);
		View row;
		TextView changeText;
		ViewFinder2 buttonsFinder;
		ArrayList<Annotation> options = AppState.editedFacilities.get(facilityIndex).getEntries();
		Annotation option;

		for (int index = 0, length = options.size(); index < length; index++) {
			option = options.get(index);

			// Entries with empty text get no row, which is why row positions and entry indexes can
			// differ.
			if (!option.getText().equals("")) {
				row = (TableRow) LayoutInflater.from(this).inflate(
						R.layout.facilities_edit_row2, null);
				row.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gradient_selection));

				buttonsFinder = new ViewFinder2(activity, row);
				buttonsFinder.findRowTextView(R.id.facilitiesEditRow2Title)
						.setText(LocalizationUtils.getGsdString(this, "values",
								option.getText()));
				changeText = buttonsFinder
						.findRowTextView(R.id.facilitiesEditRow2Change);
				changeText.setText("");
				// The change label is emptied and collapsed to zero height, so rows here show no
				// change marker.
				changeText.getLayoutParams().height = 0;

				final ImageView status = (ImageView) row.findViewById(R.id.facilitiesEditRow2Status);
				// clearSelections, setSwitchState and toggleOption read this tag to find the entry
				// behind the image.
				status.setTag(index);
				if (option.getFlagged()) {
					status.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.guidedsetup_tick));
				} else {
					status.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selection_untick));
				}

				// Tapping anywhere on the row acts like tapping its status image.
				row.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleOption(status);
					}
				});
				status.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleOption(v);
					}
				});

				detailsTable.addView(row);
			}
		}

		// Commercial Parent Id
		if (originalFacility.getParentId().equalsIgnoreCase("Commercial") &&
				originalFacility.getPhone().equalsIgnoreCase("string") &&
				originalFacility.getLevel() == -1) {
			// This combination of snapshot values hides the switch whatever the primary flag is,
			// and hasSwitchOn keeps its current value.
			statusImage.setVisibility(View.GONE);
		} else if (AppState.editedFacilities.get(facilityIndex).isPrimary() != null) {

			// Re-wraps the current flag in a new Boolean object; the value itself does not change.
			AppState.editedFacilities.get(facilityIndex)
					.setPrimary(new Boolean(AppState.editedFacilities.get(facilityIndex).isPrimary()));

			if (AppState.editedFacilities.get(facilityIndex).isPrimary()) {
				statusImage.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.switch_yes_but));
				this.hasSwitchOn = true;
			} else {
				statusImage.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.switch_no_but));
				this.hasSwitchOn = false;
			}

			// Each tap inverts the primary flag read fresh from AppState rather than hasSwitchOn;
			// the listener is only attached when that flag is non-null.
			statusImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setSwitchState((ImageView) v,
							!AppState.editedFacilities.get(facilityIndex).isPrimary());
				}
			});

		} else {
			statusImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		super.onConnectionChanged(connected);

		// Losing the connection closes the screen through finish, which does not pass through
		// onBackPressed, so the snapshot is not written back.
		if (!connected) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (!submitted) {
			AppState.editedFacilities.set(facilityIndex, originalFacility);
		}
		super.onBackPressed();
		
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facilities_edit_details);

		// Any exception during setup is swallowed, leaving a partly built screen and skipping
		// onContentReady.
		try {
			viewFinder = new ViewFinder(this, this);

			initViews();
			populateOptions();

			applyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting submitted before calling onBackPressed makes it keep the edits in
					// AppState instead of restoring the snapshot; e.g. switch on with zero ticks
					// shows the warning and stays on screen.
					if (canSubmit()) {
						submitted = true;
						onBackPressed();
					} else {
						showUnsavedWarning();
					}
				}
			});

			resetButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					reloadFacility();
					populateOptions();
				}
			});

			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing submitted makes onBackPressed restore the snapshot taken on open.
					submitted = false;
					onBackPressed();
				}
			});
			
			super.onContentReady();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A logged-out session finishes the screen, but the rest of onResume still runs.
		if (!AppState.isLoggedIn) {
			finish();
		}
		PageCacheManager.getInstance(this).setListener(this);
		AppState.submissionStatusBar = (SubmissionStatusBar) this
				.findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
	}

	// Returns false only when the switch is on and no entry is flagged.
	private boolean canSubmit() {
		if (this.isSwitchOn()) {
			if (hasSelectedOption()) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	private boolean isSwitchOn() {
		return hasSwitchOn;
	}

	/**
	 * Shows an alert that at least one option must be selected while the
	 * switch is on.
	 */
	public void showUnsavedWarning() {
		String header = null;
		String body = LocalizationUtils.getOthersString(this, ConfigKeys.selectOneSubfacilityError);
		AppUtils.showAlert(this, header, body);
	}

	public void clearRows(TableLayout rowContainer) {
		rowContainer.removeAllViews();
	}

}
