/*
 * Shows the price pages still waiting in the cache for the current site's country, newest order
 * decided by RecordTimeComparator. Each page gets one inflated item showing its site name,
 * formatted timestamp and an "unsent" status. onCreate runs setupViews and loadData and then
 * builds the rows. By the Android lifecycle, onResume then runs setupViews and loadData again but
 * does not rebuild the rows. A successful resend marks AppState.resent and closes the screen.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.cache.RecordTimeComparator;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.site.manager.SiteManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import app.records.PageRecord;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.views.ViewFinder2;

public class UnsentPricesActivity extends BaseActivity {
	
	private TextView siteNameView;
	private TextView updatedDateView,statusView, statusValueView;
	private List unsentPrices;
	private TableLayout priceTable;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.unsent_prices_layout);

		//----Initialize and Set Events on all the UI Components
		setupViews();
		//-----Load the unsent prices
		loadData();
		
		// One item per cached page, appended to priceTable in sorted order.
		for (int i = 0; i < unsentPrices.size(); i++) {
			ViewFinder2 finder = new ViewFinder2(this);
			 LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.unsent_price_item, null);		
			 finder.setRootView(linearLayout);	
			 
			 siteNameView  = finder.findTextView(R.id.idCompSiteName);
			 // The site name is looked up from the record key, and the raw key is shown when no
			 // name is found.
			 String siteName = SiteManager.getInstance().getSiteName(this, ((PageRecord)unsentPrices.get(i)).key);
			 if(StringUtils.isEmpty(siteName))
			 	siteName = ((PageRecord)unsentPrices.get(i)).key;
			 siteNameView.setText(siteName);
			 
			 updatedDateView = finder.findLabelView(R.id.idCompupdatedDate);
			 // Each "-" in the formatted date is replaced by the localized
			 // ConfigKeys.fuelPricingAt text plus a space, and trim drops leading or trailing
			 // spaces.
			 String  dateString = AppUtils.formatLongDateTime(new Date(((PageRecord)unsentPrices.get(i)).timestamp)).replace("-", LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingAt) + " ");
			 updatedDateView.setText(dateString.trim());
			 
			 statusView = finder.findTextView(R.id.fuelPriceStatus);
			 statusView.setText(LocalizationUtils.getOthersString(this, "unsent_competitors_status"));
			 
			 statusValueView = finder.findTextView(R.id.fuelPriceStatusValue);
			 statusValueView.setText(" "+LocalizationUtils.getOthersString(this, "unsent_competitors_status_unsent"));
			 priceTable.addView(linearLayout);
			 
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//----Initialize and Set Events on all the UI Components
				setupViews();
				//-----Load the unsent prices
				loadData();
	}
	private void setupViews() {
		AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);
		titleBar = (TitleBarLayout) findViewById(R.id.unsentPricesHeader);
		
		titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "unsent_competitors_Title").toUpperCase());
	
		AppState.submissionStatusBar.setVisibility(View.VISIBLE);
		priceTable = (TableLayout) findViewById(R.id.unsentPriceTable);
		
		titleBar.setTitleBarListener(this);
		
		// Offline, the status bar stays visible but its resend control is hidden.
		if (!AppState.isOnline) {

			AppState.submissionStatusBar.setVisibility(View.VISIBLE);

			AppState.submissionStatusBar.setResendVisibility(View.GONE);
		}
		
			
		
		AppState.submissionStatusBar.setResendButtonListener(this);
	}
	
	/**
	 * Only a successful resend closes the screen; a failure leaves it open.
	 */
	@Override
	public void onResendResult(boolean result) {
		super.onResendResult(result);
		if(result) {
			AppState.resent = true;
			finish();
		}
	}
	
	@Override
	public void loadData() {
		super.loadData();
		
		// Pages are fetched for the country of the loaded site details and sorted in place, so the
		// list must be one that supports modification.
		unsentPrices = PageCacheManager.getInstance(getApplicationContext())
				.getPages(
						AppState.loadSiteDetails(this).getCountry());
		
		Collections.sort(unsentPrices,new RecordTimeComparator());

	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Back and home both open the home screen and finish this activity.
		if (view.getId() == titleBar.backButton.getId()) {
			Navigator.getInstance().openHomeScreen(UnsentPricesActivity.this);
			overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
			finish(); 
		}

		else if (view.getId() == titleBar.homeButton.getId()) {

			Navigator.getInstance().openHomeScreen(UnsentPricesActivity.this);
			overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
			finish();
		
		}
		
	}

}
