/*
 * Settings menu with rows for country and language, permissions, notification preferences and
 * logout; each row is wired to onClick, which opens another screen or runs the logout flow.
 * onCreate and each onResume re-run setupViews and loadContent, so the row texts and the
 * notification row's visibility reflect current preferences and permissions. Logout marks the user
 * logged out and then, depending on two AppState flags, either opens the login screen or starts an
 * AppAuth authorization request built from one of two endpoint sets. The static pendingAction
 * carries a marker across that request; onStart passes it to handleAuthResult, which opens the
 * login screen and finishes.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.site.manager.NotificationIntentHolder;
import app.auth3.AuthManager;

import app.permissions.PermissionManager;
import app.offers3.NotificationDataManager;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.AuthEndpoints;
import com.cynovia.sitibv.retailsitemanagers.ui.login.PingEndpoints;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import app.views.ViewFinder2;

import app.cache.PageCacheManager;

public class SettingsActivity extends BaseActivity {

	/**
	 * The four rows serve as click targets and as roots for the text lookups in loadContent.
	 */
	private LinearLayout countryAndLangLayout;
	private LinearLayout notificationPrefLayout;
	private LinearLayout logOutLayout;
	private LinearLayout permissionsLayout;

	/**
	 * All references to the layouts should be done here. Any listeners also have
	 * to be re-assigned here
	 */
	private void setupViews() {

		// Listeners and references are set again on each call because onResume calls this as well
		// as onCreate.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(SettingsActivity.this).setListener(this);

		titleBar = (TitleBarLayout) findViewById(R.id.settingsHeaderId);

		titleBar.setTitleBarListener(this);

		countryAndLangLayout = (LinearLayout) findViewById(R.id.countryAndLangId);

		countryAndLangLayout.setOnClickListener(this);

		permissionsLayout = (LinearLayout) findViewById(R.id.permissionsLayoutId);
		permissionsLayout.setOnClickListener(this);

		notificationPrefLayout = (LinearLayout) findViewById(R.id.notificationPrefLayoutId);
		notificationPrefLayout.setOnClickListener(this);

		logOutLayout = (LinearLayout) findViewById(R.id.logOutLayoutId);
		logOutLayout.setOnClickListener(this);

		updateNotificationRowVisibility();
	}

	/**
	 * Shows the notification row only when at least one of the
	 * notification-related permission sets is granted.
	 */
	private void updateNotificationRowVisibility() {
		PermissionManager pm = PermissionManager.getInstance(this);
		// A single integer of permission flags for the stored user; each check below tests it
		// through hasFlag.
		int permissions = AuthManager.getInstance().getStatus(
				this, AppState.loadSiteDetails(this).getUserName());

		// Two checks need both of their flags and two need one. Permissions holding 16 but not
		// 4096 leave cstoreReceive false, though another check may still show the row.
		boolean fuelGranted = pm.hasFlag(
				permissions, 4);
		boolean cstoreReceive = pm.hasFlag(
				permissions, 16)
				&& pm.hasFlag(permissions, 4096);
		boolean cstoreAlert = pm.hasFlag(
				permissions, 8)
				&& pm.hasFlag(permissions, 2048);
		boolean helpAndSupport = pm.hasFlag(
				permissions, 2097152);

		boolean hasAnyNotificationPermission = fuelGranted || cstoreReceive || cstoreAlert || helpAndSupport;

		if (hasAnyNotificationPermission) {
			notificationPrefLayout.setVisibility(View.VISIBLE);
			// The separator is shown or hidden together with the row so no stray divider is left.
			findViewById(R.id.notificationPrefSeparator).setVisibility(View.VISIBLE);
		} else {
			notificationPrefLayout.setVisibility(View.GONE);
			findViewById(R.id.notificationPrefSeparator).setVisibility(View.GONE);
		}
	}

	@Override
	public void onSessionStateChanged(boolean success) {

		// After the base handling, the screen closes if the session ended logged out.
		super.onSessionStateChanged(success);
		if (!AppState.isLoggedIn) {
			finish();
		}

	}

	@Override
	protected void loadContent() {
		super.loadContent();

		// The header is localized and upper-cased; the row texts below come from the other-strings
		// table.
		titleBar.headerText.setText(LocalizationUtils
				.getTranslatedString(SettingsActivity.this, "Menu",
						"settings").toUpperCase());

		ViewFinder2 vf = new ViewFinder2(SettingsActivity.this);

		// The finder's root is moved before each row's lookups so each id is looked up under that
		// row.
		vf.setRoot(countryAndLangLayout);
		vf.findTextView(R.id.countryAndLangDesTitleId).setText(
						LocalizationUtils.getOthersString(
								SettingsActivity.this, "settings_country"));
		// The hint shows the stored country-language key as it is, not a translated label.
		vf.findTextView(R.id.countryAndLangDescHintId).setText(
						PreferenceStore.getInstance()
								.getSelectedCountryLangKey(
										SettingsActivity.this));

		vf.setRoot(notificationPrefLayout);
		vf.findTextView(R.id.notificationPrefDesTitleId).setText(
						LocalizationUtils.getOthersString(
								SettingsActivity.this, "settings_notification"));

		vf.setRoot(logOutLayout);
		vf.findTextView(R.id.logOutDesTitleId).setText(
						LocalizationUtils.getOthersString(
								SettingsActivity.this, "settings_logout"));

		vf.findTextView(R.id.logOutfDescHintId).setText(
				AppState.loadSiteDetails(SettingsActivity.this).getUserName());
		vf.setRoot(permissionsLayout);
		vf.findTextView(R.id.permissionsDesTitleId).setText(
				LocalizationUtils.getOthersString(
						SettingsActivity.this, "permissions_title"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK for request code 3 or 4 is passed on to this screen's caller, and the screen
		// closes.
		if ((requestCode == 3 || requestCode == 4)
				&& resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// The zoom-out transition replaces the default one for leaving settings.
		overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
		finish();
	}

	@Override
	public void onClick(final View v) {

		// The base class handles shared views first; the branches below compare only this screen's
		// own view ids.
		super.onClick(v);
		if (v.getId() == countryAndLangLayout.getId()) {
			// Makes sure config is loaded before the language screen opens.
			AppUtils.ensureConfigLoaded();
			runOnUiThread(new Runnable() {
				public void run() {
					Navigator.getInstance().openSelectLanguageSettings(
							SettingsActivity.this);
				}
			});

		} else if (v.getId() == logOutLayout.getId()) {
			final SettingsActivity activity = this;
			// The first button's listener is null, so it just dismisses the dialog; only the
			// second one logs out.
			AppUtils.showConfirmDialog(this, LocalizationUtils
					.getOthersString(SettingsActivity.this, "Confirm_Title"),
					LocalizationUtils.getOthersString(SettingsActivity.this,
							"settings_logout_alert"), LocalizationUtils
					.getOthersString(SettingsActivity.this, "No"),
					LocalizationUtils.getOthersString(SettingsActivity.this,
							"Yes"), null,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Login state is cleared before the branch is chosen, so every branch
							// below starts from a logged-out app.
							PreferenceStore.getInstance().setLoggedOut(true, activity);
							AppState.isLoggedIn = false;
							NotificationIntentHolder
									.getInstance().setEnabled(false);
							StringUtils.reset();

							runOnUiThread(new Runnable() {
								public void run() {

									// With the first flag set and the second clear, the
									// AuthEndpoints set is used. With both set, the PingEndpoints
									// set is used. Otherwise the login screen opens directly.
									if(AppState.isJanrainEnabled && !AppState.isPingIdEnabled) {

										// Must be set before the request launches, so that onStart
										// on return routes to the login screen.
										setPendingAction("USED_INTENT");

										String clientId = AuthEndpoints
												.getEndpoint(AuthEndpoints.Endpoint.CLIENT_ID);
										Uri redirectUri = Uri
												.parse(AuthEndpoints
														.getEndpoint(AuthEndpoints.Endpoint.REDIRECT_URL));
										Uri
												.parse(AuthEndpoints
														.getEndpoint(AuthEndpoints.Endpoint.AUTH_ENDPOINT));
										Uri tokenEndpoint = Uri
												.parse(AuthEndpoints
														.getEndpoint(AuthEndpoints.Endpoint.TOKEN_ENDPOINT));
										Uri logoutEndpoint = Uri
												.parse(AuthEndpoints
														.getEndpoint(AuthEndpoints.Endpoint.Logout));

										final AuthorizationServiceConfiguration mAuthConfig = new AuthorizationServiceConfiguration(
												logoutEndpoint, tokenEndpoint);

										AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
												mAuthConfig, clientId,
												"code",
												redirectUri);

										authRequestBuilder.setScope("profile");

										AuthorizationRequest req = authRequestBuilder
												.build();

										AuthorizationService mAuthService = new AuthorizationService(
												SettingsActivity.this);
										Intent postAuthIntent = new Intent(
												"com.cynovia.sitibv.retailsitemanager.appauth.HANDLE_AUTHORIZATION_RESPONSE"); // NON-NLS
										postAuthIntent
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										postAuthIntent
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										// The PendingIntent uses the request's hash as its request
										// code and FLAG_IMMUTABLE, which newer Android versions
										// require for PendingIntents.
										mAuthService
												.performAuthorizationRequest(
														req,
														PendingIntent
																.getActivity(
																		SettingsActivity.this,
																		req.hashCode(),
																		postAuthIntent,
																		PendingIntent.FLAG_IMMUTABLE));
										// Stored tokens are cleared only after the request has
										// been launched.
										AppState.getSiteDetails().setAccessToken(null);
										AppState.getSiteDetails().refreshToken = null;

									}else if(AppState.isJanrainEnabled && AppState.isPingIdEnabled){
										// Same steps as the branch above, using the PingEndpoints
										// values.
										setPendingAction("USED_INTENT");

										String clientId = PingEndpoints
												.getEndpoint(PingEndpoints.PingEndpoint.CLIENT_ID);
										Uri redirectUri = Uri
												.parse(PingEndpoints
														.getEndpoint(PingEndpoints.PingEndpoint.REDIRECT_URL));
										Uri
												.parse(PingEndpoints
														.getEndpoint(PingEndpoints.PingEndpoint.AUTH_ENDPOINT));
										Uri tokenEndpoint = Uri
												.parse(PingEndpoints
														.getEndpoint(PingEndpoints.PingEndpoint.TOKEN_ENDPOINT));
										Uri logoutEndpoint = Uri
												.parse(PingEndpoints
														.getEndpoint(PingEndpoints.PingEndpoint.Logout));

										final AuthorizationServiceConfiguration mAuthConfig = new AuthorizationServiceConfiguration(
												logoutEndpoint, tokenEndpoint);

										AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
												mAuthConfig, clientId,
												"code",
												redirectUri);

										authRequestBuilder.setScope("profile");

										AuthorizationRequest req = authRequestBuilder
												.build();

										AuthorizationService mAuthService = new AuthorizationService(
												SettingsActivity.this);
										Intent postAuthIntent = new Intent(
												"com.cynovia.sitibv.retailsitemanager.appauth.HANDLE_AUTHORIZATION_RESPONSE"); // NON-NLS
										postAuthIntent
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										postAuthIntent
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										mAuthService
												.performAuthorizationRequest(
														req,
														PendingIntent
																.getActivity(
																		SettingsActivity.this,
																		req.hashCode(),
																		postAuthIntent,
																		PendingIntent.FLAG_IMMUTABLE));
										AppState.getSiteDetails().setAccessToken(null);
										AppState.getSiteDetails().refreshToken = null;

									}else {

										// Neither flag combination applies, so the login screen
										// opens at once with "Settings" as its source.
										Navigator.getInstance().openLogin(
												activity, "Settings");
										overridePendingTransition(R.anim.fadein,
												R.anim.zoom_center_out);
										finish();

									}
							}
						});
						}
					});

		} else if (v.getId() == notificationPrefLayout.getId()) {
			// Token presence is read when the row is clicked and captured for the posted runnable.
			final boolean loggedIn = AuthManager.getInstance().hasToken(this);
			final SettingsActivity activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
					if (loggedIn) {
						Navigator.getInstance()
								.openMainNotificationPreferences(
										SettingsActivity.this);
					} else {

						showConfirmDialog(LocalizationUtils
								.getOthersString(activity,
										"push_notification_title"),
								LocalizationUtils.getOthersString(
										activity,
										"push_notification_msg1"),
								LocalizationUtils.getOthersString(
										activity, "Yes"),
								LocalizationUtils.getOthersString(
										activity, "No"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// showConfirmDialog gives its first label (Yes) the
										// negative button, which registers the device and opens
										// preferences.
										if (which == DialogInterface.BUTTON_NEGATIVE) {
											// A failed registration is only logged; the
											// preferences screen still opens.
											try {
												AuthManager.getInstance()
														.registerDevice(AppState.loadSiteDetails(
																		activity).userId,
																AppState.getPushToken(activity), activity);
											} catch (Exception e) {
												e.printStackTrace();
											}
											Navigator.getInstance()
													.openMainNotificationPreferences(
															SettingsActivity.this);
										}
									}
								});
					}
				}
			});

		} else if (v.getId() == titleBar.backButton.getId()) {
			onBackPressed();
			finish();
		} else if (v.getId() == titleBar.homeButton.getId()) {
			// Posts the jump home to the UI thread, then closes this screen.
			runOnUiThread(new Runnable() {
				public void run() {
					Navigator.getInstance().openHomeScreen(
							SettingsActivity.this);
					overridePendingTransition(R.anim.fadein,
							R.anim.zoom_center_out);
					finish();
				}
			});

		} else if (v.getId() == permissionsLayout.getId()) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Opens the permissions list without closing this screen.
					Navigator.getInstance().openPermissionsList(SettingsActivity.this);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		setupViews();
		loadContent();

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Repeats setupViews and loadContent so values changed on other screens, such as the
		// language key, are shown on return.
		setupViews();
		loadContent();
		PageCacheManager.getInstance(SettingsActivity.this).setListener(this);

		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar
					.attachResendListener(SettingsActivity.this);
		}
		// A user logged out elsewhere leaves this screen as soon as it resumes.
		if (!AppState.isLoggedIn) {
			finish();
		}
	}

	/**
	 * Static, so it is shared by every instance and survives a new instance being created during
	 * the authorization round trip. It holds either the "USED_INTENT" marker or "".
	 */
	private static String pendingAction = "";

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on every start, including the return from the authorization request.
		handleAuthResult(getIntent());
	}

	static void setPendingAction(String sub){
		pendingAction = sub;
	}

	public void handleAuthResult(Intent intent) {

		// The marker is cleared first, so each logout leads to at most one redirect to the login
		// screen.
		if(pendingAction.equals("USED_INTENT")){
			pendingAction = "";

			Navigator.getInstance()
					.openLogin(
							this, "Settings");
			overridePendingTransition(
					R.anim.fadein,
					R.anim.zoom_center_out);
			finish();

		}

	}
}
