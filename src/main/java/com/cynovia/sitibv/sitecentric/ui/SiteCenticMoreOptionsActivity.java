/*
 * Shows the more-options screen with message, settings and help rows. onCreate first refreshes
 * shared state: it copies the site entries into AppState.nearbySites, resets SessionCache and
 * clears AppState.needsRefresh. It then builds the title bar and the rows. The message row appears
 * only when permission 4 holds for the current site. Tapping it shows a progress dialog and starts
 * loadMessages on a new thread, which fetches messages and posts every outcome back to the UI
 * thread to dismiss the dialog and then open the list or show an alert.
 */
package com.cynovia.sitibv.sitecentric.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.changerequest.ChangeRequestGroup;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.config2.LocalizationUtils;
import app.messages2.MessageManager;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.session.SessionCache;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import errors.ServiceException;

import app.permissions.PermissionManager;

import app.views.ViewFinder;

public class SiteCenticMoreOptionsActivity extends BaseActivity {
	private TitleBarLayout titleBar;
	private LinearLayout messageLayout;
	private LinearLayout settingsLayout;
	private LinearLayout helpLayout;
	ViewFinder viewFinder;
	PermissionManager permissionManager;
	Context appContext;
	private TextView messageCountView;
	private TextView settingsSeparator;
	private TextView messageSeparator;
	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_options);
		appContext=this.getApplicationContext();
		// clone gives nearbySites its own array, so replacing its slots leaves the array from
		// getSiteEntries untouched; the entries themselves are shared.
		AppState.nearbySites = AppState.getSiteEntries(this).clone();
		SessionCache.getInstance().reset();
		AppState.needsRefresh = false;
		// Must be set before initLayout, since bindViews calls hasPermission on it.
		permissionManager = PermissionManager.getInstance(getApplicationContext());
		initLayout();
	}

	private void initLayout() {

		setupTitleBar();
		bindViews();
	}

	private void setupTitleBar() {
		titleBar = (TitleBarLayout) findViewById(R.id.siteCentricListHeader);
		titleBar.hideNavButtons();
		titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "more_options").toUpperCase());
	}

	/**
	 * Bind Views
	 */
	private void bindViews() {
		viewFinder = new ViewFinder(this, this);
//To Enable message menu option
		messageLayout = (LinearLayout) findViewById(R.id.messageLayoutId);
		messageSeparator = (TextView) findViewById(R.id.messageLayoutSeparator);
		// A NullPointerException from this check, for example when AppState.currentSite is null,
		// hides the message row and its separator instead of ending the activity.
		try {
			if (permissionManager.hasPermission(4, AppState.currentSite.getId())) {
				// The badge shows whatever MessageManager already holds at layout time; nothing on
				// this screen updates it after a later fetch.
				updateMessageBadge();

				messageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.ensureConfigLoaded();
						// The indeterminate dialog is kept in a field because the UI callbacks in
						// loadMessages dismiss it later.
						progressDialog = ProgressDialog.show(SiteCenticMoreOptionsActivity.this, "", LocalizationUtils.getTranslatedString(SiteCenticMoreOptionsActivity.this, "login", "label_load"), true);

						// loadMessages runs off the UI thread, so every branch in it touches views
						// only inside runOnUiThread.
						Thread th = new Thread(new Runnable() {
							public void run() {
								loadMessages();
							}
						});
						th.start();
					}

				});
			} else {
				messageLayout.setVisibility(View.GONE);
				messageSeparator.setVisibility(View.GONE);
			}
		} catch (NullPointerException ne) {
			messageLayout.setVisibility(View.GONE);
			messageSeparator.setVisibility(View.GONE);
		}
		viewFinder.findTextView(R.id.messageDescTitleId).setText(LocalizationUtils.getTranslatedString(this, "Menu", "messages"));

