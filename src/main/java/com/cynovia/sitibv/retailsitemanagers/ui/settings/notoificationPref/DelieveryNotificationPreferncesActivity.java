/*
 * Shows one toggle row per site for delivery notification preferences, loads them off the UI
 * thread and saves them when the user leaves. onCreate adds a header row to the table, then
 * loadContent fetches the list from NotificationDataManager on a worker thread, sorts it by site
 * name and posts row building back to the UI thread. Each row's listener flips the enabled flag of
 * its own NotificationPreference in items, swaps the yes/no icon and sets hasChanges. Leaving with
 * changes starts this activity's own run() on a new thread, which hands items to clearOffers and
 * updateTags and then finishes, opening the home screen if exitAfterSave was set. The fields
 * items, hasChanges, exitAfterSave and progressDialog are read and written from both the UI thread
 * and worker threads.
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
import java.util.Collections;
import java.util.Comparator;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.tasks.ResendTask;
import app.offers3.NotificationDataManager;
import app.views.ViewFinder2;

@Instrumented
public class DelieveryNotificationPreferncesActivity extends BaseActivity  implements AdapterView.OnItemClickListener, Runnable {

	/**
	 * Raw list of NotificationPreference, replaced as a whole by the background load; row
	 * listeners index into it by their captured position, so its order must match the row order in
	 * listTable after the header.
	 */
	ArrayList items = new ArrayList();
	private ViewFinder2 viewBinder;
	private TableLayout listTable;
	/**
	 * Set true by any toggle and reset to false when rows are built; onBackPressed uses it to
	 * choose between saving and leaving at once.
	 */
	private boolean hasChanges = false;
	/**
	 * Set only by the home button while there are changes; run() reads it to open the home screen
	 * instead of a plain back exit.
	 */
	private boolean exitAfterSave = false;
	/**
	 * Holds both the loading and the saving dialog; whichever was assigned last is the one
	 * dismissed.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before setupViews, because setupViews looks up views by id in it.
		setContentView(R.layout.notification_preferences_layout);
		viewBinder = new ViewFinder2(this);
		setupViews();

		// Runs after setupViews has added the header, so the header is the table's first child and
		// data rows follow it.
		loadContent();
	}

	private void setupViews() {
		// Stored in shared static AppState so onClick can match tapped views against the status
		// bar and its resend button.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(this).setListener(this);
		titleBar = (TitleBarLayout) findViewById(R.id.notificationPrefHeaderId);
		titleBar.headerText.setText(LocalizationUtils.getOthersString(
				DelieveryNotificationPreferncesActivity.this,
				"push_notification_title").toUpperCase());
		titleBar.setTitleBarListener(this);

		// Inflated without a parent and added as the first table row; made non-focusable and
		// non-clickable so it does not act like a toggle row.
		LinearLayout header = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.notification_pref_header, null);
		viewBinder.setRootView(header);

		viewBinder.findTextView(R.id.notificationPrefDesTitleId).setText(
				LocalizationUtils.getOthersString(this, "delivery_pref"));

		viewBinder.findLabel(R.id.notificationPrefDescHintId).setText(
				LocalizationUtils.getOthersString(this, "notification_message"));

		header.setFocusable(false);
		header.setClickable(false);

		listTable = (TableLayout) findViewById(R.id.notificationPrefTable);
		listTable.addView(header);
	}

	@Override
	public void onSessionStateChanged(boolean flag) {
		super.onSessionStateChanged(flag);
		if (!AppState.isLoggedIn)
			finish();
	}

	@Override
	public void loadContent() {
		super.loadContent();
		// Shown on the UI thread before the worker starts; the worker dismisses it once data is
		// fetched.
		progressDialog = ProgressDialog.show(this, "",
				LocalizationUtils.getTranslatedString(this, "login",
						"label_load"), true);

		final DelieveryNotificationPreferncesActivity host = this;
		new Thread(new Runnable() {
			@Override
			public void run() {

				items = NotificationDataManager.getInstance().getEligibleOffers(
						host,
						AppState.loadSiteDetails(host)
								.getUserName(), AppState.getSiteEntries(host));

				// Sorts rows alphabetically by siteName with String.compareTo, which is
				// case-sensitive, so "Zeta" comes before "alpha".
				Collections.sort(items, new Comparator<NotificationPreference>() {
					@Override
					public int compare(NotificationPreference lhserdsf, NotificationPreference rhserdsf) {
						return (lhserdsf.siteName.compareTo(rhserdsf.siteName));
					}
				});

				progressDialog.dismiss();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Freshly loaded data matches what is shown, so there is nothing unsaved
						// yet.
						hasChanges = false;
						if (items == null) {
							return;
						}

						for (int i = 0; i < items.size(); i++) {
							// Captured per row so each listener toggles its own entry; with three
							// sorted sites, the second row gets rowIndex 1.
							final int rowIndex = i;
							final LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(DelieveryNotificationPreferncesActivity.this).inflate(R.layout.notification_preferences_item_layout, null);
							// viewBinder is re-rooted to each new row so the site name lands in
							// that row's text view and not the header's.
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
							// stores the inverse; a row with enabled true switches to the no icon
							// and enabled false.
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
	public void onBackPressed() {
		// With changes, saving runs on a new thread executing this activity's run(), which
		// finishes the screen itself; without changes the screen closes immediately.
		if (hasChanges) {
			progressDialog = ProgressDialog.show(this, "",
					LocalizationUtils.getOthersString(this, "Data_saving"), true);
			new Thread(DelieveryNotificationPreferncesActivity.this).start();
		} else {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	@Override
	public void onClick(View v) {
		if (AppState.submissionStatusBar != null) {
			if (v.getId() == AppState.submissionStatusBar
					.getResendImageButton().getId()
					|| v.getId() == AppState.submissionStatusBar.getId()) {
				// Resend only fires for a logged-in user tapping the status bar or its resend
				// button, sending stats collected for AppState.siteArray through ResendTask.
				if (AppState.isLoggedIn) {
					AsyncTaskInstrumentation.execute(new ResendTask(this),
							PageCacheManager.getInstance(this).collectStats(
									AppState.siteArray));
				}
			}
		}
		if (titleBar != null) {
			if (v.getId() == titleBar.backButton.getId()) {
				onBackPressed();
			} else if (v.getId() == titleBar.homeButton.getId()) {
				// Home with unsaved changes goes through the save path; exitAfterSave makes run()
				// open the home screen after saving.
				if (hasChanges) {
					exitAfterSave = true;
					onBackPressed();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Navigator.getInstance().openHomeScreen(
									DelieveryNotificationPreferncesActivity.this);
							overridePendingTransition(R.anim.no_animation,
									R.anim.zoom_center_out);
						}
					});
				}
			}
		}
	}

	/**
	 * Static accessors let other code read or set private fields of a given instance.
	 */
	static TableLayout getListTable(
			DelieveryNotificationPreferncesActivity delieveryNotificationPreferncesActivity) {
		return delieveryNotificationPreferncesActivity.listTable;
	}

	static ViewFinder2 getViewBinder(
			DelieveryNotificationPreferncesActivity delieveryNotificationPreferncesActivity) {
		return delieveryNotificationPreferncesActivity.viewBinder;
	}

	static void setHasChanges(
			DelieveryNotificationPreferncesActivity delieveryNotificationPreferncesActivity,
			boolean b) {
		delieveryNotificationPreferncesActivity.hasChanges = b;
	}

	static ProgressDialog getProgressDialog(
			DelieveryNotificationPreferncesActivity delieveryNotificationPreferncesActivity) {
		return delieveryNotificationPreferncesActivity.progressDialog;
	}
	
	/**
	 * Table row 0 is the header, so items are offset by one: position 3 toggles items.get(2),
	 * using the same flip as the row click listener.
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
		// Runs on the worker thread started by onBackPressed; the whole items list, toggles
		// included, goes to clearOffers before updateTags is called with the user name.
		NotificationDataManager.getInstance().clearOffers(
				DelieveryNotificationPreferncesActivity.this,
				items);
		NotificationDataManager.getInstance().updateTags(this, AppState.loadSiteDetails(this).getUserName());

		progressDialog.dismiss();
		// The home button leads to the home screen with a zoom transition; the back button only
		// applies the push-right transition.
		if (exitAfterSave) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Navigator.getInstance().openHomeScreen(DelieveryNotificationPreferncesActivity.this);
					overridePendingTransition(R.anim.no_animation,
							R.anim.zoom_center_out);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				}
			});
		}
		// Called from the worker after the navigation runnables are posted, so the screen closes
		// in both branches.
		finish();
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
		// The session is checked again on every resume.
		if (!AppState.isLoggedIn)
			finish();
		PageCacheManager.getInstance(this).setListener(this);
		// Both preference screens write this shared static field, so it is re-fetched here and the
		// resend listener is attached to this screen's bar.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
		
	}

}
