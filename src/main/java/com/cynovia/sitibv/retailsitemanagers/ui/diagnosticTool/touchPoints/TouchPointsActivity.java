/*
 * Shows one diagnostic subtype's touch points: the site name, an "updated" date, a score bar and a
 * grid of touch points that opens their questions when tapped. When DiagnosticService already
 * holds both the score summary and the touch points, the screen is built at once on the UI thread.
 * Otherwise a progress dialog is shown and the activity runs itself on a worker thread, which
 * fetches both and then posts view binding back to the UI thread. After a restore it may also
 * rebuild AppState.nearbySites and AppState.currentSite, which it shares with other screens
 * through static AppState fields.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool.touchPoints;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TableLayout;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;

import app.config2.LocalizationUtils;

import app.cache.PageCacheManager;

import app.changerequest.ChangeRequestGroup;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.ExpandableHeightGridView;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.diagnostic.DiagnosticService;

import app.permissions.PermissionManager;

import app.adapters.PercentAdapter;

import model.ExtendedRecordData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import errors.ServiceException;

public class TouchPointsActivity extends BaseActivity implements Runnable{

	private String siteName;
	private String subtypeName;
	private String typeName;
	/**
	 * A value of -1 means no score; it comes from the intent default and makes updateScore show
	 * "N/A".
	 */
	private float score;
	private TextView updatedOnView;
	private ExpandableHeightGridView gridView;
	private TextView touchPointLabel;
	private TextView scoreView;
	private TextView progressBarView;
	private Dialog progressDialog;
	private int subtypeId;
	private int typeId;
	/**
	 * Milliseconds since the epoch, taken from the score summary and wrapped in a Date for
	 * display.
	 */
	private long lastChangedDate;
	private TextView siteNameView;
	/**
	 * Holds only the touch points that have a non-empty attribute list. Grid positions match
	 * indexes here, so the click handler reads the tapped entry from this list.
	 */
	private ArrayList items;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys read here must match those written in onSaveInstanceState. Values restored here
		// are overwritten by readIntentExtras on both paths.
		if (savedInstanceState != null) {
			AppState.siteIndex = savedInstanceState
					.getInt("selectedSiteIndex");
			siteName = savedInstanceState.getString("SITE_NAME_KEY");
			subtypeName = savedInstanceState.getString("SUBTYPE_NAME_KEY");
			typeName = savedInstanceState.getString("TYPE_NAME_KEY");
			score = savedInstanceState.getFloat("SUBTYPE_SCORE_KEY");
			lastChangedDate = savedInstanceState.getLong("LastChangedDate");
			subtypeId = savedInstanceState.getInt("subTypeID");
			// The static site list or the diagnostic result can be empty after a restore, so the
			// permitted site list is rebuilt from the site entries.
			if (AppState.nearbySites == null
					|| DiagnosticService.getInstance().getResult() == null) {
				ChangeRequestGroup[] sites = AppState
						.getSiteEntries(TouchPointsActivity.this);
				ArrayList<ChangeRequestGroup> cleanSitelist = new ArrayList<ChangeRequestGroup>();
				for (ChangeRequestGroup site : sites) {
					// keep only the sites that have the 0x20000 permission flag set
					if ((PermissionManager
							.getInstance(TouchPointsActivity.this)
							.getSiteRights(site.getTitle()).position & 0x20000) == 131072) {
						cleanSitelist.add(site);
					}
				}
				// If no site passes the flag test, nearbySites and currentSite are left as they
				// were.
				if (cleanSitelist.size() > 0) {
					// Sort cleanSitelist by site name
					Collections.sort(cleanSitelist,
							new Comparator<ChangeRequestGroup>() {
								@Override
								public int compare(ChangeRequestGroup site1,
										ChangeRequestGroup site2) {
									// Groups are ordered by getCategory. The restored siteIndex
									// only selects the same site if the list is ordered the same
									// way as when the index was saved.
									return (site1.getCategory()).compareTo(site2
											.getCategory());
								}
							});
					AppState.nearbySites = cleanSitelist
							.toArray(new ChangeRequestGroup[cleanSitelist.size()]);
					// siteIndex must be below the filtered list's length, or the array read
					// throws.
					AppState.currentSite = AppState.nearbySites[AppState.siteIndex];
				}
			}
		}

		setContentView(R.layout.touch_point_activity);
		
		if (DiagnosticService.getInstance().getResult() != null && DiagnosticService.getInstance().getTouchPoints() != null) {
			readIntentExtras();
			bindViews();
			loadContent();
		} else {
			// The final true makes the dialog indeterminate. Its label comes from the "login"
			// translation group.
			progressDialog = ProgressDialog.show(this, "",
					LocalizationUtils.getTranslatedString(TouchPointsActivity.this, "login", "label_load"), true);
			// This activity is the Runnable, so run() does the network work off the UI thread.
			new Thread(TouchPointsActivity.this).start();
		}
	}
	
	@Override
	public void onSessionStateChanged(boolean visible) {
		super.onSessionStateChanged(visible);
		// A logged-out session closes the screen with RESULT_OK.
		if (!AppState.isLoggedIn) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The intent extras are read on the cached path in onCreate, and on the loading path in run()
	 * once the score summary has been fetched.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		siteName = intent.getStringExtra("siteName");
		subtypeName = intent.getStringExtra("subtypeName");
		score = intent.getFloatExtra("score", -1.0f);
		// Missing extras default to subtypeId 1 and typeId 0. Both are then sent to
		// fetchTouchPoints on the loading path.
		subtypeId = intent.getIntExtra("subtypeID", 1);
		typeName = intent.getStringExtra("typename");
		typeId = intent.getIntExtra("type_id",0);
		// The caller must ensure the score summary is non-null, which the cached-path check in
		// onCreate and the fetch in run() do.
		lastChangedDate = DiagnosticService.getInstance().getResult().getTimestamp();
	}

	/**
	 * Must run on the UI thread after setContentView. It also registers this activity as the
	 * cache-manager and title-bar listener.
	 */
	private void bindViews() {

		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager cacheManager = PageCacheManager
				.getInstance(TouchPointsActivity.this);
		cacheManager.setListener(TouchPointsActivity.this);
		titleBar = (TitleBarLayout) TouchPointsActivity.this
				.findViewById(R.id.touchPointsHeaderId);
		titleBar.setVisibility(View.VISIBLE);
		titleBar.setTitleBarListener(this);

		siteNameView = (TextView) findViewById(R.id.siteNameId);
		siteNameView.setText(siteName);
		updatedOnView = (TextView) findViewById(R.id.updatedOnId);
		// The device locale's date-only format is used, so the label shows no time.
		DateFormat localedateformat = android.text.format.DateFormat
				.getDateFormat(this);
		updatedOnView.setText(LocalizationUtils.getOthersString(TouchPointsActivity.this,
				"smd_updated")
				+ " "
				+ localedateformat.format(new Date(lastChangedDate)));
		touchPointLabel = (TextView) findViewById(R.id.touchPointLabelId);
		touchPointLabel.setText(subtypeName);
		scoreView = (TextView) findViewById(R.id.touchPointScoreId);
		progressBarView = (TextView) findViewById(R.id.typeProgressBarId);
		gridView = (ExpandableHeightGridView) findViewById(R.id.touchPointsGridId);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setExpanded(true);
	}

	@Override
	protected void loadContent() {
		super.loadContent();
		titleBar.headerText.setText(typeName);
		ArrayList answersList = DiagnosticService.getInstance().getTouchPoints();
		items = new ArrayList<Object>();
		if (answersList != null && answersList.size() >0) {
		for (int index = 0; index < answersList.size(); index++) {
			if(((ExtendedRecordData)answersList.get(index)).attributes != null &&
					((ExtendedRecordData)answersList.get(index)).attributes.size() >0) {
					// Entries whose attributes are null or empty are dropped, so grid positions
					// can differ from indexes in the service's list.
					items.add((ExtendedRecordData) answersList.get(index));
				}
		}
		gridView.setAdapter(new PercentAdapter(TouchPointsActivity.this,
				R.layout.touch_point_percent_layout, items));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Navigator
				.getInstance().openQuestions(
						TouchPointsActivity.this,
								((ExtendedRecordData)items.get(position)).name, ((ExtendedRecordData)items.get(position)).index);
			}
		});

		}
		updateScore(score);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!AppState.isLoggedIn) {
			finish();
		}
		PageCacheManager cacheManager = PageCacheManager
				.getInstance(TouchPointsActivity.this);
		cacheManager.setListener(TouchPointsActivity.this);
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedSiteIndex", AppState.siteIndex);
		outState.putString("SITE_NAME_KEY", siteName);
		outState.putString("SUBTYPE_NAME_KEY", subtypeName);
		outState.putString("TYPE_NAME_KEY", typeName);
		outState.putFloat("SUBTYPE_SCORE_KEY", score);
		outState.putLong("LastChangedDate", lastChangedDate);
		outState.putInt("subTypeID", subtypeId);
	}

	@Override
	public void run() {
		// The order matters. The details fetch supplies the score summary that readIntentExtras
		// reads, and readIntentExtras sets the typeId and subtypeId that fetchTouchPoints uses.
		// Any failure, including a null or out-of-range site list, ends in an alert and leaves the
		// views unbound.
		try {
			AppState.currentSite = AppState.nearbySites[AppState.siteIndex];
			DiagnosticService.getInstance().refresh();
			DiagnosticService.getInstance().fetchDetails(
					TouchPointsActivity.this,
					AppState.currentSite
							.getTitle());
			readIntentExtras();
			DiagnosticService.getInstance().reset();
			DiagnosticService.getInstance().fetchTouchPoints(TouchPointsActivity.this,
					AppState.currentSite
							.getTitle(), typeId, subtypeId);
		} catch (ServiceException serviceException) {
			progressDialog.dismiss();
			// A non-negative code becomes the alert title, so code 404 gives the title "404". A
			// negative code gives an empty title.
			int iError = serviceException.getCode();
			String sError = serviceException.getErrorMessage();
			String error = "";
			error = error + iError;
			AppUtils.showAlert(
					this,
					iError >= 0 ? error : "",
					sError);
			return;
		} catch (Exception e) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					getResources().getString(R.string.errorAlertTitle),
					LocalizationUtils.getTranslatedString(TouchPointsActivity.this, "ERRORS",
							"ERROR_0"));
			return;
		}
		// Views may only be touched on the UI thread, so binding and loading are posted there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				bindViews();
				loadContent();
			}
		});
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}
	
	/**
	 * The bar is made of two cells weighted against each other. For a score of 85, the coloured
	 * cell gets weight 15 and the bordered cell weight 85. Because 85 is at least 80 but below 90,
	 * the coloured cell is yellow. Below 80 it is dark red; from 90 upward it uses the c009966
	 * colour.
	 */
	public void updateScore(float score) {
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,
				100.0f - score);

		progressBarView.setLayoutParams(params);
		if (score < 80.0f) {
			progressBarView.setBackgroundColor(getResources().getColor(
					R.color.darkRed));
		} else if (score < 90.0f) {
			progressBarView.setBackgroundColor(getResources().getColor(
					R.color.yellow));
		} else {
			progressBarView.setBackgroundColor(getResources().getColor(
					R.color.c009966));
		}

		// the remaining part of the bar, weighted by the score itself
		TextView progressBarGreen = (TextView) findViewById(R.id.typeProgressBarIdempty);
		progressBarGreen.setBackgroundColor(getResources().getColor(
				R.color.touch_point_box_border));
		TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, score);
		progressBarGreen.setLayoutParams(params1);

		// scale 0 - 100
		if (score == -1) {
			scoreView.setText("N/A");
		} else {
			// Whole scores drop the decimals, so 90.0 shows "90%". Other scores keep one decimal,
			// so 87.5 shows "87.5%". String.format uses the default locale, which may use a comma
			// as the decimal separator.
			if (score % 1.0 == 0) {
				scoreView.setText((int) score + "%");
			} else {
				scoreView.setText(String.format("%.1f", score) + "%");
			}
		}

	}

}
