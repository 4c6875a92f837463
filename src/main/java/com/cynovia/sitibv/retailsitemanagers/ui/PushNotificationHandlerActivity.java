/*
 * Turns a tapped push notification into navigation. onCreate reads the type, site id and alert
 * from the intent, then a worker thread runs handleNotification. A logged-out user has the intent
 * parked in AppState.pendingPushIntent and is sent to the splash screen. A logged-in user is
 * routed by type to offer details, the home screen or offline dialog, or the offer bank. UI steps
 * go through runOnUiThread, which runs them in posting order, and the activity finishes
 * afterwards.
 */
package com.cynovia.sitibv.retailsitemanagers.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;

import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;

import app.config2.LocalizationUtils;
import app.messages2.MessageManager;
import app.navigation.Navigator;
import app.permissions.PermissionManager;

import app.core.AppState;
import app.core.Logger2;
import app.core.StringUtils;


public class PushNotificationHandlerActivity extends Activity implements
		Runnable {

	private static final String TAG = PushNotificationHandlerActivity.class
			.getSimpleName();
	private Intent intent;
	private String extraAlert = "";
	private int notificationType;
	private String siteId;
	private ProgressDialog progressDialog = null;

	/**
	 * Gates the type 5 branch on permission value 8192 from PermissionManager.
	 */
	private boolean canViewPelraRio(String siteId) {
			return PermissionManager.getInstance(this).isAllowed(
					8192);
	}

	/**
	 * Runs on the worker thread started in onCreate, so it relies on readIntent having already set
	 * intent, notificationType and siteId.
	 */
	private void handleNotification() {

		if (AppState.isLoggedIn) {
			
			Log.i("OFFER_BANK_MODULE", "User is Logged In");
			
			// readIntent has just stored the launching intent here, so a logged-in user reaches
			// this dispatch branch, and the field is cleared before dispatch.
			if (AppState.pendingPushIntent != null) {
				// Pending intent has been executed
				AppState.pendingPushIntent = null;
				// The dialog is created on the UI thread, and the dismiss calls are posted after
				// this one, so progressDialog is set when they run.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog = ProgressDialog.show(
								PushNotificationHandlerActivity.this,
								"",
								LocalizationUtils.getTranslatedString(
										PushNotificationHandlerActivity.this,
										"login", "label_load"), true);
					}
				});

				// Types 1 and 2 share navigation and differ only in the analytics event. Any
				// unlisted value, including 0 for a missing type, skips the switch and goes to the
				// final dismiss and finish.
				switch (notificationType) {
				case 1:
				case 2:
					if (notificationType == 2) {
						MyApplication.getInstance().getAnalytics().setUserProperty("RSMA_Tracking", "Fuel Pricing");
						Bundle paramsNsip = new Bundle();

						paramsNsip.putString("category", "Fuel Pricing");
						paramsNsip.putString("action", "Click throughs of push notification of view of NSIP by site");
						paramsNsip.putString("label", "[Click throughs of push notification of view of NSIP by site ID]");
						paramsNsip.putString("content_type", "Text");
						paramsNsip.putString("content_type", "Text");
						MyApplication.getInstance().getAnalytics().logEvent("androidEvents", paramsNsip);
					} else {
						MyApplication.getInstance().getAnalytics().setUserProperty("RSMA_Tracking", "Fuel Pricing");
						Bundle paramsRsop = new Bundle();

						paramsRsop.putString("category", "Fuel Pricing");
						paramsRsop.putString("action", "Click throughs of push notification of view of RSOP by site");
						paramsRsop.putString("label", "[Click throughs of push notification of view of RSOP by site ID]");
						paramsRsop.putString("content_type", "Text");
						MyApplication.getInstance().getAnalytics().logEvent("androidEvents", paramsRsop);
					}

					// The pushed offer opens in the offer details screen, which loads it.
					Navigator.openOffersDetails(this, intent.getStringExtra("offerId"), TAG, siteId);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}
							
						}
					});
					finish();
					
					break;

				// On the UI thread, with permission 8192 the user goes to the offline dialog with
				// code 9 when offline, or to the home screen otherwise. Without the permission
				// nothing opens.
				case 5:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (canViewPelraRio(siteId)) {
								if (AppState.isOffline) {
									Navigator
											.getInstance()
											.openOfflinePushNotificationDialog(
													PushNotificationHandlerActivity.this,
													9);

								} else {
									Navigator.getInstance()
											.openHomeScreen(PushNotificationHandlerActivity.this);
								}

							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {
									}
								}
							});
							finish();
						}
					});

					break;
				case 3:

					MyApplication.getInstance().getAnalytics().setUserProperty("RSMA_Tracking", "Messages");
					Bundle paramsFHM = new Bundle();
					
					paramsFHM.putString("category", "Messages");
					paramsFHM.putString("action", "Click through of push notification messages");
					paramsFHM.putString("label", "[Clicks throughs of push notification by site ID]");
					paramsFHM.putString("content_type", "Text");
					MyApplication.getInstance().getAnalytics().logEvent("androidEvents", paramsFHM);
					
					// Messages are fetched on the worker thread before the UI-thread check below
					// reads getMessages(). A failed fetch is printed and the flow continues.
					try {
						MessageManager.getInstance().fetchMessages(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The offer bank opens only with permission value 4 and a non-null
							// message list. Either way the dialog is dismissed and the activity
							// finishes.
							if (canReceiveMessages() &&  MessageManager.getInstance().getMessages() != null)  {
									Navigator.openOfferBank(
											PushNotificationHandlerActivity.this, siteId);
							}

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										progressDialog.dismiss();
									} catch (Exception e) {
									}
								}
							});

							finish();
						}
					});
					
					break;

				// The site id comes straight from the intent rather than from the defaulted siteId
				// field, and no analytics are logged.
				case 6:
					Log.i("OFFER_BANK_MODULE", "Push notification about offerBank has been received");
					if (AppState.isLoggedIn) {
						Log.i("OFFER_BANK_MODULE", "The use is logged in, directly show the NotificationDetails Activity");
						Log.i("OFFER_BANK_MODULE", "offerId: " + intent.getStringExtra("offerId"));
						Log.i("OFFER_BANK_MODULE", "siteId: " + intent.getStringExtra("siteId"));
						Navigator.openOffersDetails(this, intent.getStringExtra("offerId"), TAG,
								intent.getStringExtra("siteId"));
					} else {
						Log.i("OFFER_BANK_MODULE", "The user is not logged in you need to login in");
					}
					finish();
					break;
				}

			} else {

				// Pending intent has been executed
				AppState.pendingPushIntent = null;

				// With no pending intent, the progress dialog is shown and then dismissed, and
				// LoginActivity starts with request code 9.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog = ProgressDialog.show(
								PushNotificationHandlerActivity.this,
								"",
								LocalizationUtils.getTranslatedString(
										PushNotificationHandlerActivity.this,
										"login", "label_load"), true);
					}
				});

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							progressDialog.dismiss();
							startActivityForResult(new Intent(
									PushNotificationHandlerActivity.this, LoginActivity.class),
									9);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						finish();
					}
				});
			}
		} else {
			// The intent is kept as pending and the splash screen opens, so no push-specific
			// navigation happens in this pass.
			AppState.pendingPushIntent = this.intent; 
			Log.i("OFFER_BANK_MODULE", "User is Logged out");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i("OFFER_BANK_MODULE", "Navigating to Login Screen");
					Navigator.getInstance().openSplashScreen(PushNotificationHandlerActivity.this);
				}
			});
		}

		// Runs after every branch. The null check covers the logged-out path, where no progress
		// dialog was shown.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(progressDialog !=null)
					progressDialog.dismiss();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		finish();
	}

	private void readIntent() {

		intent = this.getIntent();
		if (intent != null) {
			String type = this.getIntent().getStringExtra("notificationType");

			// A null or empty type becomes 0. A non-numeric value makes parseInt throw
			// NumberFormatException.
			notificationType = Integer.parseInt(StringUtils.isEmpty(type) ? "0" : type);

			Logger2.log("Push Notification" , "" + notificationType);

			extraAlert = this.getIntent().getStringExtra("extraAlert");

			siteId = this.getIntent().getStringExtra("siteId");
			
			// The empty-string default gives later calls a non-null id, so the check below stores
			// every non-null intent as pending.
			if(siteId==null) siteId = "";

			if (siteId != null || notificationType != -1
					|| extraAlert != null) {
				AppState.pendingPushIntent = this.intent;
			}
		}
	}

	private boolean canReceiveMessages() {
		return PermissionManager.getInstance(this).isAllowed(4);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_dialog_layout);
		
		Log.i(TAG, TAG+" onCreated");

		readIntent();

		new Thread(this).start();

	}

	@Override
	public void run() 
	{
		handleNotification();
	}
}
