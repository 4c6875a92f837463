package com.cynovia.sitibv.retailsitemanagers.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import features.FeatureChecker;

import offersession.OfferSessionManager;

import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;

import session.SessionManager;

import app.competitor.CompetitorSite;

import messages.MessageCenter;

import offerrecords.OfferRecord;

import localization.LocalizedStrings;

import offerbank.OfferBankItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

import auth.AuthException;

import services.FormLoader;
import services.LoginManager;
import services.OfferRepository;
import services.UserService;

import app.core.AppState;
import app.core.Logger2;
import app.core.StringUtils;

import navigation.AppNavigator;

import sitecache.SiteCache;

/**
 * Runs push-notification handling off the UI thread, so every dialog or navigation call is posted
 * back with runOnUiThread.
 */
public class PushNotificationHandlerActivity extends Activity implements
		Runnable {

	private static final String TAG = PushNotificationHandlerActivity.class
			.getSimpleName();
	private Intent intent;
	private String extraAlert = "";
	private int notificationType;
	private String siteId;
	private ProgressDialog progressDialog = null;

	private void initSession() throws SocketTimeoutException,
			IllegalStateException, JSONException, AuthException, IOException,
			Exception {

		// The user and form config are fetched only when a session init is flagged; sessionReady
		// is set either way.
		if (AppState.needsSessionInit) {
			AppState.user = UserService.getInstance().fetchUser(this, true);
			AppState.formConfig = FormLoader.getInstance().loadConfig(this,
					AppState.getSessionData(this).getToken());
		}

		AppState.sessionReady = true;
	}

	private boolean canUseStorage(String siteId) {
			// The siteId argument is not used; the result depends only on feature flag 8192.
			return FeatureChecker.getInstance(this).isEnabled(
					8192);
	}

	/**
	 * Blocking network work is done here, on the worker thread started in onCreate.
	 */
	private void handleNotification() {

		if (LoginManager.getInstance().isLoggedIn()) {
			
			Log.i("OFFER_BANK_MODULE", "User is Logged In");
			
			// Clearing the stored pending intent keeps it from being replayed after this run.
			if (AppState.hasPendingOffer) {
				// Pending intent has been executed
				LoginManager.getInstance().setPendingIntent(null);
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog = ProgressDialog.show(
								PushNotificationHandlerActivity.this,
								"",
								LocalizedStrings.getString(
										PushNotificationHandlerActivity.this,
										"login", "label_load"), true);
					}
				});

				// Types 1 and 2 share the offer-bank flow and differ only in the analytics event
				// they log.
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

					loadOfferBank();

					boolean offerAvailable = false;
					OfferBankItem item = null;
					// The offer is matched case-insensitively here but case-sensitively below when
					// the index is computed, so a case-only match can end in finish() without
					// navigating.
					for (int i = 0; AppState.offerBankItems != null
							&& i < AppState.offerBankItems.length; i++) {
						if (AppState.offerBankItems[i].getId()
								.equalsIgnoreCase(siteId)) {
							offerAvailable = true;
							item = AppState.offerBankItems[i];

							break;
						}
					}

					if (offerAvailable) {

						try {

							if (!AppState.sessionReady) {

								initSession();
							}

							OfferSessionManager.getSessionFor(this, siteId).offerItem = item;
							OfferSessionManager.getSession(this).selectedSiteId = siteId;

								CompetitorSite[] sites = OfferRepository
										.getInstance().getCompetitorSites(
												PushNotificationHandlerActivity.this, item.getId());
								
								OfferSessionManager.getSessionFor(this, item.getId()).offerItem
										.setSites(sites);

								// The first competitor site with a non-empty id becomes the
								// current site; if none has one, currentSiteId keeps its previous
								// value.
								for (int i = 0; i < sites.length; i++) {
									if (!StringUtils.isEmpty(sites[i]
											.getId())) {
										OfferSessionManager.getSession(this).currentSiteId = sites[i]
												.getId();
										break;
									}
								}

								SiteCache.getInstance(PushNotificationHandlerActivity.this,
										OfferSessionManager.getSession(this).currentSiteId, item.getId())
										.load();

								OfferSessionManager.getSession(this).save();
								
								int index = -1;
								if (AppState.offerBankItems != null) {
									for (int i = 0; i < AppState.offerBankItems.length; i++) {
										if (AppState.offerBankItems[i].getId()
												.equals(siteId)) {
											
											AppState.selectedOffer = AppState.offerBankItems[i];
											index = i;
											break;
										}
									}
								}

								if (index >= 0) {
									AppNavigator.getInstance()
											.openOfferDetail(
													this,
													index,
													false);
									// The dialog is dismissed after navigation starts, so the
									// loading indicator stays up until the detail screen is
									// requested.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try {
												progressDialog.dismiss();
											} catch (Exception e) {
											}
										}
									});
								} else {
									finish();
								}

						} catch (Exception ex) {

							ex.printStackTrace();

							finish();
						}

					}
					
					// Reached whether or not an offer matched; dismiss failures are ignored
					// because the dialog may not have been shown yet.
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

				case 5:
					// The whole branch runs on the UI thread, because it reads state and navigates
					// from there.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (canUseStorage(siteId)) {
								if (AppState.isOffline) {
									AppNavigator
											.getInstance()
											.openOfflineOffers(
													PushNotificationHandlerActivity.this,
													AppState.pendingOffer
															.getOfferId(),
													AppState.pendingOffer
															.getSiteId());

								} else {
									AppNavigator.getInstance()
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
					
					try {
						// A JSON error is ignored silently; other errors are logged, and the flow
						// continues either way.
						MessageCenter.getInstance().fetchMessages(this);
					} catch (JSONException ex) {

					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The offer bank opens only with feature 4 enabled and at least one
							// fetched message.
							if (hasOfflineAccess() &&  MessageCenter.getInstance().getLastMessage() != null)  {
									AppNavigator.getInstance().openOfferBank(
											PushNotificationHandlerActivity.this);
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

				case 6:
					Log.i("OFFER_BANK_MODULE", "Push notification about offerBank has been received");
					if (LoginManager.getInstance().isLoggedIn()) {
						Log.i("OFFER_BANK_MODULE", "The use is logged in, directly show the NotificationDetails Activity");
						Log.i("OFFER_BANK_MODULE", "offerId: " + intent.getStringExtra("offerId"));
						Log.i("OFFER_BANK_MODULE", "siteId: " + intent.getStringExtra("siteId"));
						AppNavigator.openNotificationDetails(this, intent.getStringExtra("offerId"), TAG,
								intent.getStringExtra("siteId"));
					} else {
						Log.i("OFFER_BANK_MODULE", "The user is not logged in you need to login in");
					}
					finish();
					break;
				}

			} else {

				// Pending intent has been executed
				LoginManager.getInstance().setPendingIntent(null);

				// Shows and then immediately dismisses the loader before sending the user to login
				// with request code 9.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog = ProgressDialog.show(
								PushNotificationHandlerActivity.this,
								"",
								LocalizedStrings.getString(
										PushNotificationHandlerActivity.this,
										"login", "label_load"), true);
					}
				});

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							progressDialog.dismiss();
							AppNavigator.getInstance().openLoginWithRequest(
									PushNotificationHandlerActivity.this,
									9);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						finish();
					}
				});
			}
		} else {
			// Stores the notification so it can be handled after the user signs in through the
			// splash screen.
			LoginManager.getInstance().setPendingIntent(this.intent); 
			Log.i("OFFER_BANK_MODULE", "User is Logged out");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i("OFFER_BANK_MODULE", "Navigating to Login Screen");
					AppNavigator.getInstance().openScreen(PushNotificationHandlerActivity.this,
							"SplashScreenActivity");
				}
			});
		}

		// Runs on every path; the null check covers branches where no dialog was ever created.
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

	private void loadOfferBank() {
		List<OfferBankItem> offers = null;
		offers = FormLoader.getInstance().loadOffers(
				PushNotificationHandlerActivity.this, SessionManager
						.getInstance().getSessionId(
								PushNotificationHandlerActivity.this));

		if (offers != null) {

			List<OfferBankItem> modifiedList = new ArrayList<OfferBankItem>();

			for (OfferBankItem offer : offers) {

				OfferRecord record = FeatureChecker.getInstance(this).getOfferRecord(
						offer.getId());

				if (FeatureChecker.getInstance(this).isOfferAvailable(record)) {
					modifiedList.add(offer);
				}
			}

			// Sorts the available offers by title; a null title would throw here.
			Collections.sort(modifiedList, new Comparator<OfferBankItem>() {
				public int compare(OfferBankItem p1, OfferBankItem p2) {
					return (p1.getTitle().compareTo(p2.getTitle()));
				}
			});

			// offerBankItems is never left null after this call: it is empty when loading returns
			// null.
			AppState.offerBankItems = modifiedList
					.toArray(new OfferBankItem[modifiedList.size()]);
		} else {
			AppState.offerBankItems = new OfferBankItem[] {};
		}
	}

	private void readIntent() {

		intent = this.getIntent();
		if (intent != null) {
			String type = this.getIntent().getStringExtra("notificationType");

			// A missing or empty type becomes 0, which matches no case; a non-numeric value throws
			// NumberFormatException.
			notificationType = Integer.parseInt(StringUtils.isEmpty(type) ? "0" : type);

			Logger2.log("Push Notification" , "" + notificationType);

			extraAlert = this.getIntent().getStringExtra("extraAlert");

			siteId = this.getIntent().getStringExtra("siteId");
			
			// After this line siteId is never null, so the condition below is always true and the
			// intent is always stored as pending.
			if(siteId==null) siteId = "";

			if (siteId != null || notificationType != -1
					|| extraAlert != null) {
				LoginManager.getInstance()
						.setPendingIntent(this.intent);
			}
		}
	}

	private boolean hasOfflineAccess() {
		return FeatureChecker.getInstance(this).isEnabled(4);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_dialog_layout);
		
		Log.i(TAG, TAG+" onCreated");

		readIntent();

		// Handling runs on a background thread because it makes blocking network calls.
		new Thread(this).start();

	}

	@Override
	public void run() 
	{
		handleNotification();
	}
}
