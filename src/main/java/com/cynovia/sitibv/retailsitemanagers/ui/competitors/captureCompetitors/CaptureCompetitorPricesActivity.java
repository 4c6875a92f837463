/*
 * Lists the competitor entries for the current site and opens the one the user taps. The entries
 * come from one of two loaders, chosen by AppState.isOnline. Each loader keeps entries only when
 * the permission entry for the current site passes both access checks, and skips entries with an
 * empty key. The list is then sorted by the current SortOrder and drawn into competitorTable below
 * a separately inflated header. Tapping a row stores its meta in AppState and starts a background
 * thread running this activity's run(), which syncs transitions on first run and then opens the
 * edit screen. setupViews must run before refreshCompetitors, because it creates the list, the
 * table and the header that the loaders and populateTable use.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.captureCompetitors;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Logger2;
import app.core.StringUtils;
import app.model.ValueEntry;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.cache.PageCacheManager;
import app.session.SessionCache;
import app.site.manager.SiteManager;
import app.site.manager.SiteRepository;
import app.track.RouteTrack;
import app.track.TrackRecord;
import app.tasks.ResendTask;
import app.transitions.ActivityTransitions;
import app.permissions.PermissionManager;
import app.views.ViewFinder2;
import errors.ApiException;
import errors.ServiceException;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.PermissionsConflictLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TipLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

@SuppressLint("InflateParams")
@Instrumented
public class CaptureCompetitorPricesActivity extends BaseActivity implements Runnable {

    private static final String logTag = CaptureCompetitorPricesActivity.class.getSimpleName();

	/**
	 * AZ de-duplicates by key and sorts by name. GROUPED_BY_SITE sorts by group name, then by
	 * name, and adds a group header row whenever the group name changes.
	 */
	public enum SortOrder {AZ, GROUPED_BY_SITE};

	/**
	 * Set to AZ in setupViews. sortCompetitors and populateTable both branch on it, so the sort
	 * and the row layout always match.
	 */
	private SortOrder sortOrder;

	private LinearLayout tabsPanel;
	private LinearLayout headerLayout;
	private TextView tab1Label;
	
	/**
	 * Holds RouteTrack entries. Each row's index in this list is stored as the row's tag and later
	 * read back through selectedIndex, so the list must keep its order between populateTable and
	 * run().
	 */
	private List competitors;

	private TableLayout competitorTable;
	
	private String subtitleText;
	private Resources resources;
	
	/**
	 * Written on the UI thread by openCompetitor and read on the background thread by run().
	 */
	private int selectedIndex;
	
	/**
	 * Shown by openCompetitor. run() dismisses it on each error path and before navigating or
	 * alerting.
	 */
	private ProgressDialog progressDialog = null; 
	private PermissionsConflictLayout permissionsLayout;
	private TipLayout tipLayout;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_competitor_prices_menu);
		
		// Array clone is shallow, so the backup holds the same entry objects in a separate array.
		AppState.nearbySites = AppState.getSiteEntries(this).clone();		// backup original sites

		// Any exception during setup or loading is printed and swallowed, so the screen still
		// opens with whatever was set up. This includes a NumberFormatException from parsing the
		// tip-days preference.
		try {
            setupViews();
            // run() clears siteList when not on first run, so it must exist before any competitor
            // is opened.
            if (AppState.siteList == null)
				AppState.siteList = new ArrayList();

			super.loadData();

			PageCacheManager.getInstance(this).setListener(this);

			// Needs competitors, competitorTable and headerLayout, which setupViews creates.
			refreshCompetitors();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Logger2.debug(logTag, "Breakpoint");

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The cache manager is a shared singleton, so the listener is registered again each time
		// this screen returns to the front.
		PageCacheManager.getInstance(this).setListener(this);

		// AppState.submissionStatusBar is shared static state, so it is pointed back at this
		// screen's bar and the resend listener is attached to this activity.
		AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null)
			AppState.submissionStatusBar.attachResendListener(this);
	}

	@Override
	public void onBackPressed() {
		
		overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
		finish();
	}
	   
	@Override
	public void onClick(View v) {

		// The resend check is separate from the back/home chain below, so the title bar checks
		// still run afterwards. Resending happens only while online, using stats the cache
		// collects for AppState.siteArray.
		if (AppState.submissionStatusBar != null && (v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId())) {
			if (AppState.isOnline)
				AsyncTaskInstrumentation.execute(new ResendTask(this), PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
			}

		if (v.getId() == titleBar.backButton.getId()) {
			onBackPressed();
			finish();
		}
		
		else if (v.getId() == titleBar.homeButton.getId()) {
			// Navigation and the transition animation are posted to the UI thread, and finish()
			// closes this screen.
			runOnUiThread(new Runnable(){				
				public void run() {
					Navigator.getInstance().openHomeScreen(CaptureCompetitorPricesActivity.this);
					overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
				}
			});
					
			finish();
		
		}
	}
	
	private void setupViews() {
		AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);
		
		PageCacheManager.getInstance(this).setListener(this);
		
		titleBar = (TitleBarLayout) findViewById(R.id.captureCompPricesHeader);
		
		titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "competitors_title").toUpperCase());
			titleBar.setVisibility(View.VISIBLE);		
		titleBar.setTitleBarListener(this);
		
		permissionsLayout = (PermissionsConflictLayout)findViewById(R.id.permissions_conflict_layout);
		permissionsLayout.setEmailButtonContent(LocalizationUtils.getOthersString(this, "permission_email"));		
		
		// Inflated with no parent so that populateTable can add it as the first row of the table
		// after every clear.
		headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.capture_competitor_prices_header, null);		
		
		ViewFinder2 finder = new ViewFinder2(this); 
		finder.setRootView(headerLayout);
		
		TextView mainSubtitle = finder.findTextView(R.id.captureCompPricesMainSubTitle);
		
		if (mainSubtitle != null)
			mainSubtitle.setText(LocalizationUtils.getOthersString(this, "competitors_choose_competitor"));

		tabsPanel = (LinearLayout) headerLayout.findViewById(R.id.captureCompetitorPricesTabsPanel);
		
		tab1Label = finder.findLabelView(R.id.captureCompPricesPanelTab1);
		
		tab1Label.setText(LocalizationUtils.getOthersString(this, "competitors_byAtoZ"));

		competitors = new ArrayList();

		competitorTable = (TableLayout) findViewById(R.id.captureCompPricesList);
		
		sortOrder = SortOrder.AZ;
		
		resources = getResources();
		subtitleText = LocalizationUtils.getOthersString(this, "competitors");
		if (StringUtils.isEmpty(subtitleText))
			subtitleText = resources.getString(R.string.CaptureCompPricesMainSubTitleTag);
		
		SessionCache.getInstance().reset();
		
		AppState.isRefreshing = false;

		// Tip logic. A stored timestamp of 0 means the tip was never shown: the current date is
		// stored and the tip is shown. Otherwise, elapsed whole days are computed as (current −
		// stored) / 86,400,000, truncated. For example, 3.7 days gives 3. The tip is shown and the
		// timestamp reset once that count reaches the configured day count, except on Sundays by
		// the device calendar.
		tipLayout = (com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TipLayout)findViewById(R.id.compitior_tipLayout); 
		long now =   PreferenceStore.getInstance().getHsseCompDaysNow(this);
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		if( now == 0) {
			PreferenceStore.getInstance().setHsseCompDaysNow(this, AppState.getCurrentDate().getTime());
			tipLayout.setText(LocalizationUtils.getOthersString(this, "hsse_alert_title") + "\n" + LocalizationUtils.getOthersString(this, "hsse_alert_text"));
			PreferenceStore.getInstance().setHsseCompDaysNow(this, AppState.getCurrentDate().getTime());
			tipLayout.showTip();
		} else if(((int) ((AppState.getCurrentDate().getTime() - now ) / (1000.0 * 60 * 60 * 24))) >= Integer.parseInt(PreferenceStore.getInstance().getHsseCompDays(this)) && dayOfWeek != Calendar.SUNDAY) {
			tipLayout.setText(LocalizationUtils.getOthersString(this, "hsse_alert_title") + "\n" + LocalizationUtils.getOthersString(this, "hsse_alert_text"));
			PreferenceStore.getInstance().setHsseCompDaysNow(this, AppState.getCurrentDate().getTime());
			tipLayout.showTip();
		} else {
			hideTip();
		}
	}

	/**
	 * Does nothing on an empty list. Collections.sort is stable, so entries that compare equal
	 * keep their existing order.
	 */
	private void sortCompetitors() {
		
		if (competitors.size() > 0) {

			if (sortOrder == SortOrder.AZ) {
				// Sort the array. First get rid of any duplicates.
				HashMap hm = new HashMap();
				for (int i = 0; i < competitors.size(); i++)
					hm.put(((RouteTrack) competitors.get(i)).getKey(), (RouteTrack) competitors.get(i));

				competitors.clear();
				competitors.addAll(hm.values());
				
				Collections.sort(competitors, new Comparator<RouteTrack>() {
					public int compare(RouteTrack item1, RouteTrack item2) {
						return item1.getName().compareTo(item2.getName());
					}
				});
					
			}
			
			else if (sortOrder == SortOrder.GROUPED_BY_SITE) {
				
				// GROUPED_BY_SITE keeps duplicates. Group names compare first and names break
				// ties, so each group's rows are contiguous, which populateTable relies on to emit
				// one header per group.
				Collections.sort(competitors, new Comparator<RouteTrack>() {
					public int compare(RouteTrack item1, RouteTrack item2) {

						int sign = item1.getGroupName().compareTo(item2.getGroupName());
						
						if (sign == 0)
							sign = item1.getName().compareTo(item2.getName());
						
						return sign;
					}
				});
					
			}
		}
	}

	/**
	 * Offline loader. It looks up permissions with findEntry rather than findEntryById, and does
	 * nothing unless AppState.siteArray is set. The sites returned for the current site are
	 * attached to it whether or not access is granted.
	 */
	private void loadOfflineCompetitors() {
		boolean foundOne = false;
		if (AppState.siteArray != null) {
			boolean hasPerm = false;

			ValueEntry pe = PermissionManager.getInstance(this).findEntry(AppState.currentSite.getKey());
			if (PermissionManager.getInstance(this).hasAccess(256, pe) && PermissionManager.getInstance(this).hasAccess(32, pe))
				hasPerm = true;

			RouteTrack[] groups = SiteManager.getInstance().getSites(this, AppState.currentSite.getKey());
			AppState.currentSite.setAttachments(groups);

			if (hasPerm) {
				foundOne = true;
				
				for (RouteTrack g : groups) {

					// Each kept entry takes the current site's name, key (label2) and summary
					// (summary2). It also takes the permission entry as meta, which becomes
					// AppState.siteData when the row is tapped.
					g.meta = pe;
					g.setName(AppState.currentSite.getName());
					g.label2 = AppState.currentSite.getKey();
					g.summary2 = AppState.currentSite.getSummary();
					
					if (!StringUtils.isEmpty(g.getKey()))
						competitors.add(g);
				}
			}
		}

		// Non-empty list: sort and draw. Access granted but nothing found: offline-list alert. No
		// access: permission-conflict panel.
		if (competitors.size() > 0) {
			sortCompetitors();
			populateTable();
		}
		else if (foundOne)
			AppUtils.showAlert(this, "", LocalizationUtils.getOthersString(this, "competitors_offline_list"));
		else
			showPermissionConflict();		
	}

	/**
	 * Online loader. It returns without changing the table when offline, and an empty result with
	 * access granted shows the retry variant of the conflict panel.
	 */
	private void loadCompetitors() {
        int nSiteCount = AppState.getSiteEntries(this).length;

        if (!AppState.isOnline)			// This is a fail safe
            return;
		
		boolean foundOne = false;
		boolean hasPerm = false;

		ValueEntry pe = PermissionManager.getInstance(this).findEntryById(AppState.currentSite.getKey());
		if (PermissionManager.getInstance(this).hasAccess(256, pe) && PermissionManager.getInstance(this).hasAccess(32, pe))
			hasPerm = true;

		if (hasPerm) {
			foundOne = true;

			RouteTrack[] groups = SiteManager.getInstance().getSiteWithAttributes(this, AppState.currentSite.getKey());
			
			for (RouteTrack g : groups) {

				g.setName(AppState.currentSite.getName());

				g.meta = pe;
				g.label2 = AppState.currentSite.getKey();
				g.summary2 = AppState.currentSite.getSummary();
				
				if (!StringUtils.isEmpty(g.getKey()))
					competitors.add(g);
			}
		}

		if (competitors.size() > 0) {
			sortCompetitors();
			populateTable();
		}
		else if (foundOne)
			showPermissionConflictRetry();
		else
			showPermissionConflict();		
	}
		
	/**
	 * Rebuilds the whole table. The header goes first, then for each entry its row followed by a
	 * delimiter view, or a group header row when the grouped sort starts a new group.
	 */
	private void populateTable() {
		clearTable(competitorTable);
		
	    //---add the header---
	    competitorTable.addView(headerLayout);
	   
	    if (competitors != null && competitors.size() > 0) {
	    	
	    	TableRow tr;
	    	LayoutInflater inflater;
	    	View listItem = null;
	    	RelativeLayout row = null;

	    	// The "_" start value makes the first entry differ from the "previous" group, so the
	    	// first group gets a header unless its name is exactly "_".
	    	String prevGroupName = "_";
	    	
	    	ViewFinder2 finder = new ViewFinder2(this); 
	    	
	    	for (int i = 0; i < competitors.size(); i++) {
	    		
	    		RouteTrack group = (RouteTrack)competitors.get(i);

				// The site record, looked up by the current username and the entry's label2, feeds
				// the address only in group header rows.
				ChangeRequestGroup site = SiteRepository.getInstance().getSite(this, PreferenceStore.getInstance().getUsername(this), group.label2);
	    		
				if (sortOrder == SortOrder.GROUPED_BY_SITE) {
					
					if (!prevGroupName.equals(((RouteTrack)competitors.get(i)).getGroupName())) {
			    		inflater = LayoutInflater.from(this);
			    		tr = (TableRow) inflater.inflate(R.layout.capture_competitor_prices_group_row, null);
			    		finder.setRootView(tr);
			  
			    		row = (RelativeLayout)tr.findViewById(R.id.captureCompPricesRow);

			    		TextView tv1 = finder.findLabelView(R.id.captureCompPricesGroupTitle);

			    		TextView id = finder.findTextView(R.id.captureCompPricesID);
			    		// The ID line reads "label2 (summary2)" when the entry has a subtitle, for
			    		// example "K1 (Main)", and otherwise just label2.
			    		if (((RouteTrack)competitors.get(i)).getSubtitle() != null)
			    			id .setText(((RouteTrack)competitors.get(i)).label2 +" (" + ((RouteTrack)competitors.get(i)).summary2 +")");
			    		else
			    			id .setText(((RouteTrack)competitors.get(i)).label2);

			    		
			    		String address = buildAddress(site);
			    		
			    		// buildAddress may return null, and then the group title is only the group
			    		// name and subtitle text.
			    		if (address != null)
			    			tv1.setText(((RouteTrack)competitors.get(i)).getGroupName() + " " + subtitleText + "\n" + address);
			    		else
				    		tv1.setText(((RouteTrack)competitors.get(i)).getGroupName() + " " + subtitleText);
			    		
			        	tv1.setClickable(false);
			        	
			        	finder.findTextView(R.id.captureCompPricesTitle).setText(((RouteTrack)competitors.get(i)).getName());
			        		
			        	// Address line: "address, city" when an address is present, for example
			        	// "Main St, Town", and otherwise just the city.
			        	String tempAddress = ((RouteTrack)competitors.get(i)).getAddress();
			        	String temp2="";
			        	if(StringUtils.isEmpty(tempAddress)) {
			        		temp2 = "";
			        	} else {
			        		temp2 =	tempAddress+", ";
			        	}
			        	
			        	finder.findLabelView(R.id.captureCompAddress).setText(temp2 + ((RouteTrack)competitors.get(i)).getCity());
					}

					else {
			    		inflater = LayoutInflater.from(this);
			    		tr = (TableRow) inflater.inflate(R.layout.capture_competitor_prices_data_row, null);
			    		finder.setRootView(tr);
			    		
			    		row = (RelativeLayout)tr.findViewById(R.id.captureCompPricesRow);

			    		finder.findTextView(R.id.captureCompPricesTitle).setText(((RouteTrack)competitors.get(i)).getName());
			        	
			        	String tempAddress = ((RouteTrack)competitors.get(i)).getAddress();
			        	String temp2="";
			        	if(StringUtils.isEmpty(tempAddress)) {
			        		temp2 = "";
			        	} else {
			        		temp2 =	tempAddress+", ";
			        	}
			        	
			        	finder.findLabelView(R.id.captureCompAddress).setText(temp2 + ((RouteTrack)competitors.get(i)).getCity());
					}
					prevGroupName = new String(((RouteTrack)competitors.get(i)).getGroupName());
				}
		    	
				else if (sortOrder == SortOrder.AZ) {
		    		inflater = LayoutInflater.from(this);
		    		tr = (TableRow) inflater.inflate(R.layout.capture_competitor_prices_data_row, null);
		    		finder.setRootView(tr);
		    		
		    		row = (RelativeLayout)tr.findViewById(R.id.captureCompPricesRow);

		    		finder.findTextView(R.id.captureCompPricesTitle).setText(((RouteTrack)competitors.get(i)).getName());
		        	
		        	String tempAddress = ((RouteTrack)competitors.get(i)).getAddress();
		        	String temp2="";
		        	if(StringUtils.isEmpty(tempAddress)) {
		        		temp2 = "";
		        	} else {
		        		temp2 =	tempAddress+", ";
		        	}
		        	
		        	finder.findLabelView(R.id.captureCompAddress).setText(temp2 + ((RouteTrack)competitors.get(i)).getCity());
				}

				else {
					tr = null;
					row = null;
				}

				// Rows are only added when a layout was inflated. meta is captured per iteration,
				// so each click uses its own entry. The tag holds the list index as text and is
				// parsed back to an int on click.
				if (row != null) {
					final ValueEntry meta = ((RouteTrack)competitors.get(i)).meta;
					
			    	row.setTag(i + "");
			    	row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Config is loaded before the shared siteData is set and the
							// background load starts.
							AppUtils.ensureConfigLoaded();
							
			    			AppState.siteData = meta;
							
							CaptureCompetitorPricesActivity.this.openCompetitor(Integer.valueOf(v.getTag().toString()));
			    		}
			    	});
		            listItem = LayoutInflater.from(this).inflate(R.layout.capture_competitor_prices_data_row_delim, null);
	
		            competitorTable.addView(tr);
		            competitorTable.addView(listItem);
				}
	    	}
	    }
	}

	/**
	 * Joins the non-empty parts in the order address, city, postal code, country, region. Every
	 * part but region adds a trailing ", ", so an empty region leaves the result ending in ", ".
	 * For example, "A" and "B" with the rest empty give "A, B, ". Returns null when every part is
	 * empty.
	 */
	private String buildAddress(ChangeRequestGroup g) {
		String addr = null;
		
		if (!StringUtils.isEmpty(g.getAddress()))
			addr = g.getAddress() + ", ";
		if (!StringUtils.isEmpty(g.getCity()))
			addr = (addr == null ? "" : addr) + g.getCity() + ", ";
		if (!StringUtils.isEmpty(g.getPostalCode()))
			addr = (addr == null ? "" : addr) + g.getPostalCode() + ", ";
		if (!StringUtils.isEmpty(g.getCountry()))
			addr = (addr == null ? "" : addr) + g.getCountry() + ", ";
		if (!StringUtils.isEmpty(g.getRegion()))
			addr = (addr == null ? "" : addr) + g.getRegion();
		
		return addr;
	}

	/**
	 * Shown when the current site lacks access. The email body is assembled from localized pieces.
	 */
	private void showPermissionConflict() {
		permissionsLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict"));
		String body = LocalizationUtils.getOthersString(this, "permission_error") + " " + LocalizationUtils.getOthersString(this, "viewing") + "/" + LocalizationUtils.getOthersString(this, "reporting") + " " + LocalizationUtils.getOthersString(this, "comp_permission") + " "+LocalizationUtils.getOthersString(this, "comprice_focal");
	    permissionsLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), body);
	    permissionsLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same panel as showPermissionConflict but with the "permission_conflict_2" message. The
	 * online loader shows it when access is granted but no entries came back.
	 */
	private void showPermissionConflictRetry() {
		permissionsLayout.setConflictMessage(LocalizationUtils.getOthersString(this, "permission_conflict_2"));
		String body = LocalizationUtils.getOthersString(this, "permission_error") + " " + LocalizationUtils.getOthersString(this, "viewing") + "/" + LocalizationUtils.getOthersString(this, "reporting") + " " + LocalizationUtils.getOthersString(this, "comp_permission") + " "+LocalizationUtils.getOthersString(this, "comprice_focal");
	    permissionsLayout.setEmailDetails(LocalizationUtils.getOthersString(this, "permission_email"), LocalizationUtils.getOthersString(this, "permission_email_subject"), body);
	    permissionsLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the header too, which is why populateTable adds it back first.
	 */
	public void clearTable(TableLayout tbTable) {
        tbTable.removeAllViews();
	}
	
	/**
	 * Clearing here matters because both loaders only append to competitors.
	 */
	public void refreshCompetitors() {

		competitors.clear();

		if (AppState.isOnline)
			loadCompetitors();
		else
			loadOfflineCompetitors();
	}
	

	/**
	 * competitorId is the list index taken from the row tag. The indeterminate dialog stays up
	 * while the background thread runs.
	 */
	public void openCompetitor(int competitorId) {			
		selectedIndex = competitorId;
		
		progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getTranslatedString(this, "login", "label_load"), true);
		
		hideTip();
				
		new Thread(this).start();
	}
	
	@Override
	public void run() {			
		// Runs on a plain background thread. The selected entry is published to AppState before
		// any sync so later screens can read it.
		AppState.selectedCompetitor = (RouteTrack)competitors.get(selectedIndex);
		TrackRecord[] segments = new TrackRecord[0];
		try {

			if (AppState.isOnline) {
				// Syncing happens only on first run: online does syncOnline then syncOffline, each
				// on a fresh create() result, and offline does syncOffline only.
				if (AppState.isFirstRun) {
					ActivityTransitions.create(this, AppState.selectedCompetitor.getKey(),AppState.selectedCompetitor.label2).syncOnline();
					ActivityTransitions.create(this, AppState.selectedCompetitor.getKey(),AppState.selectedCompetitor.label2).syncOffline();
				} 
			} else {
				if (AppState.isFirstRun) {
					ActivityTransitions.create(this, AppState.selectedCompetitor.getKey(),AppState.selectedCompetitor.label2).syncOffline();
				}

			}

		} catch (SocketTimeoutException e) {
			progressDialog.dismiss();
			AppUtils.showAlert(CaptureCompetitorPricesActivity.this, LocalizationUtils.getOthersString(CaptureCompetitorPricesActivity.this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
			return;
		} catch (SSLPeerUnverifiedException e) {
			progressDialog.dismiss();
			AppUtils.showAlert(CaptureCompetitorPricesActivity.this, LocalizationUtils.getOthersString(CaptureCompetitorPricesActivity.this, "communication_error"), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112"));
			return;

		} catch (ServiceException e) {
			progressDialog.dismiss();
			String ret = e.getErrorCode() + "";

			// The error code becomes the alert title only when it is zero or more, for example 5
			// gives "5" and −1 gives an empty title.
			AppUtils.showAlert(CaptureCompetitorPricesActivity.this, e.getErrorCode() >= 0 ? ret : "", e.getErrorMessage());


			return;
		} catch (ApiException e) {
			progressDialog.dismiss();
			AppUtils.showError(e, CaptureCompetitorPricesActivity.this, false);
			return;			

		} catch (Exception e) {
			e.printStackTrace();
			progressDialog.dismiss();
							
			AppUtils.showAlert(CaptureCompetitorPricesActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_0"));
			return;			
		}

		// When not on first run, the selection's segments are replaced with the empty array and
		// the shared siteList is cleared.
		if (!AppState.isFirstRun) {

			AppState.selectedCompetitor.setSegments(segments, true);

			boolean online = AppState.isOnline;
			
			AppState.siteList.clear();
		}

		// The edit screen opens only on first run. Offline, it also requires at least one loaded
		// transition item; otherwise the empty-list alert is shown.
		if (AppState.isOnline) {
				if (AppState.isFirstRun) {
					runOnUiThread(new Runnable() {
						public void run() {

							progressDialog.dismiss();
							Navigator.getInstance().openEditCompetitor(CaptureCompetitorPricesActivity.this,1);
						}
					});
				}
		} else if (AppState.isFirstRun){
			if(ActivityTransitions.getInstance(this).items != null && ActivityTransitions.getInstance(this).items.size()>0){
			runOnUiThread(new Runnable() {
				public void run() {

					progressDialog.dismiss();
					Navigator.getInstance().openEditCompetitor(CaptureCompetitorPricesActivity.this,1);
				}
			});

		}else{
			progressDialog.dismiss();
			AppUtils.showAlert(CaptureCompetitorPricesActivity.this, "", LocalizationUtils.getOthersString(CaptureCompetitorPricesActivity.this, "competitors_empty_list"));
		}
		}
		
	}
	
	/**
	 * GONE removes the tip from layout as well as hiding it.
	 */
	public void hideTip() {
		tipLayout.hideTip();
		tipLayout.setVisibility(View.GONE);
	}
	
}
