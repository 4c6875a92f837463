/*
 * Android screen that shows a site's trading hours as standard, shop, exceptional and
 * change-request views, with a spinner to switch between the sites the user may read. Loading has
 * two steps: a click or lifecycle call stores a LoadType in requestType, shows a progress dialog
 * and starts a Thread on this same object. run() then fetches data or rebuilds tables in the
 * background and posts a UI block that renders according to the same requestType, resets it to
 * NONE and dismisses the dialog. The selected site, the site list and the submission status bar
 * are shared AppState fields, while all hour data comes from the StockManager singleton. The
 * site's country and culture settings choose between four tabs, three tabs or the older tab strip,
 * and a verified banner lets the user mark the site's data as checked.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.tradingHours;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.cache.CacheListener;
import app.cache.PageCacheManager;
import app.changerequest.ChangeRequest;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.context.AppContext;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.StringUtils;
import app.core.TitleBarListener;
import errors.ApiException;
import errors.ServiceException;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.model2.Address;
import app.model2.Record;
import app.model2.Stop;
import app.model2.SyncState;
import app.navigation.Navigator;
import app.permissions.PermissionManager;
import app.tasks.ResendTask;
import app.site.manager.ShopHoursCache;
import app.site.manager.SiteRepository;
import app.stock.sync.StockManager;
import app.widgets.StockSpinnerAdapter;
import app.views.ViewFinder;
import app.views.ViewFinder2;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.MasterDataActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

@Instrumented
@SuppressLint("InflateParams")
public class SiteTradingHours extends BaseActivity implements View.OnClickListener, Runnable, TitleBarListener, CacheListener {

	/**
	 * Chooses the work run() does: SITE_CHANGE refetches the site's data, CHANGE_REQUEST and
	 * EXCEPTIONAL_HOUR rebuild one list, RESUME fetches nothing and only re-renders on the UI
	 * thread, and NONE makes run() return without doing anything.
	 */
	private enum LoadType {
		NONE, SITE_CHANGE, RESUME, CHANGE_REQUEST, EXCEPTIONAL_HOUR
	}

	/**
	 * Set to this activity in initViews; inner listeners use it as the Context, and each loading
	 * Thread is given it as its Runnable, so run() executes on that new thread.
	 */
	private SiteTradingHours siteHours;
	private ImageView sitesListPicker;
	private ImageButton backButton, homeButton;
	private TextView headerTitle;
	private Spinner siteSpinner;

	private TextView updateAt;

	private TextView subTitle;

	private Button editButton;

	/**
	 * Shared between the UI thread and the loading thread: it is set before a Thread is started
	 * and read by run() in the background, then read again by the posted UI block, which resets it
	 * to NONE when rendering is done.
	 */
	private LoadType requestType;
	/**
	 * Replaced each time a load starts; the UI block at the end of run(), or the ServiceException
	 * path, dismisses whichever dialog was stored last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * changeRequestTable and exceptionalTable are created anew by buildChangeRequestList and
	 * buildExceptionalList and then attached by showChangeRequests and showExceptionalList; while
	 * either is null, the matching show method does nothing. changeRequestLayout and
	 * tradingHoursTable are bound from the layout.
	 */
	private TableLayout changeRequestLayout, tradingHoursTable, changeRequestTable = null, exceptionalTable = null;
	/**
	 * True from initViews until the first SITE_CHANGE run finishes; that first run skips the
	 * network fetch, and onResume starts a RESUME load only once this is false.
	 */
	private boolean initialLoad;

	/**
	 * The site whose hours are shown; it comes from AppState on create, from the spinner on
	 * selection, or from AppContext on resume, and submitHours marks it hidden.
	 */
	private ChangeRequestGroup selectedSite;

	private LinearLayout verifiedLayout, scrollContainer,
			standardHoursLayout, changeRequestPanel, exceptionalPanel, exceptionalFooter, tabsPanel, threeTabPanel;

	private TextView verifiedText, standardTab, exceptionalTab, changeRequestTab, changeRequestText,
			changeRequestSeparator, holdingMessage, toggleMessage, fourTabStandard,
			fourTabShop, fourTabExceptional, fourTabChange, threeTabStandard, threeTabShop,
			threeTabChange, errorMessage;

	private RelativeLayout toggleLayout;

	private ImageView verifiedCheck;

	private HorizontalScrollView fourTabScroll;

	private TitleBarLayout titleBar;

	PermissionsConflictLayout permissionsConflictLayout;

	private ImageView applyToggleImage;

	/**
	 * Id of the last view passed to onTabSelected, which can also be the toggle image id;
	 * isExceptionalSelected, isApplyToggleVisible and the edit button read it to choose which data
	 * to render and which editor to open. It stays 0 until a three- or four-tab click happens.
	 */
	private int selectedTabId;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore path: the saved index is put back, and if AppState.siteArray was lost it is
		// rebuilt from the site entries, keeping only sites whose rights value has the bit with
		// value 2 set. For example a rights value of 6 (binary 110) passes and 5 (binary 101) does
		// not.
		if (savedInstanceState != null) {
			AppState.siteIndex = savedInstanceState.getInt("selectedSiteIndex");
			if (AppState.siteArray == null) {
				ChangeRequestGroup[] sites = AppState.getSiteEntries(this);
				ArrayList<Record> sites2 = new ArrayList<Record>();
				for (ChangeRequestGroup r : sites) {
					boolean canRead = (PermissionManager.getInstance(this).getSiteRights(r.getSiteId()).position & 2) == 2;
					if (canRead) {
						sites2.add(r);
					}
				}
				// If no site passes the filter, AppState.siteArray stays null and nothing is selected.
				// The saved index must be within the filtered array.
				if (sites2.size() > 0) {
					AppState.siteArray = sites2.toArray(new ChangeRequestGroup[sites2.size()]);
					AppState.currentSite = AppState.siteArray[AppState.siteIndex];
					this.selectedSite = AppState.currentSite;
				}
			}
		}

		initCrashReporting();

		setContentView(R.layout.activity_site_trading_hours);

		// initHeaderViews must run before initViews: initViews may click the first tab, and the
		// resulting select method and showStandardHours use updateAt, tradingHoursTable and
		// exceptionalFooter, which initHeaderViews binds.
		this.initHeaderViews();

		this.initViews();

		// Falls back to the site that initViews took from the intent's index when the restore path
		// did not set one.
		if (selectedSite==null) {
			selectedSite = AppState.currentSite;
		}

		// Reads the step count of StockManager's original request, so that request has to be
		// loaded before this screen is created; an empty request shows the conflict layout.
		checkPermissionsConflict();

		setupSiteSpinner();

		// Each selection points AppState at the chosen site by spinner position, shows a loading
		// dialog and starts a SITE_CHANGE load on a new thread.
		siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				AppState.siteIndex = position;
				selectedSite = AppState.siteArray[AppState.siteIndex];
				AppState.currentSite = selectedSite;

				requestType = LoadType.SITE_CHANGE;

				progressDialog = ProgressDialog.show(siteHours, "", LocalizationUtils.getTranslatedString(siteHours, "login", "label_load"), true);

				Thread thread = new Thread(siteHours);
				thread.start();

				// Drops the old site's change-request views so nothing from the previous site
				// stays attached; run() rebuilds the table while the change-request panel is
				// visible.
				if (changeRequestTable != null) {
					changeRequestTable.removeAllViews();
					changeRequestTable = null;
				}
				if (changeRequestLayout != null) {
					changeRequestLayout.removeAllViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AppUtils.ensureConfigLoaded();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						// Picks the editor by what is on screen: the exceptional editor while the
						// exceptional panel is visible, the shop-hours editor while the second tab
						// of the three- or four-tab strip is selected, otherwise the standard
						// opening-hours editor.
						if (exceptionalPanel!=null && (exceptionalPanel.getVisibility()==View.VISIBLE)){
							Navigator.getInstance().openExceptionalHoursEdit(siteHours);
						}
						else if(selectedTabId == R.id.textViewTradingHoursHeaderPanelFourTab2 ||
								selectedTabId == R.id.textViewTradingHoursHeaderPanelThreeTab2){
							Navigator.getInstance().openShopOpeningHours(siteHours);
						}
						else {
							Navigator.getInstance().openOpeningHours(siteHours);
						}
					}
				});
			}

		});

		// Renders the hours for the current tab from StockManager's data, then brings the
		// submission status bar in line with the page cache.
		refreshHours();


		restoreSubmissionStatus();

	}

	/**
	 * Called at the end of onCreate and from run()'s UI block after a SITE_CHANGE or RESUME load.
	 * loadExceptionalHours acts only when requestType is EXCEPTIONAL_HOUR or RESUME. The second
	 * tab of the three- or four-tab strip then renders StockManager's current document, and any
	 * other tab renders the original request; exceptions are printed, not shown to the user.
	 */
	private void refreshHours() {

		if(AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours)
		{
			loadExceptionalHours();
		}
		try {
			if(isExceptionalSelected()){
				showExceptionalHours();
			}else {
				showStandardHours();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when the selected tab is the second one in four- or three-tab mode, whose label is the
	 * shop-hours text; refreshHours then renders StockManager's current document instead of the
	 * original request.
	 */
	private boolean isExceptionalSelected() {
		return (selectedTabId == R.id.textViewTradingHoursHeaderPanelFourTab2 ||
				selectedTabId == R.id.textViewTradingHoursHeaderPanelThreeTab2);
	}

	/**
	 * Shows the built change-request table in place of the standard panel. With exceptional hours
	 * enabled the wide three-tab background is used and the exceptional panel is collapsed;
	 * otherwise the two-tab background is used. A panel is collapsed with GONE plus height 0 and
	 * opened with VISIBLE plus MATCH_PARENT.
	 */
	private void showChangeRequests() {

		if (changeRequestTable != null) {

			if(AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours)
			{
				tabsPanel.setBackgroundResource(R.drawable.tabwide_3_right);

				exceptionalPanel.setVisibility(View.GONE);
				exceptionalPanel.getLayoutParams().height = 0;

				changeRequestText.setVisibility(View.VISIBLE);
				changeRequestSeparator.setVisibility(View.VISIBLE);
				exceptionalTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
			}
			else
			{
				tabsPanel.setBackgroundResource(R.drawable.tabs_2_right);

				changeRequestText.setVisibility(View.GONE);
				changeRequestSeparator.setVisibility(View.GONE);
			}

			standardHoursLayout.setVisibility(View.GONE);
			standardHoursLayout.getLayoutParams().height = 0;

			// Clearing the container first removes the table if it was attached earlier, so adding
			// it again does not fail with the child already having a parent.
			changeRequestLayout.removeAllViews();
			changeRequestLayout.addView(changeRequestTable);

			changeRequestPanel.setVisibility(View.VISIBLE);
			changeRequestPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			standardTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
			changeRequestTab.setTextColor(getResources().getColor(R.color.verydarkred));

		}
	}

	/**
	 * Shows the exceptional panel alone. If StockManager holds exceptional entries the built table
	 * is attached; otherwise a new holding message is created and attached in its place.
	 */
	private void showExceptionalList() {

		if (exceptionalTable != null) {

			tabsPanel.setBackgroundResource(R.drawable.tabwide_3_middle);

			standardHoursLayout.setVisibility(View.GONE);
			standardHoursLayout.getLayoutParams().height = 0;

			changeRequestPanel.setVisibility(View.GONE);
			changeRequestPanel.getLayoutParams().height = 0;

			// The panel is emptied first so the same table, or a new message, can be attached on
			// every call without an already-has-parent error.
			exceptionalPanel.removeAllViews();
			exceptionalPanel.setVisibility(View.VISIBLE);
			exceptionalPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

			if (StockManager.getInstance().getSearchResults() != null && StockManager.getInstance().getSearchResults().size() > 0) {
				exceptionalTable.setVisibility(View.VISIBLE);
				exceptionalPanel.addView(exceptionalTable);
			} else {
				holdingMessage = new TextView(this);
				ViewFinder2 holdingMessageFinder = new ViewFinder2(this);
				holdingMessage = holdingMessageFinder.wrapTextView(holdingMessage);
				holdingMessage.setTextColor(getResources().getColor(R.color.changRequestGrey));
				holdingMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Margins are converted from dp to pixels: 10 dp left and right, 12 dp top and
				// bottom, so at density 2.0 they become 20 and 24 pixels.
				lp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics()));
				holdingMessage.setLayoutParams(lp);
				holdingMessage.setVisibility(View.VISIBLE);
				holdingMessage.setText(LocalizationUtils.getOthersString(this, "trh_exHolding"));
				exceptionalPanel.addView(holdingMessage);

			}
		}
	}

	/**
	 * Flips the apply-to-shop switch by comparing the image's constant state with those of the on
	 * and off drawables. Going from on to off discards StockManager's pending changes; going from
	 * off to on marks changes pending and shows an alert. If the image matches neither drawable
	 * nothing changes, and the view argument is not read.
	 */
	private void toggleApplyToShop(View view){
		Drawable drawableContent = applyToggleImage.getDrawable();
		Drawable.ConstantState on = getDrawable(R.drawable.switch_on).getConstantState();
		Drawable.ConstantState off = getDrawable(R.drawable.switch_off).getConstantState();
		Drawable.ConstantState content = drawableContent.getConstantState();

		if(content.equals(on)){
			applyToggleImage.setImageDrawable(getDrawable(R.drawable.switch_off));
			StockManager.getInstance().discardChanges();
		}else if(content.equals(off)){
			applyToggleImage.setImageDrawable(getDrawable(R.drawable.switch_on));
			StockManager.getInstance().markPendingChanges();
			AppUtils.showAlert(this, null, LocalizationUtils.getOthersString(this, "shop_hours_toggle_message"));
		}

	}

	/**
	 * Renders StockManager's original request into tradingHoursTable: one row per stop titled with
	 * a weekday name, and inside it one cell per address with its start and end time. The table is
	 * cleared first, so calling this again does not append duplicate rows.
	 */
	private void showStandardHours() {
		// Undoes what updateShopHoursMessage does when there is no current document, because the
		// shop tab shares these header views and the table with this view.
		findViewById(R.id.shopOningHoursErrorMessage).setVisibility(View.GONE);
		findViewById(R.id.tradingHoursUpdateAt).setVisibility(View.VISIBLE);
		findViewById(R.id.tradingHoursSubTitle).setVisibility(View.VISIBLE);
		findViewById(R.id.tradingHoursTable).setVisibility(View.VISIBLE);
		clearTable(tradingHoursTable);

		ViewFinder2 itemViewFinder;

		itemViewFinder = new ViewFinder2(this);

		// The updateAt tag holds the template built in initHeaderViews, with {date} and {time}
		// placeholders that formatDateTime fills from the request's start time.
		updateAt.setText(StringUtils.formatDateTime(this, StockManager.getInstance().getOriginalRequest().getStartedAt(),
				updateAt.getTag().toString(), "{date}", "{time}"));

		List<Stop> stops = StockManager.getInstance().getOriginalRequest().getSteps();
		int size = stops.size();
		LayoutInflater inflater;
		int len = AppState.weekDays.size();

		for (int i = 0; i < size; i++) {
			Stop stop;

			// A failure while building one stop is caught and printed, so only that stop's row is
			// left out and the following stops still render.
			try {
				stop = stops.get(i);

				TableRow tr = (TableRow) LayoutInflater.from(SiteTradingHours.this).inflate(
						R.layout.trading_hours_table_item, null);

				itemViewFinder.setRoot(tr);

				itemViewFinder.setRoot(tr);
				// Stop ids are used from 1 and wrap over the weekday list: with seven names, id 1
				// gives index 0, id 7 gives index 6 and id 8 wraps back to index 0.
				itemViewFinder.findTextView(R.id.tradingHoursTableTitle).setText((CharSequence) AppState.weekDays.get((stop.getId() - 1) % len));

				TableLayout cellsTable = (TableLayout) tr.findViewById(R.id.tradingHoursTableCells);

				ArrayList<Address> entities = stop.getAddresses();

				int ln = entities.size();

				for (int j = 0; j < ln; j++) {

					TableRow entityRow;

					inflater = LayoutInflater.from(SiteTradingHours.this);
					entityRow = (TableRow) inflater.inflate(R.layout.trading_hours_table_item_entity, null);
					itemViewFinder.setRoot(entityRow);
					TextView tvDuration = itemViewFinder.findTextView(R.id.tradingHoursTableEntityDurtion);
					// getTimeParts yields four strings; the first pair is formatted as the start
					// time and the second pair as the end time, joined by a spaced dash.
					String[] times = MasterDataActivity.getTimeParts(entities.get(j));

					String ss = StringUtils.formatTime(times[0], times[1]) + "     -     " + StringUtils.formatTime(times[2], times[3]);

					tvDuration.setText(ss);

					cellsTable.addView(entityRow);
				}

				tradingHoursTable.addView(tr);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// The toggle is shown only while shop hours are enabled for the country and the first tab
		// is selected; the switch image is then reset to off, which changes only the picture and
		// not StockManager's pending state.
		if(isApplyToggleVisible()) {
			toggleLayout.setVisibility(View.VISIBLE);
		} else {
			toggleLayout.setVisibility(View.GONE);
		}

		applyToggleImage.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
		
	}

	/**
	 * Fills the spinner with group names in AppState.siteArray order, so spinner positions equal site
	 * indexes. setSelection also triggers the first onItemSelected, which is the initial
	 * SITE_CHANGE load.
	 */
	private void setupSiteSpinner() {

		// AppState.siteArray is read without a null check, so the restore path, onResume or the
		// calling screen has to have set it before onCreate gets here.
		int len = AppState.siteArray.length;
		if (len > 0) {
			String[] array = new String[len];

			for (int i = 0; i < len; i++) {
				array[i] = AppState.siteArray[i].getSiteName();
			}

			ArrayAdapter adapter = new StockSpinnerAdapter(this, R.layout.spinner_with_wrapping, array);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
			siteSpinner.setAdapter(adapter);

		}

		siteSpinner.setSelection(AppState.siteIndex);
	}

	/**
	 * Renders the shop-hours view from StockManager's current document in the same row format as
	 * showStandardHours. updateShopHoursMessage runs first; when there is no current document the
	 * table keeps its old rows but is hidden.
	 */
	private void showExceptionalHours() {
		updateShopHoursMessage();

		ViewFinder2 itemViewFinder;

		itemViewFinder = new ViewFinder2(this);

		if (StockManager.getInstance().getCurrentDocument() != null) {

			clearTable(tradingHoursTable);

			updateAt.setText(StringUtils.formatDateTime(this, StockManager.getInstance().getCurrentDocument().getStartedAt(),
					updateAt.getTag().toString(), "{date}", "{time}"));

			List<Stop> stops = StockManager.getInstance().getCurrentDocument().getSteps();
			int size = stops.size();
			LayoutInflater inflater;
			int len = AppState.weekDays.size();

			for (int i = 0; i < size; i++) {
				Stop stop;

				try {
					stop = stops.get(i);

					TableRow tr;

					{

						// Rows are inflated with no parent, so the layout params of each row come
						// from the table it is added to.
						tr = (TableRow) LayoutInflater.from(SiteTradingHours.this).inflate(
								R.layout.trading_hours_table_item, null);

						itemViewFinder.setRoot(tr);

						itemViewFinder.setRoot(tr);
						itemViewFinder.findTextView(R.id.tradingHoursTableTitle).setText(
								(CharSequence) AppState.weekDays.get((stop.getId() - 1) % len));

						TableLayout cellsTable = (TableLayout) tr.findViewById(R.id.tradingHoursTableCells);

						ArrayList<Address> entities = stop.getAddresses();

						int ln = entities.size();

						for (int j = 0; j < ln; j++) {

							TableRow entityRow;

							inflater = LayoutInflater.from(SiteTradingHours.this);
							entityRow = (TableRow) inflater.inflate(R.layout.trading_hours_table_item_entity, null);
							itemViewFinder.setRoot(entityRow);
							TextView tvDuration = itemViewFinder.findTextView(R.id.tradingHoursTableEntityDurtion);
							String[] times = MasterDataActivity.getTimeParts(entities.get(j));

							String ss = StringUtils.formatTime(times[0], times[1]) + "     -     " + StringUtils.formatTime(times[2], times[3]);

							tvDuration.setText(ss);

							cellsTable.addView(entityRow);
						}

						tradingHoursTable.addView(tr);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	private void clearTable(TableLayout table) {
		table.removeAllViews();
	}

	/**
	 * Starts New Relic with crash reporting only when a non-blank application token is stored;
	 * with no token no agent is started.
	 */
	private void initCrashReporting() {

		String newRelicKey = PreferenceStore.getInstance().getNewRelicKey();

		if (!StringUtils.isBlank(newRelicKey)) {
			NewRelic.withApplicationToken(newRelicKey).withLogLevel(1).withCrashReportingEnabled(true).start(this);
		}

	}

	/**
	 * With requestType EXCEPTIONAL_HOUR: if the exceptional panel is hidden, switches the layout
	 * to it and starts a background load whose UI block shows the list; if it is already visible,
	 * shows the list built earlier at once. With RESUME and a visible panel, rebuilds and shows
	 * the list on the calling thread. Any other request type does nothing.
	 */
	private void loadExceptionalHours() {

		if (requestType == LoadType.EXCEPTIONAL_HOUR) 
		{

			if (exceptionalPanel.getVisibility() == View.GONE)
			{

				tabsPanel.setBackgroundResource(R.drawable.tabwide_3_middle);
				exceptionalFooter.setVisibility(View.VISIBLE);
				// The bottom padding is 80 dp converted to pixels with rounding: at density 2.0,
				// 80 times 2.0 plus 0.5 is 160.5, which the int cast truncates to 160.
				int paddingPixel = 80;
				float density = this.getResources().getDisplayMetrics().density;
				int paddingDp = (int) (paddingPixel * density + 0.5f);
				scrollContainer.setPadding(0, 0, 0, paddingDp);

				changeRequestPanel.setVisibility(View.GONE);
				changeRequestPanel.getLayoutParams().height = 0;

				standardHoursLayout.setVisibility(View.GONE);
				standardHoursLayout.getLayoutParams().height = 0;
				exceptionalPanel.setVisibility(View.VISIBLE);
				exceptionalPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				requestType = LoadType.EXCEPTIONAL_HOUR;

				progressDialog = ProgressDialog.show(siteHours, "", LocalizationUtils.getTranslatedString(siteHours, "login", "label_load"), true);

				Thread thread = new Thread(siteHours);
				thread.start();
			}
			else
			{
				showExceptionalList();
			}
		}
		else if ((requestType == LoadType.RESUME) && (exceptionalPanel.getVisibility() != View.GONE)) {
			refreshExceptionalHours();
			showExceptionalList();
		}
	}

	/**
	 * Binds the error message view once and localizes its text, then shows it in place of the
	 * update line, subtitle and table while StockManager has no current document, and reverses
	 * that when one exists.
	 */
	private void updateShopHoursMessage() {
		ViewFinder viewFinder = new ViewFinder(this, this);
		if (errorMessage == null) {
			errorMessage = (TextView) findViewById(R.id.shopOningHoursErrorMessage);
			errorMessage = viewFinder.findTextView(R.id.shopOningHoursErrorMessage);
			errorMessage.setText(LocalizationUtils.getOthersString(this, "shopOningHoursErrorMessage"));
		}
		if (StockManager.getInstance().getCurrentDocument() == null) {
			errorMessage.setVisibility(View.VISIBLE);
			findViewById(R.id.tradingHoursUpdateAt).setVisibility(View.GONE);
			findViewById(R.id.tradingHoursSubTitle).setVisibility(View.GONE);
			findViewById(R.id.tradingHoursTable).setVisibility(View.GONE);
		} else {
			errorMessage.setVisibility(View.GONE);
			findViewById(R.id.tradingHoursUpdateAt).setVisibility(View.VISIBLE);
			findViewById(R.id.tradingHoursSubTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.tradingHoursTable).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the verified banner when the intent does not carry a true hasConflict extra and the
	 * original request has at least one step; otherwise the conflict layout is shown with a
	 * localized message and email details.
	 */
	private void checkPermissionsConflict() {
		if (!getIntent().getBooleanExtra("hasConflict", false) && StockManager.getInstance().getOriginalRequest().getSteps().size() != 0) {
			showDataVerified();
		} else {
			permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
			permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), LocalizationUtils.getOthersString(this, "site_master_data_conflict"));
			permissionsConflictLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles clicks in three- and four-tab mode. The toggle image flips the apply switch; a tab
	 * click restyles every tab of its strip so only the clicked one looks selected, then calls the
	 * matching select method. In four-tab mode the first and last tabs also scroll the strip to
	 * its left or right end.
	 */
	private void onTabSelected(View view) {
		// Works from the clicked view's id alone, so it runs before selectedTabId is updated.
		updateToggleVisibility(view);
		selectedTabId = view.getId();
		int selectedColor = getResources().getColor(R.color.verydarkred);
		int unselectedColor = getResources().getColor(R.color.lightGreyTab);
		int id = view.getId();
		if (id == R.id.imageViewApplyOpeningHoursToggleButton) {
			toggleApplyToShop(view);
		} else if (id == R.id.textViewTradingHoursHeaderPanelFourTab1) {
			fourTabScroll.fullScroll(View.FOCUS_LEFT);
			fourTabStandard.setBackgroundResource(R.drawable.tab_layout_selected);
			fourTabStandard.setTextColor(selectedColor);
			fourTabShop.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabShop.setTextColor(unselectedColor);
			fourTabExceptional.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabExceptional.setTextColor(unselectedColor);
			fourTabChange.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabChange.setTextColor(unselectedColor);
			selectStandardTab();
		} else if (id == R.id.textViewTradingHoursHeaderPanelFourTab2) {
			fourTabStandard.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabStandard.setTextColor(unselectedColor);
			fourTabShop.setBackgroundResource(R.drawable.tab_layout_selected);
			fourTabShop.setTextColor(selectedColor);
			fourTabExceptional.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabExceptional.setTextColor(unselectedColor);
			fourTabChange.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabChange.setTextColor(unselectedColor);
			selectShopHoursTab();
		} else if (id == R.id.textViewTradingHoursHeaderPanelFourTab3) {
			fourTabStandard.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabStandard.setTextColor(unselectedColor);
			fourTabShop.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabShop.setTextColor(unselectedColor);
			fourTabExceptional.setBackgroundResource(R.drawable.tab_layout_selected);
			fourTabExceptional.setTextColor(selectedColor);
			fourTabChange.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabChange.setTextColor(unselectedColor);
			selectExceptionalTab();
		} else if (id == R.id.textViewTradingHoursHeaderPanelFourTab4) {
			fourTabScroll.fullScroll(View.FOCUS_RIGHT);
			fourTabStandard.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabStandard.setTextColor(unselectedColor);
			fourTabShop.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabShop.setTextColor(unselectedColor);
			fourTabExceptional.setBackgroundResource(R.drawable.tab_layout_not_selected);
			fourTabExceptional.setTextColor(unselectedColor);
			fourTabChange.setBackgroundResource(R.drawable.tab_layout_selected);
			fourTabChange.setTextColor(selectedColor);
			selectChangeRequestTab();
		} else if (id == R.id.textViewTradingHoursHeaderPanelThreeTab1) {
			threeTabStandard.setBackgroundResource(R.drawable.tab_layout_selected);
			threeTabStandard.setTextColor(selectedColor);
			threeTabShop.setBackgroundResource(R.drawable.tab_layout_not_selected);
			threeTabShop.setTextColor(unselectedColor);
			threeTabChange.setBackgroundResource(R.drawable.tab_layout_not_selected);
			threeTabChange.setTextColor(unselectedColor);
			selectStandardTab();
		} else if (id == R.id.textViewTradingHoursHeaderPanelThreeTab2) {
			threeTabStandard.setBackgroundResource(R.drawable.tab_layout_not_selected);
			threeTabStandard.setTextColor(unselectedColor);
			threeTabShop.setBackgroundResource(R.drawable.tab_layout_selected);
			threeTabShop.setTextColor(selectedColor);
			threeTabChange.setBackgroundResource(R.drawable.tab_layout_not_selected);
			threeTabChange.setTextColor(unselectedColor);
			selectShopHoursTab();
		} else if (id == R.id.textViewTradingHoursHeaderPanelThreeTab3) {
			threeTabStandard.setBackgroundResource(R.drawable.tab_layout_not_selected);
			threeTabStandard.setTextColor(unselectedColor);
			threeTabShop.setBackgroundResource(R.drawable.tab_layout_not_selected);
			threeTabShop.setTextColor(unselectedColor);
			threeTabChange.setBackgroundResource(R.drawable.tab_layout_selected);
			threeTabChange.setTextColor(selectedColor);
			selectChangeRequestTab();
		}
	}

	/**
	 * Starts a CHANGE_REQUEST load only while the change-request panel is hidden, removing the
	 * footer and the bottom padding; if the panel is already visible this does nothing.
	 * showChangeRequests in run()'s UI block makes the panel visible.
	 */
	private void selectChangeRequestTab() {
		AppUtils.ensureConfigLoaded();
		if (changeRequestPanel.getVisibility() == View.GONE) {
			requestType = LoadType.CHANGE_REQUEST;
			exceptionalFooter.setVisibility(View.GONE);
			scrollContainer.setPadding(0, 0, 0, 0);

			progressDialog = ProgressDialog.show(siteHours, "", LocalizationUtils.getTranslatedString(siteHours, "login", "label_load"), true);

			Thread thread = new Thread(siteHours);
			thread.start();
		}
	}

	private void selectExceptionalTab() {
		// requestType has to be set first, since loadExceptionalHours acts only on
		// EXCEPTIONAL_HOUR or RESUME.
		requestType = LoadType.EXCEPTIONAL_HOUR;
		loadExceptionalHours();
	}

	private void selectShopHoursTab() {
		// Looked up again because initViews binds exceptionalPanel only when exceptional hours are
		// enabled; the rest matches selectStandardTab except that the current document is rendered
		// instead of the original request.
		exceptionalPanel = (LinearLayout) findViewById(R.id.exceptionalTradingHoursLayoutDetails);
		exceptionalPanel.setVisibility(View.GONE);
		exceptionalFooter.setVisibility(View.VISIBLE);
		int paddingDp = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);
		scrollContainer.setPadding(0, 0, 0, paddingDp);
		changeRequestPanel.setVisibility(View.GONE);
		changeRequestPanel.getLayoutParams().height = 0;
		standardHoursLayout.setVisibility(View.VISIBLE);
		standardHoursLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		standardTab.setTextColor(getResources().getColor(R.color.verydarkred));
		changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
		showExceptionalHours();
	}

	private void selectStandardTab() {
		// initViews clicks the first tab before it binds exceptionalPanel, so the panel is looked
		// up here rather than read from the field.
		exceptionalPanel = (LinearLayout) findViewById(R.id.exceptionalTradingHoursLayoutDetails);
		exceptionalPanel.setVisibility(View.GONE);
		exceptionalFooter.setVisibility(View.VISIBLE);
		int paddingDp = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);
		scrollContainer.setPadding(0, 0, 0, paddingDp);
		changeRequestPanel.setVisibility(View.GONE);
		changeRequestPanel.getLayoutParams().height = 0;
		standardHoursLayout.setVisibility(View.VISIBLE);
		standardHoursLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		standardTab.setTextColor(getResources().getColor(R.color.verydarkred));
		changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
		showStandardHours();
	}

	/**
	 * Binds views and sets the initial tab state. It must run after setContentView and before
	 * setupSiteSpinner, because it sets siteHours, initialLoad and the selected site from the
	 * intent extra. The intent must carry Constants.shellSiteIndexKey.
	 */
	private void initViews() {

		int paddingPixel;
		float density;
		int paddingDp;

		permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout_exp);
		permissionsConflictLayout.setEmailButtonContent(LocalizationUtils.getOthersString(SiteTradingHours.this, "permission_email"));

		// Permits every check in this thread's StrictMode policy, so disk or network work done on
		// the UI thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		ViewFinder viewFinder = new ViewFinder(this, this);

		siteHours = this;

		initialLoad = true;

		requestType = LoadType.NONE;

		AppState.submitSucceeded = false;
		// The intent's index replaces any index restored from saved state, and AppState.siteArray
		// must already hold an entry at that index.
		AppState.siteIndex = this.getIntent().getExtras().getInt(Constants.shellSiteIndexKey);
		AppState.currentSite = AppState.siteArray[AppState.siteIndex];

		siteSpinner = (Spinner) findViewById(R.id.tradingHours_sitesList);

		sitesListPicker = (ImageView) findViewById(R.id.tradingHours_sitesListPicker);
		sitesListPicker.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.backImageButtonId);
		headerTitle = viewFinder.findText(R.id.headerTextViewId);
		homeButton = (ImageButton) findViewById(R.id.homeButtonId);

		scrollContainer = (LinearLayout) findViewById(R.id.MasterDataOverScrollView);

		headerTitle.setText(LocalizationUtils.getTranslatedString(this, "Menu", "trh_title").toUpperCase());


		backButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

		tabsPanel = (LinearLayout) findViewById(R.id.tradingHoursTabsPanel);
		standardTab = viewFinder.findTextView(R.id.tradingHoursHeaderPanelTab1);
		standardTab.setText(LocalizationUtils.getOthersString(this, "standard_trading"));
		standardTab.setOnClickListener(this);

		standardHoursLayout = (LinearLayout) findViewById(R.id.standerTradingHoursLayoutDetails);

		// Bottom padding of 80 dp goes with the visible edit footer; the change-request view sets
		// it back to 0 when it hides the footer.
		paddingPixel = 80;
		density = this.getResources().getDisplayMetrics().density;
		paddingDp = (int) (paddingPixel * density + 0.5f);
		scrollContainer.setPadding(0, 0, 0, paddingDp);

		changeRequestPanel = (LinearLayout) findViewById(R.id.ChangeRequestTradingHoursLayout);
		changeRequestLayout = (TableLayout) findViewById(R.id.masterDataLayoutChangeRequest);
		changeRequestText = viewFinder.findTextView(R.id.ChangeRequestTradingHoursText);
		changeRequestSeparator = (TextView) findViewById(R.id.ChangeRequestTradingHoursSeparator);
		changeRequestTab = viewFinder.findTextView(R.id.tradingHoursHeaderPanelTab3);
		changeRequestText.setText(LocalizationUtils.getOthersString(this, "trh_cr"));
		// The change-request panel starts collapsed; its visibility later tells the click handlers
		// and run() whether the change-request view is the one on screen.
		changeRequestPanel.setVisibility(View.GONE);
		changeRequestPanel.getLayoutParams().height = 0;
		changeRequestTab.setText(LocalizationUtils.getOthersString(this, "smd_changeRequest"));
		changeRequestTab.setOnClickListener(this);

		fourTabScroll = (HorizontalScrollView) findViewById(R.id.scrollableFourTabContainer);
		fourTabStandard = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelFourTab1);
		fourTabShop = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelFourTab2);
		fourTabExceptional = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelFourTab3);
		fourTabChange = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelFourTab4);

		fourTabStandard = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelFourTab1);
		fourTabShop = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelFourTab2);
		fourTabExceptional = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelFourTab3);
		fourTabChange = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelFourTab4);
		fourTabStandard.setText(LocalizationUtils.getOthersString(this, "standard_trading"));
		fourTabShop.setText(LocalizationUtils.getOthersString(this, "Shop_hours_key"));
		fourTabExceptional.setText(LocalizationUtils.getOthersString(this, "exceptional_trading"));
		fourTabChange.setText(LocalizationUtils.getOthersString(this, "smd_changeRequest"));

		threeTabPanel = (LinearLayout) findViewById(R.id.tradingHoursTabsThreePanel);
		threeTabStandard = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelThreeTab1);
		threeTabShop = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelThreeTab2);
		threeTabChange = (TextView) findViewById(R.id.textViewTradingHoursHeaderPanelThreeTab3);

		threeTabStandard = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelThreeTab1);
		threeTabShop = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelThreeTab2);
		threeTabChange = viewFinder.findTextView(R.id.textViewTradingHoursHeaderPanelThreeTab3);
		threeTabStandard.setText(LocalizationUtils.getOthersString(this, "standard_trading"));
		threeTabShop.setText(LocalizationUtils.getOthersString(this, "Shop_hours_key"));
		threeTabChange.setText(LocalizationUtils.getOthersString(this, "smd_changeRequest"));

		toggleLayout = (RelativeLayout) findViewById(R.id.toggleLayoutContainer);
		toggleMessage = (TextView) findViewById(R.id.textViewToggleMessage);
		toggleMessage = viewFinder.findText(R.id.textViewToggleMessage);
		toggleMessage.setText(LocalizationUtils.getOthersString(this, "Apply_this_to_shop_opening_hour"));
		applyToggleImage = (ImageView) findViewById(R.id.imageViewApplyOpeningHoursToggleButton);
		
		// Four tabs when shop hours and exceptional hours are both enabled, three when only shop
		// hours are, otherwise the older tab strip with no apply toggle. In the first two modes
		// the click on the first tab passes through onClick and onTabSelected, so the standard
		// view is rendered while initViews is still running.
		if(isFourTabMode()){
			fourTabScroll.setVisibility(View.VISIBLE);
			threeTabPanel.setVisibility(View.GONE);
			tabsPanel.setVisibility(View.GONE);
			fourTabStandard.setOnClickListener(this);
			fourTabShop.setOnClickListener(this);
			fourTabExceptional.setOnClickListener(this);
			fourTabChange.setOnClickListener(this);
			fourTabStandard.performClick();
			toggleLayout.setVisibility(View.VISIBLE);
		} else if(isThreeTabMode()){
			fourTabScroll.setVisibility(View.GONE);
			tabsPanel.setVisibility(View.GONE);
			threeTabPanel.setVisibility(View.VISIBLE);
			threeTabStandard.setOnClickListener(this);
			threeTabShop.setOnClickListener(this);
			threeTabChange.setOnClickListener(this);
			fourTabStandard.performClick();
			toggleLayout.setVisibility(View.VISIBLE);
			threeTabStandard.performClick();
		} else {
			fourTabScroll.setVisibility(View.GONE);
			threeTabPanel.setVisibility(View.GONE);
			tabsPanel.setVisibility(View.VISIBLE);
			toggleLayout.setVisibility(View.GONE);
		}

		// With exceptional hours enabled the second tab of the older strip and the exceptional
		// panel are bound; otherwise the two-tab background is used and standardHoursLayout gets
		// 67 dp of bottom padding, and exceptionalTab is never assigned.
		if (AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours) {
			exceptionalTab = viewFinder.findTextView(R.id.tradingHoursHeaderPanelTab2);
			exceptionalTab.setText(LocalizationUtils.getOthersString(this, "exceptional_trading"));
			exceptionalPanel = (LinearLayout) findViewById(R.id.exceptionalTradingHoursLayoutDetails);
			exceptionalTab.setOnClickListener(this);

			exceptionalTab.setVisibility(View.VISIBLE);
			exceptionalPanel.setVisibility(View.GONE);

			changeRequestText.setVisibility(View.VISIBLE);
			changeRequestSeparator.setVisibility(View.VISIBLE);

			exceptionalTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
		} else {
			tabsPanel.setBackgroundResource(R.drawable.tabs_2_left);
			paddingPixel = 67;
			density = getResources().getDisplayMetrics().density;
			paddingDp = (int) (paddingPixel * density + 0.5f);
			standardHoursLayout.setPadding(0, 0, 0, paddingDp);

			changeRequestText.setVisibility(View.GONE);
			changeRequestSeparator.setVisibility(View.GONE);

		}
		
		standardTab.setTextColor(getResources().getColor(R.color.verydarkred));
		changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));

		titleBar = (TitleBarLayout) findViewById(R.id.masterDataHeaderId);
		titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "trh_title").toUpperCase());
		titleBar.setTitleBarListener(this);

		// The status methods of this class reach the bar through this shared AppState field;
		// onResume sets it again from the layout.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

		// Registers this activity for page-cache callbacks, onSyncChanged and onCountChanged;
		// onResume registers it again.
		PageCacheManager.getInstance(this).setListener(this);

	}

	/**
	 * Binds the header views and builds the update-time template: the localized updated label, a
	 * space, {date}, the localized at label and {time}. showStandardHours and showExceptionalHours
	 * fill the placeholders; a localization failure is printed and leaves the texts unset.
	 */
	private void initHeaderViews() {
		ViewFinder viewFinder = new ViewFinder(this, this);
		subTitle = viewFinder.findText(R.id.tradingHoursSubTitle);
		updateAt = viewFinder.findTextView(R.id.tradingHoursUpdateAt);
		tradingHoursTable = (TableLayout) findViewById(R.id.tradingHoursTable);
		ViewFinder2 buttonViewFinder = new ViewFinder2(this, this);
		editButton = buttonViewFinder.findButton(R.id.tradingHoursEdit);
		exceptionalFooter = (LinearLayout) findViewById(R.id.ExceptionalEditDetailsFooter);

		try{
			subTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdOpeningHoursMsg));

			editButton.setText(LocalizationUtils.getOthersString(this, ConfigKeys.fuelPricingEdit));

			updateAt.setTag(LocalizationUtils.getTranslatedString(this, "Others", "smd_updated")
					+ " "+"{date}"+" "+LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.fuelPricingAt)+" "+"{time}");

		}catch(Exception e){
			e.printStackTrace();
		}

		exceptionalFooter.setVisibility(View.VISIBLE);

		updateAt.setText("");
	}
	
	/**
	 * Four- and three-tab modes both need shop opening hours for the site's country and differ
	 * only in the exceptional-hours setting, so at most one of them is true.
	 */
	private boolean isFourTabMode() {
		return ShopHoursCache.getInstance(this).showsShopOpeningHours(AppState.getSiteDetails().getCountryCode())
				&& AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours;
	}
	
	private boolean isThreeTabMode() {
		return ShopHoursCache.getInstance(this).showsShopOpeningHours(AppState.getSiteDetails().getCountryCode())
				&& !AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours;
	}
	
	/**
	 * True only when shop hours are enabled for the country and the selected tab is the first tab
	 * of the four- or three-tab strip; showStandardHours uses it to show or hide the toggle.
	 */
	private boolean isApplyToggleVisible() {
		if(ShopHoursCache.getInstance(this).showsShopOpeningHours(AppState.getSiteDetails().getCountryCode())) {
			if(selectedTabId == R.id.textViewTradingHoursHeaderPanelFourTab1 ||
					selectedTabId == R.id.textViewTradingHoursHeaderPanelThreeTab1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	private void updateToggleVisibility(View view) {
		// The switch listener is attached only when the toggle is shown, that is for a click on
		// the toggle itself or on a first tab, and removed otherwise so the hidden switch receives
		// no clicks.
		if(view.getId() == R.id.imageViewApplyOpeningHoursToggleButton ||
				view.getId() == R.id.textViewTradingHoursHeaderPanelFourTab1 ||
				view.getId() == R.id.textViewTradingHoursHeaderPanelThreeTab1) {
			toggleLayout.setVisibility(View.VISIBLE);
			applyToggleImage.setOnClickListener(this);
		} else {
			applyToggleImage.setOnClickListener(null);
			toggleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by run(), mostly on the loading thread; it replaces changeRequestTable, which
	 * showChangeRequests later attaches on the UI thread.
	 */
	private void refreshChangeRequests() {

		buildChangeRequestList();
	}
	
	/**
	 * Called by run() on the loading thread and by loadExceptionalHours on resume; it replaces
	 * exceptionalTable, which showExceptionalList attaches.
	 */
	private void refreshExceptionalHours() {

		buildExceptionalList();
	}

	/**
	 * Marks the selected site hidden, writes it back into AppState.siteArray at the current index
	 * and stores the flag for the logged-in user through SiteRepository. After this,
	 * showDataVerified hides the verified banner for this site.
	 */
	protected void submitHours() {

		selectedSite.setHidden(true);
		AppState.siteArray[AppState.siteIndex] = selectedSite;

		SiteRepository.getInstance().updateSiteFlag(this, AppState.loadSiteDetails(this).getUsername(), selectedSite.getSiteId(), selectedSite.isHidden());
	}

	/**
	 * Page-cache callback. Going offline finishes this screen and, when capture is enabled, shows
	 * the offline unsent count without a resend button. Coming online with cached pages updates
	 * the count and asks whether to submit; with no cached pages the bar is hidden. Any exception
	 * is caught and ignored.
	 */
	@Override
	public void onSyncChanged(boolean online) {
		try {
			if (!online) {
				finish();
				if (AppState.submissionStatusBar != null) {
					if (PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {
						AppState.submissionStatusBar.setVisibility(View.VISIBLE);
						int pageCount = PageCacheManager.getInstance(this).getPageCount();
						String message = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage") + " (" + pageCount + ")";
						AppState.submissionStatusBar.setStatusTextView(message);
						AppState.submissionStatusBar.setResendVisibility(View.GONE);
					}
				}
			} else {
				// self keeps the activity reachable inside the nested listeners, where this refers
				// to the listener object.
				final SiteTradingHours self = this;
				if (PageCacheManager.getInstance(getApplicationContext()).getPageCount() > 0) {
					int pageCount = PageCacheManager.getInstance(this).getPageCount();
					String message = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + pageCount + ")";
					AppState.submissionStatusBar.setStatusTextView(message);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AppUtils.showConfirmDialog((Activity)self, LocalizationUtils.getOthersString(self, "Submit_Q_Title"),
									LocalizationUtils.getOthersString(self, "Connection_restored_alert"),
									LocalizationUtils.getOthersString(self, "No"), LocalizationUtils.getOthersString(self, "Yes"),
									new DialogInterface.OnClickListener() {

										// The first listener, paired with the first label, only
										// shows the unsent status with a resend button so the user
										// can send later.
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// show unsent status
											if (null != AppState.submissionStatusBar) {
												AppState.submissionStatusBar.setVisibility(View.VISIBLE);
												String message = LocalizationUtils.getOthersString(self, "unsent_status_onlineUnsentMessage") + " ("
														+ PageCacheManager.getInstance(self).getPageCount() + ")";
												AppState.submissionStatusBar.setStatusTextView(message);
												AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
											}
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The second listener starts a ResendTask through New
											// Relic's AsyncTaskInstrumentation with the stats
											// collected for AppState.siteArray as its argument.
											AsyncTaskInstrumentation.execute(new ResendTask(self), (PageCacheManager.getInstance(self)).collectStats(AppState.siteArray));
										}
									});
						}
					});
				} else {
					if (null != AppState.submissionStatusBar) {
						AppState.submissionStatusBar.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Called at the end of onCreate. It does anything only when the status bar exists and capture
	 * is enabled: this activity becomes the resend and click listener, an offline state defers to
	 * onSyncChanged(false), which also finishes the screen, and online the unsent count is shown,
	 * with the bar and resend button made visible only when the count is above zero.
	 */
	protected void restoreSubmissionStatus() {
		int pageCount = PageCacheManager.getInstance(this).getPageCount();
		if (AppState.submissionStatusBar != null) {
			if (PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {
				AppState.submissionStatusBar.setResendButtonListener(this);
				AppState.submissionStatusBar.setOnClickListener(this);
				if (!AppState.isOnline) {
					onSyncChanged(false);
	
				} else {
					String message = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + pageCount + ")";
					AppState.submissionStatusBar.setStatusTextView(message);
					
					if (pageCount > 0) {
						AppState.submissionStatusBar.setVisibility(View.VISIBLE);
						AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Builds a new table of change requests from StockManager's sorted list; a null or empty list
	 * leaves an empty table. Each header is the shop-hours label when the request is locked and
	 * the standard label otherwise, then a colon, the translated title and, for a non-blank
	 * comment such as late, a spaced dash and that comment.
	 */
	public void buildChangeRequestList() {
		{
				changeRequestTable = new TableLayout(this);

			List<ChangeRequest> changeRequestList = StockManager.getInstance().buildSortedItems();
				if (changeRequestList != null && changeRequestList.size() > 0) {

					int size = changeRequestList.size();

					for (int a = 0; a < size; a++) {
						ChangeRequest cr = changeRequestList.get(a);

						LinearLayout rowView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.change_request_list_item, null);

						ViewFinder2 viewFinder = new ViewFinder2(this);

						viewFinder.setRoot(rowView);

						TextView tv = viewFinder.findView(R.id.changeRequestheader);

						String headerText =  (cr.isLocked() ? LocalizationUtils.getOthersString(this, "Shop_hours_key") : LocalizationUtils.getOthersString(this, "standard_trading")) + ": "
								+ LocalizationUtils.getGsdString(siteHours, "names", cr.getTitle());

						String comment = cr.getComment();

						if (!StringUtils.isBlank(comment)) {
							headerText += " - " + comment;
						}
						tv.setText(headerText);

						TextView statusLabelTV = viewFinder.findView(R.id.statusLabelId);
						statusLabelTV.setText(LocalizationUtils.getOthersString(this, "unsent_competitors_status"));

						TextView statusValueTV = viewFinder.findView(R.id.statusValueId);

						// The colour comes from getStatusColor on the request's numeric state,
						// while the status text comes from the request's own label.
						int statusColor = getStatusColor(cr.getState());
						statusValueTV.setTextColor(getResources().getColor(statusColor));
						statusValueTV.setText(cr.getStatusLabel());

						TextView timeStampTV = viewFinder.findTextView(R.id.changeRequestTimeStamp);
						timeStampTV.setText(LocalizationUtils.getOthersString(this, "smd_sent") + " " + cr.getDate());

						// The tag is the row's position in the sorted list; the click handler
						// passes it as the index to the change-request details screen, so the
						// index refers to the order built here.
						rowView.setTag(a);

						rowView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Navigator.getInstance().openTradingHourChangeRequestDetails(siteHours, (Integer) v.getTag());

							}
						});

						changeRequestTable.addView(rowView);
					}
				}
		}
	}

	/**
	 * Shows the cache count on the status bar: the online message while AppState.isOnline, the
	 * offline one otherwise; for example a count of 3 while online gives the online text followed
	 * by " (3)". The resend button is hidden and the bar made visible on every call.
	 */
	@Override
	public void onCountChanged(int count) {
		try {
			if (AppState.submissionStatusBar != null) {
				String message = "";
				String message2 = "";
				String message3 = "";
				String messageToBeShown = "";
				message = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage") + " (" + count + ")";
				message2 = message;
				if (AppState.isOnline) {
					message2 = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + count + ")";
					message3 = message2;
					messageToBeShown = message3;
				} else {
					messageToBeShown = message2;
				}
				AppState.submissionStatusBar.setStatusTextView(messageToBeShown);
				AppState.submissionStatusBar.setResendVisibility(View.GONE);
				AppState.submissionStatusBar.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a new table of exceptional-hours entries from StockManager's search results; each row
	 * shows whether the site opens or closes, the from and to date-times, the length of the span
	 * and the entry's tag text.
	 */
	public void buildExceptionalList() {

		{
				exceptionalTable = new TableLayout(this);

			List<SyncState> exceptionalHoursList = StockManager.getInstance().getSearchResults();
				if (exceptionalHoursList != null && exceptionalHoursList.size() > 0) {

					int size = exceptionalHoursList.size();

					for (int a = 0; a < size; a++) {

						LinearLayout rowView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.exceptional_hour_table_row, null);

						ViewFinder2 viewFinder = new ViewFinder2(this);

						viewFinder.setRoot(rowView);

						TextView exceptionalHoursStatusTV = viewFinder.findView(R.id.exceptional_hours_status_text);
						ImageView exceptionalHoursStatusIV = (ImageView) rowView.findViewById(R.id.exceptional_hours_status_icon);

						TextView exceptionalHoursStatusTvDiff = viewFinder.findTextView(R.id.exceptional_hours_status_text_diff);

						TextView exceptionalHoursFromTitle = viewFinder.findTextView(R.id.exceptional_hours_status_from_title);
						exceptionalHoursFromTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdFrom));

						TextView exceptionalHoursToTitle = viewFinder.findTextView(R.id.exceptional_hours_status_to_title);
						exceptionalHoursToTitle.setText(LocalizationUtils.getOthersString(this, ConfigKeys.smdTo));

						TextView exceptionalHoursStatusFromTV = viewFinder.findView(R.id.exceptional_hours_status_from_text);
						// The formatted start time is split on spaces and its first two parts
						// rejoined, plus a third part when one exists: parts A, B and C give "A B
						// C", while two parts give "A B". At least two parts are expected.
						String[] timeFrom = StringUtils.formatDateTime(this, exceptionalHoursList.get(a).getStartTime(), "", false).split(" ");
						String date = timeFrom[0]+" "+timeFrom[1];
						if(timeFrom.length > 2) {
							if(timeFrom[2] != null) {
								date += " "+timeFrom[2];
							}
						}	
						exceptionalHoursStatusFromTV.setText(date);

						TextView exceptionalHoursStatusToTV = viewFinder.findView(R.id.exceptional_hours_status_to_text);
						String[] timeTo = StringUtils.formatDateTime(this, exceptionalHoursList.get(a).getEndTime(), "", false).split(" ");
						String dateTo = timeTo[0]+" "+timeTo[1];
						if(timeTo.length > 2) {
							if(timeTo[2] != null) {
								dateTo += " "+timeTo[2];
							}
						}	
						exceptionalHoursStatusToTV.setText(dateTo);

						String hours = LocalizationUtils.getTranslatedString(this, "Others", "trh_hours");
						String days = LocalizationUtils.getTranslatedString(this, "Others", "trh_days");
						if (exceptionalHoursList.get(a).isEnabled()) {
							exceptionalHoursStatusTV.setText(LocalizationUtils.getOthersString(this, "opens"));
							exceptionalHoursStatusTV.setTextColor(getResources().getColor(R.color.green));
							exceptionalHoursStatusIV.setImageDrawable(getResources().getDrawable(R.drawable.green_circle));

							// Opening entries show the span in whole hours: milliseconds divided
							// by 3.6E06, the milliseconds in one hour, then truncated, so
							// 32,400,000 ms gives 9.
							exceptionalHoursStatusTvDiff.setText("( "
									+ (int) ((exceptionalHoursList.get(a).getEndTime() - (exceptionalHoursList.get(a)
											.getStartTime())) / 3.6E06) + " "+hours+")");

						} else {
							exceptionalHoursStatusTV.setText(LocalizationUtils.getOthersString(this, "closes"));
							exceptionalHoursStatusTV.setTextColor(getResources().getColor(R.color.red));
							exceptionalHoursStatusIV.setImageDrawable(getResources().getDrawable(R.drawable.red_circle));

							// Closing entries show whole days when the span is at least a day and
							// whole hours otherwise: 129,600,000 ms (36 hours) gives 1 day, while
							// 18,000,000 ms gives 0 days and so 5 hours.
							double msDiff = exceptionalHoursList.get(a).getEndTime() - (exceptionalHoursList.get(a).getStartTime());

							int daysDiff = (int) (msDiff / (1000 * 60 * 60 * 24));

							if (daysDiff == 0) {

								int diff = (int) (msDiff / (1000 * 60 * 60));

								exceptionalHoursStatusTvDiff.setText("( " + diff + " "+hours+")");

							} else {
								exceptionalHoursStatusTvDiff.setText("( " + daysDiff + " "+days+")");
							}
						}

						TextView timeStampTV = viewFinder.findTextView(R.id.exceptional_hours_status_desc);
						timeStampTV.setText(exceptionalHoursList.get(a).getTag());

						// The row tag is the list position, in the same order as
						// StockManager's exceptional-hours list.
						rowView.setTag(a);

						exceptionalTable.addView(rowView);
					}

				}
		}
	}

	@Override
	public void onCloseRequested() {
		// The title bar's close action only finishes the screen; unlike onBackPressed it leaves
		// StockManager's state as it is.
		finish();
	}

	// Status codes from 201 to 230 are shown in the rejected colour
	int getStatusColor(int status) {
		int result = R.color.darkGrey;
		switch (status) {
			case 0:
				result = R.color.new_color;
				break;
			case 1:
				result = R.color.Approved_color;
				break;
			case 2:
				result = R.color.rejected_color;
				break;
			case 3:
				result = R.color.overwritten_color;
				break;
			case 4:
				result = R.color.cancelled_color;
				break;
			case 5:
				result = R.color.implemented_color;
				break;
			case 201:
			case 202:
			case 203:
			case 204:
				result = R.color.rejected_color;
				break;
			default: {
				result = R.color.darkGrey;
			}
		}

		// Codes 0 to 5 map to their own colours, and codes outside 201 to 230 that the switch does
		// not list map to dark grey. For example 3 gives the overwritten colour, 215 is dark grey
		// after the switch and becomes rejected here, and 231 or -1 stays dark grey.
		if (status <= 200 || status >= 231) {
			return result;
		}
		return R.color.rejected_color;
	}

	/**
	 * If there is a current site and the selected site is hidden, the banner is hidden. Otherwise
	 * it is shown red with an unticked box and the mark text; tapping the box submits the site,
	 * turns the banner white with a tick and thank-you text, then after 1000 ms fades the banner
	 * out, hides it and plays a move-up animation on the scroll container.
	 */
	void showDataVerified() {

		if ((AppState.currentSite != null) && (selectedSite.isHidden())) {
			verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
			verifiedLayout.setVisibility(View.GONE);
		} else {

			verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
			final LinearLayout verifiedSeprator = (LinearLayout) findViewById(R.id.data_verified_seprator);
			verifiedCheck = (ImageView) findViewById(R.id.data_verified_check);
			verifiedText = new ViewFinder(this, this).findText(R.id.data_verified_text);

			verifiedLayout.setBackgroundColor(siteHours.getResources().getColor(R.color.red));
			verifiedCheck.setImageDrawable((siteHours.getResources().getDrawable(R.drawable.guidedsetup_untick)));

			verifiedText.setText(LocalizationUtils.getOthersString(siteHours, "smd_mark"));
			verifiedLayout.setVisibility(View.VISIBLE);
			verifiedCheck.setVisibility(View.VISIBLE);
			verifiedText.setVisibility(View.VISIBLE);
			verifiedText.setTextColor(siteHours.getResources().getColor(R.color.white));
			verifiedSeprator.setVisibility(View.GONE);

			verifiedCheck.setOnClickListener(new View.OnClickListener() {

				private Timer myTimer;
				private TimerTask timerTask;

				@Override
				public void onClick(View v) {

					submitHours();

					// A Timer runs its task on its own background thread, so the animation work is
					// posted back to the UI thread.
					myTimer = new Timer();
					timerTask = new TimerTask() {

						@Override
						public void run() {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									final Animation fadeOutAnimation = AnimationUtils.loadAnimation(siteHours, R.anim.fadeout_guide_setup);

									verifiedLayout.startAnimation(fadeOutAnimation);

									// The end callback hides the banner before moving the content
									// up, and each animation is cleared from its view once it
									// finishes.
									fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationEnd(Animation animation) {
											verifiedLayout.setVisibility(View.GONE);
											verifiedLayout.clearAnimation();

											final Animation moveUpAnimation = AnimationUtils.loadAnimation(siteHours, R.anim.moveup_guide_setup);

											scrollContainer.startAnimation(moveUpAnimation);

											moveUpAnimation.setAnimationListener(new Animation.AnimationListener() {

												@Override
												public void onAnimationEnd(Animation animation) {

													scrollContainer.clearAnimation();
												}


												@Override
												public void onAnimationRepeat(Animation animation) {

												}

												@Override
												public void onAnimationStart(Animation animation) {

												}
											});
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}

										@Override
										public void onAnimationStart(Animation animation) {

										}
									});

								}
							});
						}
					};

					// The task runs once, 1000 ms later; the banner changes below happen at once,
					// so the user sees the thank-you state before the fade starts.
					myTimer.schedule(timerTask, 1000);

					verifiedLayout.setBackgroundColor(siteHours.getResources().getColor(R.color.white));
					verifiedCheck.setImageDrawable((siteHours.getResources().getDrawable(R.drawable.guidedsetup_tick)));
					verifiedText.setText(LocalizationUtils.getOthersString(siteHours, "thank_you"));
					verifiedText.setTextColor(siteHours.getResources().getColor(R.color.green));
					verifiedSeprator.setVisibility(View.VISIBLE);
				}

			});
		}
	}

	/**
	 * Clears StockManager's loaded state before leaving, then plays the slide-right transition.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		StockManager.getInstance().resetState();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	/**
	 * Handles clicks from the older tab strip, the header buttons, the site picker and the status
	 * bar. Afterwards, in three- or four-tab mode, a click on one of those tab views or on the
	 * toggle is passed on to onTabSelected.
	 */
	@Override
	public void onClick(View view) {
		backButton = (ImageButton) findViewById(R.id.backImageButtonId);
		homeButton = (ImageButton) findViewById(R.id.homeButtonId);

		// First tab of the older strip: switches back to the standard panel from another panel; if
		// the standard panel is already visible nothing happens. Only layout and colours change,
		// so the table keeps whatever was rendered last.
		if (view.getId() == R.id.tradingHoursHeaderPanelTab1) {
			if (standardHoursLayout.getVisibility() == View.GONE) {

				if (AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours) {
					tabsPanel.setBackgroundResource(R.drawable.tabwide_3_left);

					exceptionalPanel.setVisibility(View.GONE);
					exceptionalPanel.getLayoutParams().height = 0;

					exceptionalTab.setTextColor(getResources().getColor(R.color.lightGreyTab));

				} else {
					tabsPanel.setBackgroundResource(R.drawable.tabs_2_left);
				}

				exceptionalFooter.setVisibility(View.VISIBLE);
				int paddingPixel = 80;
				float density = this.getResources().getDisplayMetrics().density;
				int paddingDp = (int) (paddingPixel * density + 0.5f);
				scrollContainer.setPadding(0, 0, 0, paddingDp);

				changeRequestPanel.setVisibility(View.GONE);
				changeRequestPanel.getLayoutParams().height = 0;

				standardHoursLayout.setVisibility(View.VISIBLE);
				standardHoursLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				standardTab.setTextColor(getResources().getColor(R.color.verydarkred));
				changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
			}
		} else if (view.getId() == R.id.tradingHoursHeaderPanelTab2) {

			// Second tab of the older strip: while the exceptional panel is already visible, this
			// only shows the list built earlier instead of loading again.
			requestType = LoadType.EXCEPTIONAL_HOUR;

			loadExceptionalHours();

			exceptionalTab.setTextColor(getResources().getColor(R.color.verydarkred));
			standardTab.setTextColor(getResources().getColor(R.color.lightGreyTab));
			changeRequestTab.setTextColor(getResources().getColor(R.color.lightGreyTab));

		} else if (view.getId() == R.id.tradingHoursHeaderPanelTab3) {

			// Third tab of the older strip: while the panel is hidden this starts a CHANGE_REQUEST
			// load with the footer hidden and zero bottom padding; while it is visible, the table
			// built earlier is shown again.
			AppUtils.ensureConfigLoaded();
			if (changeRequestPanel.getVisibility() == View.GONE) {

				requestType = LoadType.CHANGE_REQUEST;

				exceptionalFooter.setVisibility(View.GONE);
				int paddingPixel = 0;
				float density = this.getResources().getDisplayMetrics().density;
				int paddingDp = (int) (paddingPixel * density + 0.5f);
				scrollContainer.setPadding(0, 0, 0, paddingDp);

				progressDialog = ProgressDialog.show(siteHours, "", LocalizationUtils.getTranslatedString(siteHours, "login", "label_load"), true);

				Thread thread = new Thread(siteHours);
				thread.start();
			} else {
				showChangeRequests();
			}

		} else if (view.getId() == R.id.backImageButtonId) {
			onBackPressed();
		} else if (view.getId() == R.id.homeButtonId) {
			// runOnUiThread runs the block at once when called on the UI thread, so the home
			// screen is opened before finish closes this one.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Navigator.getInstance().openHomeScreen(SiteTradingHours.this);
					overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
				}

			});
			finish();
		} else if (view.getId() == R.id.tradingHours_sitesListPicker) {
			siteSpinner.performClick();
		} else if ((AppState.submissionStatusBar != null) && (view.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || view.getId() == AppState.submissionStatusBar.getId())
				&& AppState.isOnline) {
			AsyncTaskInstrumentation.execute(new ResendTask(this), (PageCacheManager.getInstance(this)).collectStats(AppState.siteArray));

		}
		
		if ((isThreeTabMode() || isFourTabMode()) && isTabView(view.getId())) {
			onTabSelected(view);
		}
	}

	private boolean isTabView(int id) {
		return id == R.id.imageViewApplyOpeningHoursToggleButton
				|| id == R.id.textViewTradingHoursHeaderPanelFourTab1 || id == R.id.textViewTradingHoursHeaderPanelFourTab2
				|| id == R.id.textViewTradingHoursHeaderPanelFourTab3 || id == R.id.textViewTradingHoursHeaderPanelFourTab4
				|| id == R.id.textViewTradingHoursHeaderPanelThreeTab1 || id == R.id.textViewTradingHoursHeaderPanelThreeTab2
				|| id == R.id.textViewTradingHoursHeaderPanelThreeTab3;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both menu items take the clicked view's id as their item id and differ only in order, 0
		// and 1.
		menu.add(0, v.getId(), 0, LocalizationUtils.getOthersString(this, "use_map"));
		menu.add(0, v.getId(), 1, LocalizationUtils.getOthersString(this, "Enter_coordinates"));
	}

	/**
	 * Takes the site from AppContext when it has one; otherwise, if AppState lost the site list,
	 * rebuilds it from the readable sites sorted by name and takes the entry at siteIndex. It then
	 * refreshes the banner, finishes when offline or logged out, registers the cache listener and
	 * status bar again, and may start a reload.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final AppContext ctx = AppContext.getInstance();
		if (null==ctx.getSite()) {
			if (AppState.siteArray == null) {
				ChangeRequestGroup[] sites = AppState.getSiteEntries(this);
				ArrayList<ChangeRequestGroup> sites2 = new ArrayList<ChangeRequestGroup>();
				for (ChangeRequestGroup r : sites) {
					boolean canRead = (PermissionManager.getInstance(this).getSiteRights(r.getSiteId()).position & 2) == 2;
					if (canRead) {
						sites2.add(r);
					}
				}
				if (sites2.size() > 0) {
					// Sort sites by name
					Comparator<ChangeRequestGroup> comparator = new Comparator<ChangeRequestGroup>() {

						// Sorting uses String.compareTo, which compares character codes, so upper
						// case comes first: "Zeta" sorts before "alpha".
						public int compareNames(ChangeRequestGroup o1, ChangeRequestGroup o2) {
							return o1.getSiteName().compareTo(o2.getSiteName());
						}

						@Override
						public int compare(ChangeRequestGroup lhs, ChangeRequestGroup rhs) {
							return compareNames(lhs, rhs);
						}
					};
					Collections.sort(sites2, comparator);

					AppState.siteArray = sites2.toArray(new ChangeRequestGroup[sites2.size()]);
					AppState.currentSite = AppState.siteArray[AppState.siteIndex];
					this.selectedSite = AppState.currentSite;
				}
			}
		} else {
			this.selectedSite = ctx.getSite();
		}
		
		this.showDataVerified();

		// finish only asks for the screen to close; the rest of this method still runs.
		if (!AppState.isOnline || PreferenceStore.getInstance().isLoggedOut(SiteTradingHours.this)) {
			this.finish();
		}
		PageCacheManager.getInstance(this).setListener(this);

		SubmissionStatusBar submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		// AppState.submissionStatusBar is shared static state, so it is set to this screen's bar
		// on each resume before the listener is attached.
		AppState.submissionStatusBar = submissionStatusBar;
		if (submissionStatusBar != null) {
			submissionStatusBar.attachResendListener(this);
		}
		// After the first load, coming back with AppState.submitSucceeded set starts a RESUME
		// load: run() fetches nothing for RESUME, and its UI block calls refreshHours and clears
		// the flag. changeRequestTable is set to null, so showChangeRequests does nothing until
		// the table is built again.
		if (!initialLoad && AppState.submitSucceeded) {
			requestType = LoadType.RESUME;

			changeRequestTable = null;
			Thread thread = new Thread(siteHours);
			thread.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this index back under the same key when the activity is recreated.
		outState.putInt("selectedSiteIndex", AppState.siteIndex);
	}

	@Override
	protected void onStart() {
		// Inactivity logout: onStop stores the time this screen stopped, and if the new start
		// comes at least AppState.updateIntervalMillis after it, the login screen is opened in a
		// new task with clear-top. Any non-zero stored time is reset to 0 here, whether or not the
		// interval has passed.
		long logoutSession = PreferenceStore.getInstance().getLogoutSession(this);
		long session = System.currentTimeMillis();
		if (logoutSession != 0) {

			if (session - logoutSession >= AppState.updateIntervalMillis) {
				PreferenceStore.getInstance().setLogoutSession(MyApplication.getInstance().getContext(), 0);
				Intent intent = new Intent(MyApplication.getInstance().getContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MyApplication.getInstance().getContext().startActivity(intent);
			}
			PreferenceStore.getInstance().setLogoutSession(this, 0);
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stores the stop time only when none is stored (0 or less), so the earliest stop of an
		// absence is the one measured.
		if (PreferenceStore.getInstance().getLogoutSession(this) <= 0) {
			PreferenceStore.getInstance().setLogoutSession(this, System.currentTimeMillis());
		}
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	/**
	 * Body of every loading Thread, so all work before runOnUiThread runs off the UI thread. A
	 * SITE_CHANGE after the first resets StockManager and fetches the request, the document when
	 * the permissions bit with value 2 is set, and the items, then rebuilds the list panel on
	 * screen. CHANGE_REQUEST and EXCEPTIONAL_HOUR only rebuild their list, and RESUME does no
	 * background work.
	 */
	@Override
	public void run() {

		if (requestType != LoadType.NONE) {

			if (requestType == LoadType.SITE_CHANGE) {

				// The first SITE_CHANGE run after creation skips fetching and only clears
				// initialLoad, so the UI block renders whatever StockManager already holds.
				if (!initialLoad) {
					try {
						try {
							StockManager.getInstance().resetState();

							StockManager.getInstance().fetchRequest(siteHours, AppState.siteArray[AppState.siteIndex], AppState.siteArray[AppState.siteIndex].getSiteId(), false, false);
							if ((AppState.getSiteDetails().permissions & 2) == 2) {
								StockManager.getInstance().fetchDocument(siteHours, AppState.siteArray[AppState.siteIndex], AppState.siteArray[AppState.siteIndex].getSiteId(), false, false);
							}

							try
							{
								// A failure loading items is only printed, so the request and
								// document fetched above are still rendered.
								StockManager.getInstance().loadItems(siteHours, AppState.siteArray[AppState.siteIndex], AppState.siteArray[AppState.siteIndex].getSiteId());

							}
							catch (Exception e) {
								e.printStackTrace();
							}

							// A null selectedSite shows the conflict layout and any other value
							// hides it; both changes are posted because views must be changed on
							// the UI thread.
							if (selectedSite==null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										permissionsConflictLayout.setConflictMessage(LocalizationUtils.getOthersString(siteHours, "permission_conflict_2"));
										permissionsConflictLayout.setEmailDetails(LocalizationUtils.getOthersString(siteHours, "permission_email"), LocalizationUtils.getOthersString(siteHours, "permission_email_subject"), LocalizationUtils.getOthersString(siteHours, "site_master_data_conflict"));
										permissionsConflictLayout.setVisibility(View.VISIBLE);

									}
								});
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										permissionsConflictLayout.setVisibility(View.GONE);

									}
								});
							}
						} catch (ServiceException e) {
							// A ServiceException returns before the UI block, so the progress
							// dialog dismissal and the requestType reset are posted here. A negative
							// error code is shown as an empty title.
							AppUtils.showAlert(this, "" + (e.getCode() >= 0 ? e.getCode() : ""), e.getErrorMessage());
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									requestType = LoadType.NONE;
									if (progressDialog != null)
										progressDialog.dismiss();
								}
							});
							return;
						} catch (SocketTimeoutException e) {

							// Timeouts and failed peer verification show the same communication
							// error alert and, unlike a ServiceException, go on to rebuild and
							// render with whatever was loaded.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									AppUtils.showAlert(siteHours, LocalizationUtils.getOthersString(siteHours, "communication_error"),
											LocalizationUtils.getTranslatedString(siteHours, "ERRORS", "ERROR_112"));
								}
							});
						} catch (SSLPeerUnverifiedException e) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									AppUtils.showAlert(siteHours, LocalizationUtils.getOthersString(siteHours, "communication_error"),
											LocalizationUtils.getTranslatedString(siteHours, "ERRORS", "ERROR_112"));
								}
							});
						} catch (ApiException e) {

							// ApiException, and through the outer catch any other exception, goes
							// to AppUtils.showError; the list rebuild and rendering below still
							// run.
							AppUtils.showError(e, siteHours, false);
						}
					}
					catch (Exception e) {

						AppUtils.showError(e, siteHours, false);
					}

					// The change-request list is rebuilt when its panel is on screen; otherwise
					// the exceptional list is rebuilt when that feature is enabled and its panel
					// is visible.
					if (changeRequestPanel.getVisibility() == View.VISIBLE) {
						try
						{
							refreshChangeRequests();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					} else if (AppState.getSiteDetails().cultureSettings.showExceptionalOpeningHours){
						if (exceptionalPanel.getVisibility() == View.VISIBLE) {
							try
							{
								refreshExceptionalHours();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}

				// From here on SITE_CHANGE runs fetch data, and onResume may start RESUME loads.
				initialLoad = false;

			}
			else if (requestType == LoadType.CHANGE_REQUEST) {
				try
				{
					refreshChangeRequests();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (requestType == LoadType.EXCEPTIONAL_HOUR) {
				try
				{
					refreshExceptionalHours();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// After a site change the hours, the conflict state and the visible list panel
					// are all rendered again for the new site.
					if (requestType == LoadType.SITE_CHANGE) {

						refreshHours();

						checkPermissionsConflict();

						if (changeRequestPanel.getVisibility() == View.VISIBLE) {
							try
							{
								showChangeRequests();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}else if(exceptionalPanel!=null && exceptionalPanel.getVisibility() == View.VISIBLE) {
							try
							{
								showExceptionalList();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					else if(requestType== LoadType.RESUME)
					{
						refreshHours();
					}
					else if (requestType == LoadType.CHANGE_REQUEST) {
						try
						{
							showChangeRequests();
						}
						catch (Exception e) {
							e.printStackTrace();
						}

					}else if(requestType == LoadType.EXCEPTIONAL_HOUR) {
						try
						{
							showExceptionalList();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					// A change-request load leaves AppState.submitSucceeded as it is. Every other
					// load type clears it, so the next onResume does not reload again.
					if(requestType!=LoadType.CHANGE_REQUEST){
						AppState.submitSucceeded = false;
					}
					// Reset on the UI thread after rendering, so later clicks and lifecycle calls
					// start from NONE.
					requestType = LoadType.NONE;

					// The banner is refreshed after every load, because a site change can move
					// between a hidden and a visible site.
					showDataVerified();

					// Dismisses the most recently shown progress dialog, if one was ever shown.
					if (progressDialog != null)
						progressDialog.dismiss();
				}
			});
		}

	}

}
