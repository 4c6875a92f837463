/*
 * Lets the user edit a site's facilities and sends only the changed ones to the server. onCreate
 * sets up the views, then loadData starts this Runnable on a background thread. In its load pass
 * it sorts the facilities by name and builds the rows on the UI thread; in its submit pass it
 * works out the changes and submits them. Three lists share positions: the static facilities list,
 * the per-facility copies in AppState.editedFacilities and the change labels in changeViews.
 * Detail rows open another screen, and onResume redraws the labels when that screen returns;
 * switch rows toggle in place through updateSwitch.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.facilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.context.AppContext;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.model2.Contact;
import app.model2.Annotation;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.cache.PageCacheManager;
import errors.ServiceException;
import app.session.IndexComparator;
import app.session.NameComparator;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * One screen that is also its own background job: the loadingFacilities flag decides whether run
 * loads the rows or submits the edits.
 */
@SuppressLint({"UseValueOf", "InflateParams"})
public class FacilitiesEditActivity extends BaseActivity implements Runnable	{

	// Controls
	private TextView title1View;
	private TextView headerView;
	private TextView updatedAtView;
	private TableLayout facilitiesTable;
	private Button cancelButton,submitButton;
	
	// Variables
	private Activity activity;
	private ProgressDialog progressDialog = null;
	// One change label per built row, added in the same order as the rows.
	private ArrayList changeViews;
	// loadingFacilities picks the job run performs; initialLoad is true only until the first
	// onResume ends; pendingRefresh is set when a detail row is opened, so the labels are
	// recomputed on return; changed is written by findChangedFacilities.
	private boolean loadingFacilities, initialLoad, pendingRefresh,changed;
	private ViewFinder viewFinder;
	// Facilities whose getEmail value is in this list are removed in buildRows and get no row.
	private String[] excludedNames = {"Trading_Hours_Qty","Site_Car_Wash_Type","Site_ATM_Service_Type_Name","Site Restaurant Type Name","Bank note acceptor",
			"Canopy","Car rental","Fast Food - Food Service","Fast-food Counter- attended","Lottery",
			"Parking Place","Paypoint","Transponder","Two-stroke pre-mix","CRT (Commerical Road Transportation)","Discount","Co Locator","Motorway service","CRT"};
	
	// Lists
	public static ArrayList facilities;

