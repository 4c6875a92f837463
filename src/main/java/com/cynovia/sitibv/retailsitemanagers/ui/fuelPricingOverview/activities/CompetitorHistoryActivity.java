/*
 * Shows the competitor fuel price history held in DataManager's competitorEntries, one inflated
 * block per entry. Each block has a "last edited" subtitle built from the entry timestamp, a
 * currency header and a price table, and is appended to the history table. When there are no
 * entries, a permissions-conflict panel with e-mail details is shown instead. onCreate sets the
 * layout and calls bindViews, which binds the views, reads the currency extra and then builds the
 * list.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.fuelPricingOverview.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.Constants;
import app.core.StringUtils;

import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;

import app.cache.PageCacheManager;

import app.stock.model.ItemSnapshot;
import app.stock.model.StockEntry;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.util.ArrayList;

import app.data.DataManager;

import app.views.ViewFinder;
import app.views.ViewFinder2;

@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class CompetitorHistoryActivity extends BaseActivity {

	private TextView titleView;
	private TableLayout historyTable;
	// Despite its name, this holds the value of the currency extra, which is appended to each
	// block's currency header.
	private String siteName;
	private PermissionsConflictLayout conflictLayout;

	@Override
	public void onSessionStateChanged(boolean visible) {
		super.onSessionStateChanged(visible);
		// The screen closes as soon as the session reports it is not visible.
		if (!visible) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Only the title bar's back and home buttons are handled. Home opens the home screen with
		// a zoom animation.
		if (view.getId() == titleBar.backButton.getId()) {
			onBackPressed();
		} else if (view.getId() == titleBar.homeButton.getId()) {
			Navigator.getInstance().openHomeScreen(this);
			overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_competitor_prices);
		// bindViews also builds the whole history, so any exception thrown while binding or
		// populating ends up in this catch.
		try {
			bindViews();
		} catch (Exception e) {

		}
	}

	private void populateHistory() {

		ArrayList competitorPrices = DataManager.getInstance(this).competitorEntries;

		if (competitorPrices != null && competitorPrices.size() > 0) {

			// The title and every product lookup below use the code of the first entry, for all
			// blocks.
			titleView.setText(DataManager.getInstance(this)
					.getSiteName(((StockEntry) competitorPrices.get(0)).code));

			for (int i = 0; i < competitorPrices.size(); i++) {

				StockEntry stockEntry = (StockEntry) competitorPrices.get(i);

				// One finder serves each block. It is re-rooted at the block and then at each
				// price row in turn.
				ViewFinder2 finder = new ViewFinder2(this);

				LinearLayout competitor = (LinearLayout) LayoutInflater.from(
						this).inflate(R.layout.history_competitor_prices_row,
						null);

				finder.setRoot(competitor);
				
				TableLayout table = (TableLayout) competitor
						.findViewById(R.id.fuelPricing_competitorPricesTable2);

				TextView subTitle = finder
						.findTextView(R.id.fuelPricing_competitorPricesSubTitle2);

				TextView currency = finder
						.findHeaderTextView(R.id.fuelPricing_competitorPricesCurrency2);

				TextView priceHead = finder
						.findHeaderTextView(R.id.fuelPricing_competitorPricesCellPrice2);

				// The subtitle is a template with {date} and {time} placeholders, for example
				// "<last edited>: {date} <at> {time}". formatLastEdited then fills them from the
				// entry's timestamp.
				String lastEdit = null;
				try {
					lastEdit = LocalizationUtils.getTranslatedString(this,
							"Others", "last_edited")
							+ ":";
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Used when the first lookup threw or returned an empty string.
				if (StringUtils.isEmpty(lastEdit)) {
					lastEdit = LocalizationUtils.getTranslatedString(this,
							"Others", "last_edited ")
							+ ":";
				}

				lastEdit = lastEdit
						+ " {date} "
						+ LocalizationUtils.getTranslatedString(this,
								"Others", ConfigKeys.fuelPricingAt) + " {time}";
				subTitle.setText(lastEdit);

				// The first setText only stores the template. This call replaces it with the
				// filled-in text.
				subTitle.setText(formatLastEdited("{date}", "{time}",
						subTitle.getText().toString(), stockEntry.timestamp));

				currency.setText(LocalizationUtils.getTranslatedString(this,
						"Others", ConfigKeys.fuelPricingCurrency)
						+ ": ");
				currency.setText(currency.getText().toString() + siteName);

				priceHead.setText(LocalizationUtils.getTranslatedString(this,
						"Others", ConfigKeys.fuelPricingCurrentPricesPrice));

				for (int j = 0; j < stockEntry.items.size(); j++) {
					ItemSnapshot itemEntry = stockEntry.items
							.get(j);
					// A product the competitor does not carry gets no row, so its name is not
					// looked up.
					if (!DataManager.getInstance(this).containsProduct(
							((StockEntry) competitorPrices.get(0)).code, itemEntry.description))
						continue;
					TableRow tableRow = (TableRow) LayoutInflater.from(this)
							.inflate(R.layout.fuelprice_competitorsite_row,
									null);

					finder.setRoot(tableRow);

					TextView cell1 = finder
							.findTextView(R.id.fuelPricing_competitorPricesCell1);

					// The culture setting chooses between the product's name from DataManager and
					// the item's currency field for the first cell.
					if (AppState.getSiteDetails().cultureSettings.showProductNames) {
						cell1.setText(DataManager.getInstance(this).findProduct(
								((StockEntry) competitorPrices.get(0)).code,
								itemEntry.description).siteName);
					} else {
						cell1.setText(itemEntry.currency);
					}

					TextView cell2 = finder
							.findTextView(R.id.fuelPricing_competitorPricesCell2);
					cell2.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					// The price is turned into a string and formatted with the site's culture
					// price pattern.
					cell2.setText(StringUtils.formatPrice(
							""
									+ itemEntry.unitPrice
									, AppState.getSiteDetails().cultureSettings.priceFormat, false));

					if (DataManager.getInstance(this).containsProduct(
							((StockEntry) competitorPrices.get(0)).code,
							itemEntry.description)) {
						// A unit price of -1 means the product has no price. Such a row and its
						// horizontal divider are never added, so the inflated row is discarded.
						if (itemEntry.unitPrice != -1) {

							table.addView(tableRow);

							TableRow row2 = (TableRow) LayoutInflater.from(this)
									.inflate(
											R.layout.fuelprice_competitorsite_delim_hor,
											null);

							table.addView(row2);
						}

					}

				}

				// The block is added even when none of its products produced a row.
				historyTable.addView(competitor);

			}
		} else {
			// A null or empty entry list shows the conflict message and a pre-filled e-mail
			// instead of any history.
			conflictLayout
					.setConflictMessage(LocalizationUtils.getOthersString(
							CompetitorHistoryActivity.this,
							"permission_conflict_2"));
			conflictLayout
					.setEmailDetails(LocalizationUtils.getOthersString(
							CompetitorHistoryActivity.this, "permission_email"),
							LocalizationUtils.getOthersString(
									CompetitorHistoryActivity.this,
									"permission_email_subject"),
							LocalizationUtils.getOthersString(
									CompetitorHistoryActivity.this,
									"competitor_view_data_conflict"));
			conflictLayout.setVisibility(View.VISIBLE);
		}

	}

	// populateHistory must come last, because it uses titleView, historyTable, conflictLayout and
	// siteName, all set earlier in this method.
	private void bindViews() {
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.historyCompetitorPricesSubmissionStatusBarId);
		PageCacheManager cacheManager = PageCacheManager.getInstance(this);
		cacheManager.setListener(this);
		
		titleBar = (TitleBarLayout) findViewById(R.id.historyCompetitorPricesHeader);
		titleBar.headerText.setText(LocalizationUtils.getTranslatedString(	this, "Others",
					ConfigKeys.fuelPricingCompetitorPricesHistory).toUpperCase());
		titleBar.setVisibility(View.VISIBLE);
		
		
		conflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
		conflictLayout.setEmailButtonContent(LocalizationUtils
				.getOthersString(CompetitorHistoryActivity.this,
						"permission_email"));

		titleBar.setTitleBarListener(this);
		
		titleView = new ViewFinder(this,
				CompetitorHistoryActivity.this)
				.findTextView(R.id.historyCompetitorPricesTitle);
		historyTable = (TableLayout) findViewById(R.id.historyCompetitorPricesTable);

		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras; otherwise getString is called on null.
		siteName = bundle.getString(Constants.currencyKey);

		populateHistory();

	}

	@Override
	protected void onResume() {
		super.onResume();
		PageCacheManager cacheManager = PageCacheManager.getInstance(this);
		cacheManager.setListener(this);

		// This id differs from the one used in bindViews. When it is not in this layout, the
		// status bar is null and no resend listener is attached.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}
		if (!AppState.isLoggedIn) {
			finish();
		}
	}

	
	// Delegates to StringUtils.formatDateTime, which receives the timestamp, the text and both
	// placeholder tags to fill.
	public String formatLastEdited(String dateTag, String timeTag, String text,
			long timestamp) {
		return StringUtils.formatDateTime(this, timestamp, text, dateTag,
				timeTag);
	}

}
