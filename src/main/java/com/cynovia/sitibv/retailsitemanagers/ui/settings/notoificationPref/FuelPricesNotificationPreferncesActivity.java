/*
 * Shows one toggle row per site for fuel price notification preferences, loads them off the UI
 * thread and saves them when the user leaves. onCreate adds a header row to the table, then
 * loadContent fetches the list through getFilteredOffers on a worker thread and posts row building
 * to the UI thread, keeping rows in the order the list is returned. Each row's listener flips the
 * enabled flag of its own NotificationPreference in items, swaps the yes/no icon and sets
 * hasChanges. Leaving with changes starts this activity's own run() on a new thread, which passes
 * items to resetOffers and updateTags and then finishes, opening the home screen if exitAfterSave
 * was set.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings.notoificationPref;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import app.core.AppState;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.model.NotificationPreference;

import java.util.ArrayList;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.tasks.ResendTask;
import app.offers3.NotificationDataManager;
import app.views.ViewFinder2;

@Instrumented
public class FuelPricesNotificationPreferncesActivity extends BaseActivity  implements AdapterView.OnItemClickListener, Runnable {
	
	/**
	 * Raw list of NotificationPreference replaced by the background load; row listeners index into
	 * it by captured position, so the row order in listTable after the header must match it.
	 */
	ArrayList items = new ArrayList();
	private ViewFinder2 viewBinder;
	private TableLayout listTable;
	/**
	 * Set true by any toggle and reset to false when rows are built; decides whether leaving saves
	 * first.
	 */
	private boolean hasChanges = false;
	/**
	 * Set only by the home button while there are changes; run() reads it to choose the home
	 * screen over a plain back exit.
	 */
	private boolean exitAfterSave = false;
	/**
	 * Holds both the loading and the saving dialog; the one dismissed is whichever was assigned
	 * last.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_preferences_layout);
		viewBinder = new ViewFinder2(this);
		// setupViews looks up views in the layout set just above, and loadContent appends rows
		// after the header it adds.
		setupViews();
		loadContent();
	}

	private void setupViews(){
		// Stored in shared static AppState so onClick can compare tapped view ids against the
		// status bar.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(this).setListener(this);
		
		titleBar = (TitleBarLayout)findViewById(R.id.notificationPrefHeaderId);
		titleBar.headerText.setText(LocalizationUtils.getOthersString(this,"push_notification_title").toUpperCase());
		titleBar.setTitleBarListener(this);
		
		// Inflated without a parent and added as the first table row; made non-focusable and
		// non-clickable so it does not behave like a toggle row.
		LinearLayout header = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.notification_pref_header, null);
		viewBinder.setRootView(header);
		viewBinder.findTextView(R.id.notificationPrefDesTitleId).setText(LocalizationUtils.getOthersString(this, "fuel_pricing_pref"));
		viewBinder.findLabel(R.id.notificationPrefDescHintId).setText(LocalizationUtils.getOthersString(this,"notification_message"));
		
		header.setFocusable(false);
		header.setClickable(false);
		
		listTable = (TableLayout)findViewById(R.id.notificationPrefTable);
		listTable.addView(header);
	}
	
	@Override
	public void onSessionStateChanged(boolean flag) {
		super.onSessionStateChanged(flag);
		if(!AppState.isLoggedIn){
			finish();
		}
	}
	
	@Override
	public void loadContent() {
		super.loadContent();
		// Shown on the UI thread before the worker starts; the worker dismisses it after fetching.
		progressDialog = ProgressDialog.show(this,"",LocalizationUtils.getTranslatedString(this,"login","label_load"), true);

		final FuelPricesNotificationPreferncesActivity host = this;
        new Thread(new Runnable() {
            public void run() {
            	
            	// Not sorted, so rows appear in the order getFilteredOffers returns them.
            	items = NotificationDataManager.getInstance().getFilteredOffers(host, AppState.loadSiteDetails(host).getUserName(), AppState.getSiteEntries(host));

            	progressDialog.dismiss();

            	runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			// Freshly loaded data equals what is shown, so nothing is unsaved yet.
            			hasChanges = false;
            			if (items == null){
            				return;
            			}
            			for (int i = 0; i < items.size(); i++){
            				// Captured per row so each listener toggles its own entry; the first
            				// data row gets rowIndex 0.
            				final int rowIndex = i;
            				final LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(FuelPricesNotificationPreferncesActivity.this).inflate(R.layout.notification_preferences_item_layout, null);
							// Re-rooting viewBinder to each new row puts the site name in that
							// row's text view.
							viewBinder.setRootView(itemLayout);
							viewBinder.findTextView(R.id.siteNameId).setText(((NotificationPreference) items.get(i)).siteName);
							
							ImageView yesButton = (ImageView)itemLayout.findViewById(R.id.yesButtonId);
							ImageView noButton = (ImageView)itemLayout.findViewById(R.id.noButtonId);
							
							// Exactly one icon is visible: yes when enabled, no otherwise.
							if(((NotificationPreference) items.get(i)).enabled){
								yesButton.setVisibility(View.VISIBLE);
								noButton.setVisibility(View.GONE);
							}else{
								yesButton.setVisibility(View.GONE);
								noButton.setVisibility(View.VISIBLE);
							}
							
							// Reads the current flag, shows the icon for the opposite value, then
							// stores the inverse; enabled false becomes true and shows the yes
							// icon.
							itemLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									hasChanges = true;
									boolean currentlyActive = ((NotificationPreference) items.get(rowIndex)).enabled;
									ImageView yesButton = (ImageView)itemLayout.findViewById(R.id.yesButtonId);
									ImageView noButton = (ImageView)itemLayout.findViewById(R.id.noButtonId);
									if(!currentlyActive){
										yesButton.setVisibility(View.VISIBLE);
										noButton.setVisibility(View.GONE);
									}else{
										yesButton.setVisibility(View.GONE);
										noButton.setVisibility(View.VISIBLE);
									}
									((NotificationPreference) items.get(rowIndex)).enabled = !currentlyActive;
								}
							});
                			listTable.addView(itemLayout);
            			}
            		}
            	});
            }
        }).start();
    }

    @Override
	public void onBackPressed(){
		// With changes, run() saves on a new thread and finishes the screen; without changes the
		// screen closes at once with the push-right transition.
		if(hasChanges){
			progressDialog = ProgressDialog.show(this,"",LocalizationUtils.getOthersString(this, "Data_saving"), true);
			new Thread(FuelPricesNotificationPreferncesActivity.this).start();
		}else{
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

    @Override
	public void onClick(View v) {
		if(AppState.submissionStatusBar != null){
			// Resend applies only to a logged-in user tapping the status bar or its resend button,
			// sending stats for AppState.siteArray through ResendTask.
			if(v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId()){
				if(AppState.isLoggedIn){
					AsyncTaskInstrumentation.execute(new ResendTask(FuelPricesNotificationPreferncesActivity.this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
				}
			}
		}
		if(titleBar != null){
			if(v.getId() == titleBar.backButton.getId()){
				onBackPressed();
			}else if(v.getId() == titleBar.homeButton.getId()){
				// Home with unsaved changes goes through the save path; exitAfterSave tells run()
				// to open the home screen afterwards.
				if(hasChanges){
					exitAfterSave = true;
					onBackPressed();
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Navigator.getInstance().openHomeScreen(FuelPricesNotificationPreferncesActivity.this);
							overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
						}
					});
				}
			}
		}
	}

	/**
	 * Static accessors let other code reach private fields of a given instance.
	 */
	static TableLayout getListTable(
			FuelPricesNotificationPreferncesActivity fuelPricesNotificationPreferncesActivity) {
		return fuelPricesNotificationPreferncesActivity.listTable;
	}

	static ViewFinder2 getViewBinder(
			FuelPricesNotificationPreferncesActivity fuelPricesNotificationPreferncesActivity) {
		return fuelPricesNotificationPreferncesActivity.viewBinder;
	}

	static void setHasChanges(
			FuelPricesNotificationPreferncesActivity fuelPricesNotificationPreferncesActivity,
			boolean b) {
		fuelPricesNotificationPreferncesActivity.hasChanges = b;
	}

	static ProgressDialog getProgressDialog(FuelPricesNotificationPreferncesActivity fuelPricesNotificationPreferncesActivity) {
			return fuelPricesNotificationPreferncesActivity.progressDialog;
	}

	/**
	 * Row 0 of the table is the header, so position 5 toggles items.get(4) with the same flip as
	 * the row click listener.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		hasChanges = true;
		// position 0 is the header row
		boolean currentlyActive = ((NotificationPreference) items.get(position-1)).enabled;
		ImageView yesButton = (ImageView)v.findViewById(R.id.yesButtonId);
		ImageView noButton = (ImageView)v.findViewById(R.id.noButtonId);
		if(!currentlyActive){
			yesButton.setVisibility(View.VISIBLE);
			noButton.setVisibility(View.GONE);
		}else{
			yesButton.setVisibility(View.GONE);
			noButton.setVisibility(View.VISIBLE);
		}
		((NotificationPreference) items.get(position-1)).enabled = !currentlyActive;
	}

	@Override
	public void run() {
		// Runs on the worker thread from onBackPressed; the whole items list, toggles included,
		// goes to resetOffers before updateTags runs with the user name.
		NotificationDataManager.getInstance().resetOffers(FuelPricesNotificationPreferncesActivity.this, items);
        NotificationDataManager.getInstance().updateTags(this, AppState.loadSiteDetails(this).getUserName());
        
		progressDialog.dismiss();
		// The home button path opens the home screen with a zoom transition; otherwise only the
		// push-right transition is applied.
		if(exitAfterSave){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Navigator.getInstance().openHomeScreen(FuelPricesNotificationPreferncesActivity.this);
					overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			});
		}
		// Reached in both branches after the navigation runnables are posted, so the screen always
		// closes after saving.
		finish();
	}

	
	@Override
	protected void onResume(){
		super.onResume();
		// The session is checked again on every resume.
		if(!AppState.isLoggedIn){
			finish();
		}
		PageCacheManager.getInstance(this).setListener(this);
		// Both preference screens write this shared static field, so it is re-fetched and the
		// resend listener attached to this screen's bar.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if(AppState.submissionStatusBar != null){
			AppState.submissionStatusBar.attachResendListener(this);
		}
	}
}