// To Enable Settings Option for All user roles
		settingsLayout = (LinearLayout) findViewById(R.id.settingsId);
		settingsSeparator = (TextView) findViewById(R.id.settingsSeparator);
		settingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Navigator.getInstance().openSettings(SiteCenticMoreOptionsActivity.this);
			}
		});
		viewFinder.findTextView(R.id.settingsDesTitleId).setText(LocalizationUtils.getTranslatedString(this, "Menu", "settings"));
//To Enable helpAndSupport Option for All user roles
		helpLayout = (LinearLayout) findViewById(R.id.helpAndSupId);
		helpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Navigator.getInstance().openHelpAndSupport(SiteCenticMoreOptionsActivity.this, LocalizationUtils.getTranslatedString(SiteCenticMoreOptionsActivity.this, "Menu", "help_and_support"));

			}
		});
		viewFinder.findTextView(R.id.helpAndSupDesTitleId).setText(LocalizationUtils.getTranslatedString(this, "Menu", "help_and_support"));

	}

	private void loadMessages() {
		try {
			MessageManager.getInstance().fetchMessages(this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A non-empty message list opens the list at once; an empty or null list falls
					// through to the permission check below.
					if (MessageManager.getInstance().getMessages() != null && MessageManager.getInstance().getMessages().size() > 0) {
						try
						{progressDialog.dismiss();}catch (Exception e) {}
						Navigator.getInstance().openMessagesList(SiteCenticMoreOptionsActivity.this);
					} else  {

						// The list is opened when no site grants message access; otherwise an alert reports that there are no messages
						boolean noPermissionMessage = true;
						PermissionManager permissionList = PermissionManager.getInstance(SiteCenticMoreOptionsActivity.this);

						ChangeRequestGroup[] sites = AppState.getSiteEntries(SiteCenticMoreOptionsActivity.this);
						// Every site is checked with no early exit; one site granting permission 4
						// is enough to clear the flag.
						for (ChangeRequestGroup site : sites) {
							if (permissionList.hasPermission(4, site.getId()))
								noPermissionMessage = false;
						}

						if(noPermissionMessage) {
							Navigator.getInstance().openMessagesList(SiteCenticMoreOptionsActivity.this);
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}
						}else {
							String message = LocalizationUtils.getOthersString(SiteCenticMoreOptionsActivity.this, "no_messages");
							// Falls back to a fixed English text when the localized string is
							// empty.
							if (StringUtils.isEmpty(message)) {
								message = "No messages Available!";
							}
							AppUtils.showAlert(SiteCenticMoreOptionsActivity.this, LocalizationUtils.getTranslatedString(SiteCenticMoreOptionsActivity.this, "Menu", "messages"), message);
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		} catch (final ServiceException serviceException) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
					// The error code becomes the alert title: code 500 gives "500", while a
					// negative code such as -1 gives an empty title.
					String errorCode = "";
					errorCode = errorCode + serviceException.getCode();
					if (serviceException.getCode() < 0) {
						errorCode = "";
					}
					AppUtils.showAlert(SiteCenticMoreOptionsActivity.this, errorCode, serviceException.getErrorMessage());
				}
			});
		} catch (final Exception e) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
					// Any other failure shows a generic localized error, titled from the app's
					// string resources.
					AppUtils.showAlert(SiteCenticMoreOptionsActivity.this, getResources().getString(R.string.errorAlertTitle), LocalizationUtils.getTranslatedString(SiteCenticMoreOptionsActivity.this, "ERRORS", "ERROR_0"));
				}
			});
		}
	}

	/**
	 * Shows the cached message count: with 3 messages the badge reads "3" on the red background,
	 * and with no messages or a null list it reads "0" on the plain one.
	 */
	private void updateMessageBadge() {

		messageCountView = (TextView) messageLayout.findViewById(R.id.messageEnter);
		if (MessageManager.getInstance().getMessages() != null && MessageManager.getInstance().getMessages().size() > 0) {
			messageCountView.setBackgroundResource(R.drawable.red_rounded_corner);
			messageCountView.setText(MessageManager.getInstance().getMessages().size() + "");
		} else {
			messageCountView.setText("0");
			messageCountView.setBackgroundResource(R.drawable.rounded_corner);
		}

	}

}