	// initViews must run before loadData, because loadData uses the activity field that initViews
	// sets. Any exception during setup is dropped, so the screen can stay open half built.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facilities_edit);
	    try {
			viewFinder = new ViewFinder(this,this);
			initViews();
			loadData();
			submitButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View arg0) { startSubmit(); } });
			cancelButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View arg0) { onBackPressed(); } });

		} catch (Exception e) {  }	
	}

	// If the cache manager reports a failed load, the screen closes.
	@Override
	public void onLoadResult(boolean success) {		
		super.onLoadResult(success);
		if (!success) finish();
	}

	// Before the screen closes, both the shared static list and the edited copies are sorted with
	// IndexComparator, which replaces the name order applied by the load pass.
	@Override
	public void onBackPressed() {
		if (facilities != null)	{
			Collections.sort(facilities, new IndexComparator());
			Collections.sort(AppState.editedFacilities, new IndexComparator());
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	// Registers this screen with the page cache and the status bar again each time it comes to the
	// front, because another screen may have taken them over.
	@Override
	protected void onResume() {
		super.onResume();
		PageCacheManager.getInstance(this).setListener(this);
		SubmissionStatusBar statusBar = (SubmissionStatusBar)this.findViewById(R.id.submissionStatusBarId);
		AppState.submissionStatusBar = statusBar;
		if (statusBar != null) statusBar.attachResendListener(this);

		if (!AppState.isLoggedIn) finish();
		else if (pendingRefresh || initialLoad)	{
			// Until buildRows has run on the UI thread, the edited list is the empty one from
			// loadData, so nothing is drawn.
			int count = AppState.editedFacilities.size();
			if (count > 0) {
				for (int i=0; i < count; i++) {
					Contact facilityItem = AppState.editedFacilities.get(i);
					// Uses position i in changeViews, which holds one label for each built row,
					// and only facilities meeting this test are visited.
					if (facilityItem.getLevel() >= 0 || facilityItem.getActive() || facilityItem.getParentId().equals("Commercial")) {
						TextView changeView = (TextView) changeViews.get(i);
						changeView.setVisibility(View.GONE);

						// a row counts as changed when its own flag or any option selection differs from the original
						boolean rowChanged = false;
						// On the initial pass rowChanged stays false, so every label shows its
						// option summary. Later, a facility counts as changed when isPrimary
						// differs or when any option's flagged value at the same position differs.
						if (!initialLoad) {
							rowChanged = !java.util.Objects.equals(AppState.editedFacilities.get(i).isPrimary(), ((Contact)facilities.get(i)).isPrimary());
							if (!rowChanged) {
								ArrayList originalOptions = ((Contact)facilities.get(i)).getEntries();
								ArrayList editedOptions = AppState.editedFacilities.get(i).getEntries();
								int optionCount = editedOptions.size();
								for (int j = 0; j < optionCount; j++) {
									if (((Annotation)editedOptions.get(j)).getFlagged().booleanValue() != ((Annotation)originalOptions.get(j)).getFlagged().booleanValue()) {
										rowChanged = true;
										break;
									}
								}
							}
						}

						ViewFinder2 finder = new ViewFinder2(this);
						if (rowChanged) {
							changeView.setTextColor(getResources().getColor(R.color.red));
							finder.setHighlightStyle(changeView);
							// The label's tag holds the localized new-changes text set in
							// buildRows.
							changeView.setText(((View)changeViews.get(i)).getTag().toString());
							changeView.setVisibility(View.VISIBLE);
						}
						else {
							// An unchanged row shows a summary of its flagged options instead, for
							// example "A, B & 2 more"; with none flagged the summary is empty and
							// the label is hidden.
							ArrayList options = facilityItem.getEntries();
							if (options.size() > 0)
							{
								String opt = summarizeValues(options);
								if (StringUtils.isEmpty(opt))
								{ changeView.setText(""); changeView.setVisibility(View.GONE); }
								else
								{
									changeView.setTextColor(getResources().getColor(R.color.mostlyGrey));
									finder.setNormalStyle(changeView);
									changeView.setText(LocalizationUtils.getGsdString(this,"values", opt));
									changeView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								changeView.setText(""); changeView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			pendingRefresh = false;
		}
		// Cleared on every resume, so later resumes compare the edits against the originals.
		initialLoad = false;
	}
		
	// Finds the header, table and buttons and fills in the localized texts. The updated-at
	// template is kept in the view's tag with {date} and {time} placeholders, which formatDateTime
	// then replaces using the site's facilities timestamp.
	private void initViews() {
		this.activity = this;
		this.initialLoad = true;
		this.pendingRefresh = false;
		this.changeViews = new ArrayList();
		title1View = viewFinder.findHeaderText(R.id.facilitiesEditTitle1);
		headerView = viewFinder.findHeaderText(R.id.facilitiesEditTitle2);
		updatedAtView = viewFinder.findText(R.id.facilitiesEditUpdateAt);	
		facilitiesTable = (TableLayout) findViewById(R.id.facilitiesEditTable);		
		ViewFinder2 finder2 = new ViewFinder2(this,this);
		cancelButton = finder2.findButton(R.id.facilitiesEditCancel);
		submitButton = finder2.findButton(R.id.facilitiesEditSubmit);

		try
		{
			headerView.setText(LocalizationUtils.getOthersString(this, "smd_facilities"));	
			updatedAtView.setTag(	LocalizationUtils.getTranslatedString(this,"Others","smd_updated") + " {date} " + 
					LocalizationUtils.getTranslatedString(this,"Others",ConfigKeys.fuelPricingAt) + " {time}");

			cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
			submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
		}
		catch(Exception e){}

		updatedAtView.setText("");
		AppState.submissionStatusBar = (SubmissionStatusBar)this.findViewById(R.id.submissionStatusBarId);
		title1View.setText(AppState.currentSite.getName());
		updatedAtView.setText(StringUtils.formatDateTime(this,AppContext.getInstance().getSiteInfo().getFacilitiesUpdatedAt(),
				updatedAtView.getTag().toString(),"{date}","{time}")); 
	}

	// Starts a fresh empty edited list, takes the facilities from the app context and shows a
	// progress dialog that cannot be cancelled. With loadingFacilities true, the thread started
	// here runs the load pass.
	protected void loadData() {
		loadingFacilities = true;
		AppState.editedFacilities = new ArrayList();
		facilities = AppContext.getInstance().getFacilities();
		progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getTranslatedString(activity,"login","label_load"), true);
		new Thread(this).start();
	}

	// Clearing loadingFacilities makes the new thread run the submit pass.
	private void startSubmit() {
		try {
			loadingFacilities = false;
			new Thread(this).start();
		} catch (Exception e) { AppUtils.showError(e,this,true); }
	}

	// Load pass: stores each facility's loaded position in version, sorts by name, dismisses the
	// dialog and builds the rows on the UI thread. Submit pass: finds the changes, submits them
	// and then leaves the screen or shows an alert. With no facilities it only dismisses the
	// dialog.
	public void run() {
		if (facilities != null)	{
			if (loadingFacilities)	{
				// The position is stored before the name sort reorders the list.
				for (int i=0; i < facilities.size(); i++) ((Contact)facilities.get(i)).version = i;
				Collections.sort(facilities, new NameComparator());
				progressDialog.dismiss(); loadingFacilities = false;					
				runOnUiThread(new Runnable() {
					public void run() { buildRows(); }});
			}
			else
			{
				// Copies of both lists are put into index order so position i in the originals and in
				// the edited copies refers to the same facility; findChangedFacilities pairs them
				// by position.
				ArrayList originalsByIndex = new ArrayList(facilities);
				ArrayList editedByIndex = new ArrayList(AppState.editedFacilities);
				Collections.sort(originalsByIndex, new IndexComparator());
				Collections.sort(editedByIndex, new IndexComparator());
				ArrayList changedFacilities = findChangedFacilities(originalsByIndex, editedByIndex); 

				// With nothing changed there is no server call, and the screen simply goes back.
				if (changedFacilities != null && changedFacilities.size() > 0) {
					runOnUiThread(new Runnable() {

						public void run() { 
							progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getOthersString(activity,"Submit_Data") + "...", false);
						}});

					// Defaults to failure, so a missing or short result array, or a general
					// exception, leaves the screen open.
					boolean unSuccess = true, motoristOpen = false; 
					try
					{
						boolean[] results = AppContext.getInstance().submitFacilities(this,changedFacilities,
								AppContext.getInstance().getSiteInfo().getSiteCode(),AppContext.getInstance().getSiteInfo().getSiteId());
						// results[0] is the failure flag and results[1] says whether the motorist
						// message should be shown.
						if (results != null && results.length >= 2) {
							unSuccess = results[0];
							motoristOpen = results[1];
						}
						else {
							unSuccess = true;
						}
					}
					catch (ServiceException e) 
					{	
						// The service error code is shown as the title only when it is zero or
						// positive; otherwise the title is empty.
						progressDialog.dismiss(); String sCode ="" + e.getCode();
						AppUtils.showAlert(this,e.getCode() >=0 ? sCode : "",
								e.getErrorMessage()); return; 
					}
					catch (SocketTimeoutException e)
					{
						progressDialog.dismiss();
						AppUtils.showAlert(this, LocalizationUtils.getOthersString(this,"communication_error"),
								LocalizationUtils.getTranslatedString(this,"ERRORS","ERROR_112"));
						return;
					} 
					catch (SSLPeerUnverifiedException e)
					{
						progressDialog.dismiss();
						AppUtils.showAlert(this, LocalizationUtils.getOthersString(this,"communication_error"),
								LocalizationUtils.getTranslatedString(this,"ERRORS","ERROR_112"));
						return;
					} 
					catch (Exception e) {AppUtils.showError(e,this,true);  }

					// On success with the motorist flag set, the site details and facilities are
					// loaded again before the confirmation dialog appears; its Ok button goes
					// back.
					if (!unSuccess && motoristOpen)	{
						try {
							AppState.reloadRequired = true;
							AppContext.getInstance().setRefreshNeeded(true);
							AppContext.getInstance().loadSiteDetails(this,AppContext.getInstance().getSiteInfo().getSiteId(), true);
							AppContext.getInstance().loadFacilities(this, AppContext.getInstance().getSiteInfo().getSiteId());
						} catch (Exception e) { e.printStackTrace(); }

						runOnUiThread(new Runnable() {
							public void run() {
								AppUtils.showAlertWithButton(activity, 
										LocalizationUtils.getOthersString(activity,"Confirm_Title"), 
										LocalizationUtils.getOthersString(activity,"Confirm_Msg") + 
										LocalizationUtils.getOthersString(activity,"Open_Motorist_Msg"),
										LocalizationUtils.getOthersString(FacilitiesEditActivity.this,"Ok"),
										new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which) 
										{ onBackPressed(); }});
							}
						});
					}
					else if (!unSuccess && !motoristOpen) {
						runOnUiThread(new Runnable() {
							public void run() { onBackPressed(); }});
					}

					// Also reached after a failed submit, which closes the dialog but keeps the
					// screen open for another try.
					progressDialog.dismiss();
				}
				else { runOnUiThread(new Runnable() { public void run() { onBackPressed(); }}); }
			}
		}
		else{	progressDialog.dismiss(); }
	}

	// First removes the excluded facilities. Then, for each remaining facility, it adds a copy to
	// AppState.editedFacilities, so edited position i always matches facilities position i, even
	// for facilities that get no row. It then inflates either a detail row or a switch row.
	private void buildRows()
	{
		for (int i=0;i < facilities.size(); i++)	{		
			((Contact)facilities.get(i)).getEntries();
			// After a removal, i is stepped back so the item that moved into this position is
			// checked too. In [X, Canopy, Lottery, Y], removing Canopy at 1 moves Lottery to 1,
			// which is then checked and removed.
			if(Arrays.asList(excludedNames).contains( ((Contact)facilities.get(i)).getEmail())) { facilities.remove(i); i--; }	//remove excluded facilities 
		}

		int count = facilities.size();
		for (int i=0; i < count; i++) {
			Contact facilityListLevels = new Contact((Contact)facilities.get(i));
			AppState.editedFacilities.add(facilityListLevels.copy()); View theRow = null;
			//copies of the facility's options

			ArrayList optionCopies = new ArrayList();

			for(int j = 0; j < facilityListLevels.getEntries().size(); j++)	{ optionCopies.add(facilityListLevels.getEntries().get(j).copy()); }

			// Because && binds tighter than ||, this reads: (Commercial, phone "string" and level
			// -1) or level >= 0 or active. Such facilities get a detail row.
			if (facilityListLevels.getParentId().equals("Commercial") && facilityListLevels.getPhone().equalsIgnoreCase("string") && facilityListLevels.getLevel() == -1 || facilityListLevels.getLevel() >= 0 || facilityListLevels.getActive()) {
				try {
					theRow = (TableRow)LayoutInflater.from(this).inflate(R.layout.facilities_edit_row, null);
					ViewFinder2 finder = new ViewFinder2(this,theRow);			
					TextView nameView = finder.findTitle(R.id.facilityEditTitle);
					TextView changeView = finder.findText(R.id.facilityEditChange);
					changeView.setTag(LocalizationUtils.getOthersString(this,ConfigKeys.smdNewChanges));
					changeViews.add(changeView);

					String optionNamesValue = LocalizationUtils.getGsdString(this,"names",facilityListLevels.getEmail());
					nameView.setText(optionNamesValue);

					// This is the label added just above, reached by the facility's position.
					TextView valueView = (TextView) changeViews.get(i); 
					ArrayList options = facilityListLevels.getEntries();
					if (options.size() > 0)
					{
						String opt = summarizeValues(options);
						if (StringUtils.isEmpty(opt))
						{ valueView.setText(""); valueView.setVisibility(View.GONE); }
						else
						{					
							valueView.setTextColor(getResources().getColor(R.color.mostlyGrey));
							finder.setNormalStyle(valueView);
							optionNamesValue = LocalizationUtils.getGsdString(this,"values", opt);
							valueView.setText(optionNamesValue);
							valueView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						valueView.setText(""); valueView.setVisibility(View.GONE);
					}	
					// The row's tag is the facility's position, which is passed to the details
					// screen so it can edit the same element.
					theRow.setTag(Integer.valueOf(i));
					theRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View v) {
							// Marks that the labels must be recomputed when onResume runs after
							// the details screen.
							pendingRefresh = true;
							runOnUiThread(new Runnable() { 
								public void run() { 
									Navigator.getInstance().openFacilitiesEditDetails(activity, (Integer)v.getTag()); }});  }});

				} catch (Exception e) { e.printStackTrace(); }
			}
			else if (facilityListLevels.getLevel()== -1 && !facilityListLevels.getActive())	{				
				// A switch row for an inactive level -1 facility, driven by the getReviewed flag
				// of its first option. If the facility has no options, this throws, the exception
				// is printed and no row is added.
				try {
					final Annotation fListLevels = (Annotation)optionCopies.get(0);	
					theRow = (TableRow)LayoutInflater.from(this).inflate(R.layout.facilities_edit_row2, null);
					ViewFinder2 finder = new ViewFinder2(this,theRow);
					TextView nameView = finder.findTitle(R.id.facilitiesEditRow2Title);
					String optionNamesValue = LocalizationUtils.getGsdString(this,"names",facilityListLevels.getEmail());
					nameView.setText(optionNamesValue);	
					final TextView changeView = finder.findText(R.id.facilitiesEditRow2Change);
					changeView.setTag(LocalizationUtils.getOthersString(this,ConfigKeys.smdNewChanges));
					changeViews.add(changeView);
					final ImageView statusImage = (ImageView) theRow.findViewById(R.id.facilitiesEditRow2Status);					
					statusImage.setTag(i);
					// Sets the edited copy's flag to the original value and draws the matching on
					// or off image.
					if (fListLevels.getReviewed()){ statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_yes_but));//on
					(AppState.editedFacilities.get(i).getEntries().get(0)).setReviewed(new Boolean(true)); }
					else{statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_no_but));//off
					(AppState.editedFacilities.get(i).getEntries().get(0)).setReviewed(new Boolean(false));}
					
					theRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								updateSwitch(statusImage, changeView);
						}});
					statusImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								updateSwitch(v, changeView);
						}});

				} catch (Exception e) { e.printStackTrace(); }
			}

			// Facilities that meet neither test get no row, but their edited copy stays in place.
			if (theRow != null) facilitiesTable.addView(theRow);
		}
	}

	// collects copies of the edited facilities that differ from the originals
	private ArrayList findChangedFacilities(ArrayList originals, ArrayList edited)
	{
		// Pairs originals and edits by position and skips any pair whose getEmail names differ or
		// whose edited name is null. Level >= 0: an isPrimary change gives a copy with only the
		// changed options and setOptedOut(true); option changes alone give setOptedOut(false).
		// Level -1: active or Commercial facilities are compared option by option; others by the
		// first option's getReviewed flag. Lower levels are skipped.
		ArrayList changedFacilities = new ArrayList();
		for (int i=0; i < originals.size(); i++) {
			String name = ((Contact)edited.get(i)).getEmail();
			if (name != null && ((Contact)originals.get(i)).getEmail().equals(name)) {
				ArrayList originalOptions = ((Contact)originals.get(i)).getEntries();
				ArrayList editedOptions = ((Contact)edited.get(i)).getEntries();
				int level = ((Contact)edited.get(i)).getLevel();
				if (level >= 0) {
					// Only positions up to the edited option count are compared, so the original
					// option list must be at least as long.
					boolean enabledChanged = ((Contact)originals.get(i)).isPrimary().booleanValue() != ((Contact)edited.get(i)).isPrimary().booleanValue();
					int optionCount = editedOptions.size();
					ArrayList changedOptions = new ArrayList();
					for (int j = 0; j < optionCount; j++) {
						if (((Annotation)originalOptions.get(j)).getFlagged().booleanValue() != ((Annotation)editedOptions.get(j)).getFlagged().booleanValue())
							changedOptions.add((Annotation)editedOptions.get(j));
					}
					if (enabledChanged && changedOptions.size() > 0) {
						Contact item = ((Contact)edited.get(i)).copy();
						item.setEntries(changedOptions);
						item.setOptedOut(new Boolean(true));
						changedFacilities.add(item);
					}
					else if (enabledChanged && changedOptions.size() == 0) {
						Contact item = ((Contact)edited.get(i)).copy();
						item.setEntries(changedOptions);
						item.setOptedOut(new Boolean(true));
						changedFacilities.add(item);
					}
					else if (changedOptions.size() > 0) {
						Contact item = ((Contact)edited.get(i)).copy();
						item.setEntries(changedOptions);
						item.setOptedOut(new Boolean(false));
						changedFacilities.add(item);
					}
				}
				else if (level >= -1) {
					changed = false;
					// Here any option difference sends the whole edited copy, with all its
					// options.
					if (((Contact)edited.get(i)).getActive() || ((Contact)edited.get(i)).getParentId().equals("Commercial")) {
						int optionCount = editedOptions.size();
						for (int j = 0; j < optionCount; j++) {
							if (((Annotation)originalOptions.get(j)).getFlagged().booleanValue() != ((Annotation)editedOptions.get(j)).getFlagged().booleanValue()) {
								changed = true;
								break;
							}
						}
						if (changed) changedFacilities.add(((Contact)edited.get(i)).copy());
						continue;
					}
					// Switch rows compare only the first option's flag.
					changed = ((Annotation)originalOptions.get(0)).getReviewed().booleanValue() != ((Annotation)editedOptions.get(0)).getReviewed().booleanValue();
					if (changed) changedFacilities.add(((Contact)edited.get(i)).copy());
				}
			}
		}
		return changedFacilities;
	}

	// toggles a yes/no switch and shows the change label when it differs from the original value
	private void updateSwitch(View switchView, TextView changeView)
	{
		// The switch view's tag is the row's position, which indexes both the edited list and the
		// originals. Tapping the row or the image flips the edited flag and swaps the image.
		ArrayList editedFacilities = AppState.editedFacilities;
		if (editedFacilities != null && editedFacilities.size() > 0) {
			if (AppState.editedFacilities.get((Integer)switchView.getTag()).getEntries().get(0).getReviewed()) {
				switchView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.switch_no_but));
				AppState.editedFacilities.get((Integer)switchView.getTag()).getEntries().get(0).setReviewed(new Boolean(false));
			}
			else {
				switchView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.switch_yes_but));
				AppState.editedFacilities.get((Integer)switchView.getTag()).getEntries().get(0).setReviewed(new Boolean(true));
			}
			ViewFinder2 finder = new ViewFinder2(this);
			// Flipping twice brings the value back to the original, which hides the label again.
			if (AppState.editedFacilities.get(((Integer)switchView.getTag()).intValue()).getEntries().get(0).getReviewed().booleanValue()
					== ((Contact)facilities.get(((Integer)switchView.getTag()).intValue())).getEntries().get(0).getReviewed().booleanValue()) {
				finder.setNormalStyle(changeView);
				changeView.setText("");
				changeView.setVisibility(View.GONE);
			}
			else {
				changeView.setTextColor(getResources().getColor(R.color.red));
				finder.setHighlightStyle(changeView);
				changeView.setText(changeView.getTag().toString());
				changeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// builds a short text of the selected options: first two names and a count of the rest
	private String summarizeValues(ArrayList options)
	{
		// Gathers the flagged options in order. One gives its localized text, two give "A, B", and
		// more give "A, B & n more"; for example, four flagged gives "A, B & 2 more". With none
		// flagged, or null or empty input, the result is "".
		ArrayList selectedOptions = new ArrayList();
		if (options != null && options.size() > 0) {
			for (int i = 0; i < options.size(); i++) {
				if (((Annotation)options.get(i)).getFlagged()) selectedOptions.add((Annotation)options.get(i));
			}
			int count = selectedOptions.size();
			if (count > 0) {
				return count == 1 ? LocalizationUtils.getGsdString(this,"values",((Annotation)selectedOptions.get(0)).getText())
						: count == 2
						? LocalizationUtils.getGsdString(this,"values",((Annotation)selectedOptions.get(0)).getText()) + ", "
						+ LocalizationUtils.getGsdString(this,"values",((Annotation)selectedOptions.get(1)).getText())
						: LocalizationUtils.getGsdString(this,"values",((Annotation)selectedOptions.get(0)).getText()) + ", "
						+ LocalizationUtils.getGsdString(this,"values",((Annotation)selectedOptions.get(1)).getText()) + " & " + (count - 2) + " "
						+ LocalizationUtils.getOthersString(this,ConfigKeys.more);
			}
		}
		return "";
	}
}
