/*
 * Lists the sites the signed-in user may work with on one feature screen, chosen by the integer
 * "fromwhich" intent extra, and opens that feature for the tapped site. onCreate copies the site
 * entries into AppState.nearbySites and keeps only those whose permission bits fit the mode. It
 * sorts them by category, writes the sorted array back to AppState.nearbySites and builds one
 * table row per site; when none remain it shows a permission-conflict panel with a prefilled email
 * text. Tapping a row stores the index in shared state, shows a progress dialog and runs this
 * activity on a new thread, where run() calls the mode's loader, which fetches data through shared
 * singletons and then navigates. In modes 1 and 3 rows also carry a verification label, and a
 * banner lets the user mark every listed site verified at once.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.navigation.BaseActivity;

import app.core.AppState;
import app.core.StringUtils;
import app.core.TitleBarListener;
import app.core.AppUtils;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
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

import org.json.JSONException;

import app.changerequest.ChangeRequestGroup;
import app.model.PermissionFlags;
import app.model.ValueEntry;
import app.permissions.PermissionManager;
import app.auth3.AuthManager;
import app.navigation.Navigator;
import app.config2.LocalizationUtils;
import app.config2.ConfigKeys;
import app.views.ViewFinder;
import app.views.ViewFinder2;
import errors.ApiException;
import errors.ServiceException;
import app.sync.LoaderResult;
import app.wellerel.SiteEventRequest.RequestType;
import app.stock.sync.StockManager;
import session.SiteDataManager;
import session.StockSubmitManager;
import app.diagnostic.DiagnosticService;
import app.data.DataManager;
import app.transitions.ActivityTransitions;
import app.context.AppContext;
import app.site.manager.SiteManager;
import app.site.manager.SiteRepository;
import app.site.manager.ShopHoursCache;
import app.cache.PageCacheManager;
import app.track.RouteTrack;
import app.session.SessionCache;
import app.network.NetworkUtils;

@SuppressLint("InflateParams")
public class SitesListActivity extends BaseActivity implements Runnable,
		DialogInterface.OnClickListener, TitleBarListener {

	// screen mode from the "fromwhich" extra: 1 site master data, 2 fuel pricing,
	// 3 trading hours, 4 stock and deliveries, 5 site events, 8 diagnostic tools
	private int fromWhich;
	/**
	 * Sites that passed filterSites, as a raw List of ChangeRequestGroup; once onCreate has sorted
	 * it, its order matches AppState.nearbySites, so a row index can be used on either.
	 */
	private List sites;
	private TableLayout siteTable;
	/**
	 * Used only to delay the fade-out of the verification banner by one second after the check is
	 * tapped.
	 */
	protected Timer timer;
	protected TimerTask timerTask;
	/**
	 * Reference to this activity for use inside anonymous classes, where this means the inner
	 * object.
	 */
	private SitesListActivity self;
	private LinearLayout verifiedLayout;
	private ImageView verifiedCheckImage;
	private TextView verifiedTextView;
	/**
	 * Status labels of the rows in row order, filled only in modes 1 and 3; both verification
	 * setup methods read it with the same index as sites.
	 */
	private ArrayList rowStatusViews;

	private PermissionsConflictLayout permissionsConflictLayout;
	/**
	 * Shown by selectSite on the UI thread and dismissed from the worker thread by run() or a
	 * loader, on success or failure.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.siteslist);

		self = this;

		// Takes a copy of the array from getSiteEntries; array clone is shallow, so the entries
		// themselves are shared, and flag changes made in markAllVerified land on those shared
		// objects.
		AppState.nearbySites = AppState
				.getSiteEntries(this).clone();

		// getExtras() returns null when the intent has no extras, which throws here; a missing key
		// gives 0, a mode with no title and the default branch of filterSites.
		fromWhich = this.getIntent().getExtras().getInt("fromwhich");

		SessionCache.getInstance().reset(); // reset session cache
		AppState.needsRefresh = false;

		titleBar = (TitleBarLayout) findViewById(R.id.siteListHeader);
		titleBar.homeButton.setOnClickListener(this);
		titleBar.backButton.setOnClickListener(this);

		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);

		PageCacheManager.getInstance(this).setListener(this);

		permissionsConflictLayout = (PermissionsConflictLayout) findViewById(R.id.permissions_conflict_layout);
		permissionsConflictLayout
				.setEmailButtonContent(LocalizationUtils.getOthersString(this,
						"permission_email"));

		// Picks the localized header title for the mode and upper-cases it; any other mode keeps
		// the layout's default header text.
		if (fromWhich == 2) {

			titleBar.headerText.setText(LocalizationUtils.getOthersString(this,
					ConfigKeys.fuelPricingTitle).toUpperCase());

		} else if (fromWhich == 1) {

			titleBar.headerText.setText(LocalizationUtils.getTranslatedString(
					this, "Menu", "site_master_data").toUpperCase());

		} else if (fromWhich == 3) {

			titleBar.headerText.setText(LocalizationUtils.getOthersString(this,
					"trh_title").toUpperCase());

		} else if (fromWhich == 4) {
			titleBar.headerText.setText(LocalizationUtils.getOthersString(this,
					ConfigKeys.vmifeStockReadDeliver).toUpperCase());

		} else if (fromWhich == 5) {
			titleBar.headerText.setText(LocalizationUtils.getOthersString(this,
					"vmife_site_event").toUpperCase());

		} else if (fromWhich == 8) {
			titleBar.headerText.setText(LocalizationUtils.getOthersString(this,
					"homePage_DiagnosticTools").toUpperCase());

		}
		// A missing or empty site array is reported with the conflict message chosen by true; a
		// non-empty array that filters down to no sites uses the message chosen by false.
		if (AppState.nearbySites != null && AppState.nearbySites.length > 0) {

			filterSites();

			if (sites.size() > 0) {

				// Raw Comparator: Collections.sort calls the Object overload, which casts both
				// arguments and delegates to the typed overload, ordering by category text.
				Collections.sort(sites, new Comparator() {

					public int compare(ChangeRequestGroup object1,
							ChangeRequestGroup object2) {
						return object1.getCategory().compareTo(
								object2.getCategory());
					}

					@Override
					public int compare(Object object1, Object object2) {
						return compare((ChangeRequestGroup) object1,
								(ChangeRequestGroup) object2);
					}
				});

				// Replaces the shared array with the filtered, sorted list so that
				// AppState.siteIndex, taken from a row position, points at the same site in
				// AppState.nearbySites and in sites.
				AppState.nearbySites = (ChangeRequestGroup[]) sites
						.toArray(new ChangeRequestGroup[sites.size()]);

				// Only the fuel pricing mode also publishes the list as AppState.sitesList.
				if (fromWhich == 2) {
					AppState.sitesList = (ChangeRequestGroup[]) sites
							.toArray(new ChangeRequestGroup[sites.size()]);
				}

				siteTable = (TableLayout) findViewById(R.id.mySiteslist);
				int siteCount = sites.size();

				rowStatusViews = new ArrayList<TextView>();

				for (int i = 0; i < siteCount; i++) {
					ChangeRequestGroup chGroup = (ChangeRequestGroup) sites
							.get(i);
					// Inflated without a parent, hence the InflateParams suppression on the class;
					// the row is attached to the table by addView below.
					TableRow row = (TableRow) LayoutInflater.from(this)
							.inflate(R.layout.sites_list_row, null);
					ViewFinder2 v = new ViewFinder2(this);
					v.setRoot(row);
					TextView tv = v.findView(R.id.textViewSiteName);

					TextView statusTV = null;
					// Only modes 1 and 3 show and collect a status label, so rowStatusViews holds
					// one entry per row in those modes and stays empty in the others.
					if (fromWhich == 1) {
						statusTV = v.findView(R.id.textViewSiteDataVerfification);
						rowStatusViews.add(statusTV);
						statusTV.setVisibility(View.VISIBLE);
					} else if (fromWhich == 3) {
						statusTV = v.findView(R.id.tradingHoursVerfification);
						rowStatusViews.add(statusTV);
						statusTV.setVisibility(View.VISIBLE);
					}

					tv.setText(chGroup.getCategory());

					final ImageView goTo = (ImageView) row
							.findViewById(R.id.imageViewGoTo);
					// The row position is stored as the tag and all three listeners read it back,
					// so tapping the row, the name or the arrow opens the same site.
					goTo.setTag(Integer.valueOf(i));
					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							selectSite(((Integer) goTo.getTag()).intValue());
						}
					});

					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							selectSite(((Integer) goTo.getTag()).intValue());
						}
					});

					goTo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							selectSite(((Integer) goTo.getTag()).intValue());
						}
					});

					siteTable.addView(row);
				}

				// Each call returns at once unless its own mode is active, so at most one of them
				// touches the banner.
				setupSmdVerified();
				setupTradingHoursVerified();
				// Reached only when at least one row was built; the conflict paths below skip it.
				super.onContentReady();
			} else {
				showPermissionConflict(false);
			}
		} else {
			showPermissionConflict(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the application-wide activity listener while this screen is paused.
		MyApplication.getInstance().setActivityListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds sites from AppState.nearbySites, which onCreate already filtered and sorted, so
		// row order is kept and the labels are refreshed from the entries' current locked or
		// hidden flags.
		filterSites();
		// Registers this activity again as the page cache listener each time it comes to the
		// front.
		PageCacheManager.getInstance(this).setListener(this);
		setupSmdVerified();
		setupTradingHoursVerified();
		AppState.submissionStatusBar = (SubmissionStatusBar) this
				.findViewById(R.id.submissionStatusBarId);

		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar.attachResendListener(this);
		}

		// A logged-out session closes this screen as soon as it resumes.
		if (!AppState.isLoggedIn) {
			finish();
		}

		SessionCache.getInstance().reset(); // reset session cache
		AppState.needsRefresh = false;

	}

	/**
	 * Fills and shows the conflict panel. The flag only picks the on-screen message; the email
	 * body depends on the mode: a fixed text for 1 and 3, buildVmifePermissionMessage for 4 and 5,
	 * an inline text for 8, and buildSitePermissionMessage for any other mode, including 2.
	 */
	private void showPermissionConflict(boolean siteChangesPermission) {

		if (siteChangesPermission)
			permissionsConflictLayout.setConflictMessage(LocalizationUtils
					.getOthersString(this, "permission_conflict_2"));
		else
			permissionsConflictLayout.setConflictMessage(LocalizationUtils
					.getOthersString(this, "permission_conflict"));


		String errorMsg = "";
		if (!(fromWhich == 1 || fromWhich == 3)) {
			if (!(fromWhich == 4 || fromWhich == 5)) {
				if (fromWhich == 8) {
					errorMsg = LocalizationUtils.getOthersString(this,
							"permission_error") + " ";

					PermissionManager pm = PermissionManager
							.getInstance(this);

					// Reads the user's permission mask for the stored site token and tests the
					// value 131072, the same bit filterSites requires per site in mode 8.
					int sitePermission = AuthManager.getInstance()
							.getStatus(this,
									AppState.loadSiteDetails(this).getToken());
					boolean hasPermission = false;

					if (pm.hasFlag(sitePermission, 131072)) {
						hasPermission = true;
					}

					// Without that bit the body is only the permission_error prefix followed by a
					// space.
					if (hasPermission) {
						errorMsg = errorMsg
								+ LocalizationUtils.getOthersString(this,
										"viewing");
						errorMsg = errorMsg
								+ " "
								+ LocalizationUtils.getOthersString(this,
										"homePage_DiagnosticTools");
						errorMsg = errorMsg
								+ " "
								+ LocalizationUtils.getOthersString(this,
										"comprice_focal");
					}

				} else {
					errorMsg = buildSitePermissionMessage();
				}

			} else {
				errorMsg = buildVmifePermissionMessage();
			}

		} else {
			errorMsg = LocalizationUtils.getOthersString(this,
					"site_master_data_conflict");
		}

		permissionsConflictLayout.setEmailDetails(LocalizationUtils
				.getOthersString(this, "permission_email"), LocalizationUtils
				.getOthersString(this, "permission_email_subject"), errorMsg);

		permissionsConflictLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Rebuilds sites from AppState.nearbySites, dropping entries with a blank title and keeping
	 * those whose per-site rights value has the mode's bit set. For example, a position of 8194
	 * (8192 + 2) keeps a site in modes 1, 3 and 4 but not in 5 or 8. Mode 2 and any unknown mode
	 * defer to isSiteEnabled instead.
	 */
	private void filterSites() {
		sites = new ArrayList();
		for (ChangeRequestGroup site : AppState.nearbySites) {
			if (!StringUtils.isBlank((site.getTitle()))) {

				ValueEntry diagnosticVE = PermissionManager.getInstance(this)
						.getSiteRights((site.getTitle()));

				if (fromWhich == 1
						|| fromWhich == 3) {
					int flg = 2;
					// (position & flg) == flg holds only when that single bit is set; other bits
					// in position do not matter.
					if ((diagnosticVE.position & flg) == flg) {
						sites.add(site);
					}
				} else if (fromWhich == 4) {
					int flg = 8192;
					if ((diagnosticVE.position & flg) == flg) {
						sites.add(site);
					}
				} else if (fromWhich == 5) {
					int flg = 32768;
					if ((diagnosticVE.position & flg) == flg) {
						sites.add(site);
					}
				} else if (fromWhich == 8) {
					int flg = 131072;
					if ((diagnosticVE.position & flg) == flg) {
						sites.add(site);
					}
				} else {
					if (PermissionManager.getInstance(this).isSiteEnabled(
							diagnosticVE)) {
						sites.add(site);
					}
				}

			}
		}
	}

	/**
	 * Runs on the UI thread: records the chosen index and entry in AppState, shows an
	 * indeterminate progress dialog, then starts run() on a new thread so the loading stays off
	 * the UI thread.
	 */
	private void selectSite(int which) {
		AppState.siteIndex = which;
		// The index must refer to the sorted, filtered array, which onCreate ensures by replacing
		// nearbySites before any row exists.
		AppState.currentSite = AppState.nearbySites[AppState.siteIndex];
		progressDialog = ProgressDialog.show(this, "",
				LocalizationUtils.getTranslatedString(this, "login",
						"label_load"), true);
		new Thread(this).start();
	}

	@Override
	public void run() {
		// An index of -1 ends the worker without loading anything.
		if (AppState.siteIndex == -1)
			return;

		// The connectivity check comes first, so an offline device gets an alert without any load
		// being attempted.
		if (!NetworkUtils.isOnline(SitesListActivity.this)) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignored) {
			}

			AppUtils.showAlert(SitesListActivity.this, "",
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"Internet_connection_down"));

			return;
		}

		// Dispatches to one loader per mode; an unknown mode loads nothing and only dismisses the
		// dialog. Each loader catches most of its own failures, so these handlers see what escapes
		// them, such as the checked exceptions declared by loadFuelPricing and loadMasterData.
		try {
			if (fromWhich == 2) {
				loadFuelPricing();
			} else if (fromWhich == 1) {
				loadMasterData();
			} else if (fromWhich == 3) {
				loadTradingHours();
			} else if (fromWhich == 4) {
				loadStockAndDelivery();
			} else if (fromWhich == 5) {
				loadWelleRel();
			} else if (fromWhich == 8) {
				loadDiagnosticTools();
			}
		} catch (ServiceException ex) {

			progressDialog.dismiss();
			String code = ex.getCode() + "";
			// A negative service code gives an empty title: code 404 shows "404" above the
			// message, code -1 shows none.
			AppUtils.showAlert(this, ex.getCode() >= 0 ? code : "",
					ex.getMessage());
			return;
		} catch (SocketTimeoutException ste) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					LocalizationUtils.getOthersString(this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_112"));
			return;
		} catch (SSLPeerUnverifiedException e) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					LocalizationUtils.getOthersString(this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_112"));
			return;
		} catch (ApiException ex) {
			progressDialog.dismiss();
			AppUtils.showError(ex, this, false);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					getResources().getString(R.string.errorAlertTitle),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_0"));
			return;
		}

		// Reached after a loader finishes or handles its own error, so the dialog may already be
		// dismissed; the catch absorbs any failure here.
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread: clears SiteDataManager, then makes two uncached loads on one
	 * LoaderResult, site events first and tanks second. It hands the request to
	 * SiteDataManager.setConfig and opens the overview on the UI thread. A JSONException in either
	 * load is logged without an alert, and the method carries on to the next step.
	 */
	private void loadWelleRel() {

		LoaderResult req = new LoaderResult(self,
				AppState.nearbySites[AppState.siteIndex].getTitle());
		try {
			SiteDataManager.getInstance().clearInstance();

			// get site events
			req.setFromCache(false);
			// The request type set just before each load picks what that load fetches.
			req.requestType = RequestType.REQ_SITE_EVENTS;
			req.load();

		} catch (SocketTimeoutException ste) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					SitesListActivity.this,
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(
							SitesListActivity.this, "ERRORS", "ERROR_112"));
			return;
		} catch (SSLPeerUnverifiedException e) {
			progressDialog.dismiss();
			e.printStackTrace();
			AppUtils.showAlert(
					SitesListActivity.this,
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(
							SitesListActivity.this, "ERRORS", "ERROR_112"));
			return;
		} catch (ServiceException ex) {
			progressDialog.dismiss();
			String code = ex.getCode() + "";
			String error = ex.getCode() >= 0 ? code : "";
			ex.printStackTrace();
			AppUtils.showAlert(SitesListActivity.this, error, ex.getMessage());
			return;
		} catch (JSONException ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					getResources().getString(R.string.errorAlertTitle),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_0"));
			return;
		}

		// get tanks
		req.setFromCache(false);
		req.requestType = RequestType.REQ_GET_TANKS;
		try {
			req.load();

		} catch (SocketTimeoutException ste) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					SitesListActivity.this,
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(
							SitesListActivity.this, "ERRORS", "ERROR_112"));
			return;
		} catch (SSLPeerUnverifiedException e) {
			progressDialog.dismiss();
			e.printStackTrace();
			AppUtils.showAlert(
					SitesListActivity.this,
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(
							SitesListActivity.this, "ERRORS", "ERROR_112"));
			return;
		} catch (ServiceException ex) {
			progressDialog.dismiss();
			String code = ex.getCode() + "";
			String error = ex.getCode() >= 0 ? code : "";
			ex.printStackTrace();
			AppUtils.showAlert(SitesListActivity.this, error, ex.getMessage());
			return;
		} catch (JSONException ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					getResources().getString(R.string.errorAlertTitle),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_0"));
			return;
		}

		// put request in queue
		SiteDataManager.getInstance().setConfig(req);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// load site events fragment
				Navigator
						.getInstance()
						.openWelleRelOverview(SitesListActivity.this,
								AppState.nearbySites[AppState.siteIndex]
										.getTitle());

			}
		});

	}

	/**
	 * Refreshes DiagnosticService and fetches details for AppState.currentSite. On the UI thread
	 * it then shows the DT_NoTouchpoints alert when the result list is empty, or opens the tool
	 * types for the selected index otherwise. On success, dismissing the dialog is left to run().
	 */
	private void loadDiagnosticTools() {

		try {

			DiagnosticService.getInstance().refresh();

			DiagnosticService.getInstance().fetchDetails(this,
					AppState.currentSite.getTitle());

		} catch (ServiceException ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			String code = ex.getCode() + "";
			AppUtils.showAlert(this, ex.getCode() >= 0 ? code : "",
					ex.getMessage());
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					getResources().getString(R.string.errorAlertTitle),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_0"));
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs only after fetchDetails returned without an exception, so getResult()
				// reflects this site's fetch.
				if (DiagnosticService.getInstance().getResult().getItems()
						.size() == 0) {
					AppUtils.showAlert(SitesListActivity.this, null,
							LocalizationUtils.getOthersString(
									SitesListActivity.this, "DT_NoTouchpoints"));
				} else {
					Navigator.getInstance().openDiagnosticToolTypes(
							SitesListActivity.this, AppState.siteIndex);
				}
			}
		});
	}

	/**
	 * Resets StockSubmitManager and loads the submissions for the current site twice, with the
	 * boolean false and then true, before opening the overview. Unlike the other loaders, it calls
	 * Navigator directly from the worker thread rather than through runOnUiThread.
	 */
	private void loadStockAndDelivery() {

		try {

			StockSubmitManager.getInstance().reset();
			StockSubmitManager.getInstance().loadSubmissions(this,
					AppState.currentSite.getTitle(), false);
			StockSubmitManager.getInstance().loadSubmissions(this,
					AppState.currentSite.getTitle(), true);

		} catch (ServiceException ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			String code = ex.getCode() + "";
			AppUtils.showAlert(this, ex.getCode() >= 0 ? code : "",
					ex.getMessage());
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
			AppUtils.showAlert(
					this,
					getResources().getString(R.string.errorAlertTitle),
					LocalizationUtils.getTranslatedString(this, "ERRORS",
							"ERROR_0"));
			return;
		}
		Navigator.getInstance().openStockAndDeliveryOverview(this,
				AppState.siteIndex);
	}

	/**
	 * Builds the email body for mode 2 and any other mode not handled elsewhere. Each bit sets
	 * viewing or reporting plus one area flag. The text is the permission_error prefix, then the
	 * access kind (viewing, reporting, or both joined by a slash), the area names joined by " / ",
	 * and comprice_focal. For example, bits 32 and 512 give "viewing/reporting", then "
	 * comp_permission / pump_permission" and " comprice_focal".
	 */
	private String buildSitePermissionMessage() {
		String errorMsg = LocalizationUtils.getOthersString(this,
				"permission_error")
				+ " ";

		PermissionManager pm = PermissionManager.getInstance(this);
		int sitePermission = AuthManager.getInstance().getStatus(this,
				AppState.loadSiteDetails(this).getToken());

		PermissionFlags flags = new PermissionFlags();
		if (pm.hasFlag(sitePermission, 32)) {
			flags.viewing = true;
			flags.comp = true;
		}

		if (pm.hasFlag(sitePermission, 256)) {
			flags.reporting = true;
			flags.comp = true;
		}

		if (pm.hasFlag(sitePermission, 128)) {
			flags.viewing = true;
			flags.pumpViewing = true;
		}

		if (pm.hasFlag(sitePermission, 1024)) {
			flags.reporting = true;
			flags.pumpViewing = true;
		}

		if (pm.hasFlag(sitePermission, 64)) {
			flags.viewing = true;
			flags.pumpReporting = true;
		}

		if (pm.hasFlag(sitePermission, 512)) {
			flags.reporting = true;
			flags.pumpReporting = true;
		}

		if (pm.hasFlag(sitePermission, 16)) {
			flags.viewing = true;
			flags.nsip = true;
		}

		if (pm.hasFlag(sitePermission, 8)) {
			flags.viewing = true;
			flags.rsop = true;
		}

		// With no matching bit, none of these branches runs and the prefix is followed directly by
		// the area text, if any, and comprice_focal.
		if (flags.viewing && flags.reporting) {
			errorMsg += LocalizationUtils.getOthersString(this,
					"viewing")
					+ "/"
					+ LocalizationUtils.getOthersString(this,
							"reporting");
		} else if (flags.viewing) {
			errorMsg += LocalizationUtils.getOthersString(this,
					"viewing");
		} else if (flags.reporting) {
			errorMsg += LocalizationUtils.getOthersString(this,
					"reporting");
		}

		// Records whether an area name has already been written, so the separator is added only
		// between names.
		boolean hasNestedPermissions = false;
		if (flags.comp) {
			errorMsg += " "
					+ LocalizationUtils.getOthersString(
							SitesListActivity.this,
							"comp_permission");
			hasNestedPermissions = true;
		}

		if (flags.nsip || flags.rsop) {
			if (hasNestedPermissions) {
				errorMsg += " / ";
			}
			errorMsg += LocalizationUtils.getOthersString(
					SitesListActivity.this,
					"RSOP_NSIP_permission");

			hasNestedPermissions = true;
		}

		if (flags.pumpViewing || flags.pumpReporting) {
			if (hasNestedPermissions) {
				errorMsg += " / ";
			}
			errorMsg += LocalizationUtils.getOthersString(
					SitesListActivity.this,
					"pump_permission");

		}

		errorMsg += " "
				+ LocalizationUtils.getOthersString(
						SitesListActivity.this,
						"comprice_focal");

		return errorMsg;

	}

	/**
	 * Builds the email body for modes 4 and 5 from two bits per mode: 8192 and 16384 for mode 4,
	 * 32768 and 65536 for mode 5. The first value of each pair sets viewing, the second sets
	 * reporting, and either one adds the area name. Mode 4's 8192 and mode 5's 32768 are the same
	 * bits filterSites requires per site.
	 */
	private String buildVmifePermissionMessage() {
		String errorMsg = LocalizationUtils.getOthersString(this,
				"permission_error")
				+ " ";
		PermissionManager pm = PermissionManager.getInstance(this);
		int sitePermission = AuthManager.getInstance().getStatus(this,
				AppState.loadSiteDetails(this).getToken());

		PermissionFlags flags = new PermissionFlags();
		if (fromWhich == 4) {
			if (pm.hasFlag(sitePermission, 8192)) {
				flags.viewing = true;
				flags.vmifeStockReadDeliver = true;
			}

			if (pm.hasFlag(sitePermission, 16384)) {
				flags.reporting = true;
				flags.vmifeStockReadDeliver = true;
			}

			if (flags.viewing && flags.reporting) {
				errorMsg += LocalizationUtils.getOthersString(this,
						"viewing")
						+ "/"
						+ LocalizationUtils.getOthersString(this,
								"reporting");
			} else if (flags.viewing) {
				errorMsg += LocalizationUtils.getOthersString(this,
						"viewing");
			} else if (flags.reporting) {
				errorMsg += LocalizationUtils.getOthersString(this,
						"reporting");
			}

			if (flags.vmifeStockReadDeliver) {
				errorMsg += " "
						+ LocalizationUtils
								.getOthersString(this,
										"vmife_stock_read_deliver");
			}
		} else if (fromWhich == 5) {
			if (pm.hasFlag(sitePermission, 32768)) {
				flags.viewing = true;
				flags.vmifeSiteEvent = true;
			}

			if (pm.hasFlag(sitePermission, 65536)) {
				flags.reporting = true;
				flags.vmifeSiteEvent = true;
			}

			if (flags.viewing && flags.reporting) {
				errorMsg += LocalizationUtils.getOthersString(this,
						"viewing")
						+ "/"
						+ LocalizationUtils.getOthersString(this,
								"reporting");
			} else if (flags.viewing) {
				errorMsg += LocalizationUtils.getOthersString(this,
						"viewing");
			} else if (flags.reporting) {
				errorMsg += LocalizationUtils.getOthersString(this,
						"reporting");
			}

			if (flags.vmifeSiteEvent) {
				errorMsg += " "
						+ LocalizationUtils.getOthersString(this,
								"vmife_site_event");
			}
		}

		errorMsg += " "
				+ LocalizationUtils.getOthersString(SitesListActivity.this,
						"comprice_focal");

		return errorMsg;

	}

	/**
	 * Loads trading hours data for the selected site through StockManager. It calls loadItems with
	 * any failure ignored, then fetchRequest, and fetchDocument only when ShopHoursCache says the
	 * country shows shop opening hours. Errors in the second block raise an alert and return
	 * before navigation. The outer catch only logs, after which navigation still runs.
	 */
	private void loadTradingHours() {

		try {

			// get the documents
			try {
				StockManager.getInstance().loadItems(self,
						AppState.nearbySites[AppState.siteIndex],
						AppState.nearbySites[AppState.siteIndex].getTitle());
			} catch (Exception ex) {
			}

			try {
				StockManager.getInstance().fetchRequest(self,
						AppState.nearbySites[AppState.siteIndex],
						AppState.nearbySites[AppState.siteIndex].getTitle(),
						false, false);

				// The country code comes from AppState.getSiteDetails(), not from the selected
				// list entry.
				if (ShopHoursCache.getInstance(this).showsShopOpeningHours(AppState.getSiteDetails().getCountryCode())) {
					StockManager.getInstance().fetchDocument(
							self,
							AppState.nearbySites[AppState.siteIndex],
							AppState.nearbySites[AppState.siteIndex]
									.getTitle(), false, false);
				}
			} catch (ServiceException ex) {
				ex.printStackTrace();
				progressDialog.dismiss();
				String code = ex.getCode() + "";
				AppUtils.showAlert(this, ex.getCode() >= 0 ? code : "",
						ex.getMessage());
				return;
			} catch (SocketTimeoutException ste) {
				progressDialog.dismiss();
				AppUtils.showAlert(
						SitesListActivity.this,
						LocalizationUtils.getOthersString(
								SitesListActivity.this, "communication_error"),
						LocalizationUtils.getTranslatedString(
								SitesListActivity.this, "ERRORS", "ERROR_112"));
				return;
			} catch (SSLPeerUnverifiedException e) {
				progressDialog.dismiss();
				AppUtils.showAlert(
						SitesListActivity.this,
						LocalizationUtils.getOthersString(
								SitesListActivity.this, "communication_error"),
						LocalizationUtils.getTranslatedString(
								SitesListActivity.this, "ERRORS", "ERROR_112"));
				return;
			} catch (Exception ex) {
				progressDialog.dismiss();
				AppUtils.showAlert(
						SitesListActivity.this,
						getResources().getString(R.string.errorAlertTitle),
						LocalizationUtils.getTranslatedString(
								SitesListActivity.this, "ERRORS", "ERROR_0"));
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Open Trading tab
				Navigator.getInstance().openSiteTradingHours(
						SitesListActivity.this, AppState.siteIndex, false);

			}
		});

	}

	/**
	 * Works only when AppState.isFirstRun is true; otherwise it just resets DataManager and
	 * ActivityTransitions and returns without navigating, leaving run() to dismiss the dialog. It
	 * indexes sites rather than nearbySites, which holds the same order after onCreate.
	 */
	public void loadFuelPricing() throws Exception {
		// first reset all items
		DataManager.getInstance(SitesListActivity.this).reset();
		ActivityTransitions.getInstance(SitesListActivity.this).reset();

		if (AppState.isFirstRun) {
			String key = ((ChangeRequestGroup) sites.get(AppState.siteIndex))
					.getTitle();

			// Attaches the selected entry to the site data for its title key, then copies the
			// title of DataManager's own siteRecord into siteId.
			DataManager.getOrCreateSiteData(SitesListActivity.this, key).siteRecord = (ChangeRequestGroup) sites
					.get(AppState.siteIndex);
			DataManager.getInstance(SitesListActivity.this).siteId = DataManager
					.getInstance(SitesListActivity.this).siteRecord.getTitle();

			// Fetches the route tracks for the site title and attaches them to the same keyed
			// record.
			RouteTrack[] tracks = SiteManager.getInstance().getSites(
					this,
					((ChangeRequestGroup) sites.get(AppState.siteIndex))
							.getTitle());

			DataManager.getOrCreateSiteData(SitesListActivity.this, key).siteRecord
					.setAttachments(tracks);

			try {

				// the first track with a non-blank name gives the site key
				for (int i = 0; i < tracks.length; i++) {
					RouteTrack track = tracks[i];
					if (!StringUtils.isBlank(track.getName())) {
						DataManager.getInstance(SitesListActivity.this).competitorId = track
								.getName();
						break;
					}
				}

				// build transitions
				ActivityTransitions.create(SitesListActivity.this,
						DataManager.getInstance(SitesListActivity.this).competitorId,
						key).start();

				// save data in storage
				DataManager.getInstance(SitesListActivity.this).loadSite();

				// The fuel pricing screen opens only when the tracks, transitions and loadSite
				// steps above all completed.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {// open fuel pricing

						Navigator.getInstance().openFuelPricing(
								SitesListActivity.this, AppState.siteIndex,
								false);

					}
				});

			} catch (SocketTimeoutException ste) {
				// These four exception types are alerted here and not rethrown; any other
				// exception escapes to the handlers in run().
				progressDialog.dismiss();
				AppUtils.showAlert(
						SitesListActivity.this,
						LocalizationUtils.getOthersString(
								SitesListActivity.this, "communication_error"),
						LocalizationUtils.getTranslatedString(
								SitesListActivity.this, "ERRORS", "ERROR_112"));
			} catch (SSLPeerUnverifiedException e) {
				progressDialog.dismiss();
				AppUtils.showAlert(
						SitesListActivity.this,
						LocalizationUtils.getOthersString(
								SitesListActivity.this, "communication_error"),
						LocalizationUtils.getTranslatedString(
								SitesListActivity.this, "ERRORS", "ERROR_112"));
				return;
			} catch (ServiceException ex) {
				progressDialog.dismiss();
				String code = ex.getCode() + "";
				AppUtils.showAlert(this, ex.getCode() >= 0 ? code : "",
						ex.getMessage());
			} catch (ApiException ex) {
				progressDialog.dismiss();
				AppUtils.showError(ex, this, false);
			}
		}
	}

	/**
	 * Selects the entry in AppContext and loads its site data by title. On success it dismisses
	 * the dialog itself and opens master data on the UI thread. Handled errors return early; other
	 * exceptions propagate to run().
	 */
	public void loadMasterData() throws Exception {
		try {
			// set the selected group
			AppContext.getInstance().setSelectedGroup(
					AppState.nearbySites[AppState.siteIndex]);

			// load all the sites
			AppContext.getInstance().loadSite(
					SitesListActivity.this,
					AppContext.getInstance().getSelectedGroup().getTitle());
		} catch (SocketTimeoutException ste) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					SitesListActivity.this,
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(
							SitesListActivity.this, "ERRORS", "ERROR_112"));
			return;
		} catch (SSLPeerUnverifiedException e) {
			progressDialog.dismiss();
			AppUtils.showAlert(
					SitesListActivity.this,
					LocalizationUtils.getOthersString(SitesListActivity.this,
							"communication_error"),
					LocalizationUtils.getTranslatedString(
							SitesListActivity.this, "ERRORS", "ERROR_112"));
			return;
		} catch (ServiceException ex) {
			progressDialog.dismiss();
			String code = ex.getCode() + "";
			AppUtils.showAlert(this, ex.getCode() >= 0 ? code : "",
					ex.getMessage());
			return;
		} catch (ApiException ex) {
			progressDialog.dismiss();
			AppUtils.showError(ex, this, false);
			return;
		}

		// run() dismisses the dialog again after this method returns; both dismissals sit in try
		// blocks, so the second one is harmless.
		try {
			progressDialog.dismiss();
		} catch (Exception ignored) {
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Navigator.getInstance().openMasterData(SitesListActivity.this,
						AppState.siteIndex, false);
			}
		});

	}

	/**
	 * Mode 1 only: a row shows the site_verified_smd label while its entry is not locked, and the
	 * banner appears when at least one entry is unlocked. Tapping the check marks every site,
	 * switches the banner to a thank-you state and hides all labels. After a one-second Timer, the
	 * banner fades out and the table slides up.
	 */
	void setupSmdVerified() {
		if (sites != null && fromWhich == 1
				&& sites.size() > 0) {
			int i = 0;
			boolean isPending = false;
			verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
			for (i = 0; i < sites.size(); i++) {
				// Depends on rowStatusViews having one label per site in the same order, which
				// onCreate ensures in this mode.
				TextView statusTV = (TextView) rowStatusViews.get(i);
				ChangeRequestGroup group = (ChangeRequestGroup) sites.get(i);
				if (!group.isLocked()) {
					if (isPending == false) {
						isPending = true;
					}
					statusTV.setVisibility(View.VISIBLE);
					statusTV.setText(LocalizationUtils.getOthersString(self,
							"site_verified_smd"));
				} else {
					statusTV.setVisibility(View.GONE);
				}
			}

			if (isPending == false) {
				verifiedLayout.setVisibility(View.GONE);
			} else {
				verifiedLayout.setVisibility(View.VISIBLE);
				verifiedCheckImage = (ImageView) findViewById(R.id.data_verified_check);

				verifiedTextView = new ViewFinder(this, this)
						.findView(R.id.data_verified_text);
				verifiedTextView.setText(LocalizationUtils.getOthersString(
						self, "all_site_verified_smd"));
				// The listener is set again on every call from onResume, replacing the previous
				// one.
				verifiedCheckImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						markAllVerified();

						// Timer runs its task on a background thread, so the animation work is
						// posted back to the UI thread with runOnUiThread.
						timer = new Timer();
						timerTask = new TimerTask() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										Animation fadeoutStep4 = AnimationUtils
												.loadAnimation(self,
														R.anim.fadeout_guide_setup);
										verifiedLayout
												.startAnimation(fadeoutStep4);
										fadeoutStep4
												.setAnimationListener(new Animation.AnimationListener() {

													@Override
													public void onAnimationStart(
															Animation arg0) {

													}

													@Override
													public void onAnimationRepeat(
															Animation arg0) {

													}

													@Override
													public void onAnimationEnd(
															Animation arg0) {

														// The banner is hidden only once the fade has ended,
														// and the table then runs the move-up animation.
														verifiedLayout
																.setVisibility(View.GONE);

														Animation animationMoveup = AnimationUtils
																.loadAnimation(
																		self,
																		R.anim.moveup_guide_setup);
														siteTable
																.startAnimation(animationMoveup);
													}
												});
									}
								});

							}
						};
						timer.schedule(timerTask, 1000);

						verifiedCheckImage.setImageDrawable(self.getResources()
								.getDrawable(R.drawable.guidedsetup_tick));
						verifiedTextView.setText(LocalizationUtils
								.getOthersString(self,
										"thank_you"));
						verifiedTextView.setTextColor(self.getResources()
								.getColor(R.color.green));

						// AppState.nearbySites has the same length as rowStatusViews here, because
						// onCreate built both from the same filtered list.
						for (int i = 0; i < AppState.nearbySites.length; i++) {
							((TextView) rowStatusViews.get(i))
									.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	/**
	 * Same flow as setupSmdVerified but for mode 3: it keys on isHidden instead of isLocked and
	 * shows the trh_all_site_verified banner text.
	 */
	void setupTradingHoursVerified() {
		if (sites != null && fromWhich == 3
				&& sites.size() > 0) {
			int i = 0;
			boolean isPending = false;
			verifiedLayout = (LinearLayout) findViewById(R.id.data_verified_layout);
			for (i = 0; i < sites.size(); i++) {
				TextView statusTV = (TextView) rowStatusViews.get(i);
				ChangeRequestGroup group = (ChangeRequestGroup) sites.get(i);
				if (!group.isHidden()) {
					if (isPending == false) {
						isPending = true;
					}
					statusTV.setVisibility(View.VISIBLE);
					statusTV.setText(LocalizationUtils.getOthersString(self,
							"site_verified_smd"));
				} else {
					statusTV.setVisibility(View.GONE);
				}
			}

			if (isPending == false) {
				verifiedLayout.setVisibility(View.GONE);
			} else {
				verifiedLayout.setVisibility(View.VISIBLE);
				verifiedCheckImage = (ImageView) findViewById(R.id.data_verified_check);

				verifiedTextView = new ViewFinder(this, this)
						.findView(R.id.data_verified_text);
				verifiedTextView.setText(LocalizationUtils.getOthersString(
						self, "trh_all_site_verified"));
				verifiedCheckImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						markAllVerified();

						timer = new Timer();
						timerTask = new TimerTask() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										Animation fadeoutStep4 = AnimationUtils
												.loadAnimation(self,
														R.anim.fadeout_guide_setup);
										verifiedLayout
												.startAnimation(fadeoutStep4);
										fadeoutStep4
												.setAnimationListener(new Animation.AnimationListener() {

													@Override
													public void onAnimationStart(
															Animation arg0) {

													}

													@Override
													public void onAnimationRepeat(
															Animation arg0) {

													}

													@Override
													public void onAnimationEnd(
															Animation arg0) {

														verifiedLayout
																.setVisibility(View.GONE);

														Animation animationMoveup = AnimationUtils
																.loadAnimation(
																		self,
																		R.anim.moveup_guide_setup);
														siteTable
																.startAnimation(animationMoveup);
													}
												});
									}
								});

							}
						};
						timer.schedule(timerTask, 1000);

						verifiedCheckImage.setImageDrawable(self.getResources()
								.getDrawable(R.drawable.guidedsetup_tick));
						verifiedTextView.setText(LocalizationUtils
								.getOthersString(self,
										"thank_you"));
						verifiedTextView.setTextColor(self.getResources()
								.getColor(R.color.green));

						for (int i = 0; i < AppState.nearbySites.length; i++) {
							((TextView) rowStatusViews.get(i))
									.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	/**
	 * Sets the mode's flag on every entry still lacking it and reports each change through
	 * SiteRepository with the site token: setSiteFlag with the locked value in mode 1,
	 * updateSiteFlag with the hidden value in mode 3. Entries already flagged are skipped, so a
	 * second tap sends nothing. The flags change on the shared entries, which the setup methods
	 * read again on resume.
	 */
	protected void markAllVerified() {
		for (int i = 0; i < AppState.nearbySites.length; i++) {
			if (fromWhich == 1) {
				if (!AppState.nearbySites[i].isLocked()) {
					AppState.nearbySites[i].setLocked(true);
					SiteRepository.getInstance().setSiteFlag(
							this,
							AppState.loadSiteDetails(this).getToken(),
							AppState.nearbySites[i].getTitle(),
							AppState.nearbySites[i].isLocked());
				}
			} else if (fromWhich == 3) {
				if (!AppState.nearbySites[i].isHidden()) {
					AppState.nearbySites[i].setHidden(true);
					SiteRepository.getInstance().updateSiteFlag(
							this,
							AppState.loadSiteDetails(this).getToken(),
							AppState.nearbySites[i].getTitle(),
							AppState.nearbySites[i].isHidden());
				}
			}
		}
	}

	/**
	 * Completion callback from the base class; an unsuccessful result closes this screen.
	 */
	@Override
	public void onCompleted(boolean success) {
		super.onCompleted(success);

		if (!success) {
			this.finish();
		}
	}

	/**
	 * Back runs onBackPressed, with its zoom-out transition, and then finish. Home posts the home
	 * screen navigation with the same transition and then finishes this screen.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v.getId() == titleBar.backButton.getId()) {
			this.onBackPressed();
			this.finish();
		} else if (v.getId() == titleBar.homeButton.getId()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Navigator.getInstance().openHomeScreen(
							SitesListActivity.this);
					SitesListActivity.this.overridePendingTransition(
							R.anim.no_animation, R.anim.zoom_center_out);
				}
			});
			this.finish();
		}
	}

	/**
	 * Required by TitleBarListener; this screen has no title bar action.
	 */
	@Override
	public void onTitleBarAction() {

	}

	/**
	 * Required by DialogInterface.OnClickListener; dialog button clicks need no handling here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	/**
	 * Applies the zoom-out exit animation after the base class has handled the back press.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		this.overridePendingTransition(R.anim.no_animation,
				R.anim.zoom_center_out);
	}
}
