/*
 * Startup screen that prepares local services and then either loads remote configuration or goes
 * to login. onCreate clears cached localization JSON, keeps the screen on and starts a provider
 * update; onStart asks for notification permission on API 33 and up. onResume runs
 * checkConnectionAndLoad once, which calls initialize and then branches on the session: with one
 * it reschedules alarms and needs a connection, without one it checks AppState.connectionRequired
 * or waits 500 ms. startDownload then shows progress and loads config on a worker thread, loads
 * config directly, or caches languages and opens login. The loader reports failures through
 * onError, which is handed to the main thread.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.NewRelic;
import com.cynovia.engine.notification.AlarmBroadCastReceiver;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;

import app.auth3.AuthManager;
import app.cache.PageCacheManager;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.config4.ConfigListener;
import app.config4.RemoteConfigLoader;
import app.navigation.Navigator;
import app.permissions.PermissionManager;
import app.views.ViewFinder;
import app.network.NetworkUtils;
import app.core.AppState;
import app.core.Logger2;
import app.core.StringUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class SplashScreenActivity extends Activity implements
		ConfigListener, Runnable,
		androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Stays null until initialize runs, which makes it the once-only guard in onResume.
	 */
	RemoteConfigLoader configLoader;
	/**
	 * Set in initialize from AuthManager for the stored username; every later branch reads it.
	 */
	boolean hasSession;
	ProgressDialog progressDialog = null;
	Handler handler;
	/**
	 * Set in initialize and used as the context on the timer, worker and callback paths.
	 */
	private SplashScreenActivity self;

	private void installProvider() {
		/* Updates the security provider on older Android versions */
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
					@Override
					public void onProviderInstalled() {
					}

					@Override
					public void onProviderInstallFailed(int i, Intent intent) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * This runs from onResume (once when the activity first starts: two concurrent runs would store
	 * the API keys twice under one keystore alias and leave an undecryptable key).
	 */
	private void checkConnectionAndLoad() {
		// initialize must run first, since hasSession, self and configLoader are all set there.
		initialize();
		com.newrelic.agent.android.NewRelic.setInteractionName("Display MyCustomInteraction");
		if (hasSession) {
			AlarmBroadCastReceiver broadCastReceiver = new AlarmBroadCastReceiver();
			// Alarms are rescheduled for a session even when the connection check below then
			// fails.
			broadCastReceiver.rescheduleAlarm(self);
			if (!NetworkUtils.isConnected(this)) {
				// The dialog's OK button finishes the activity, so an offline start with a session
				// ends here.
				showErrorDialog("Connection is needed in order to load data. Please connect to internet and try again.");
				return;
			} else {
				startDownload();
			}
		} else {
			Logger2.log("Test " + AppState.connectionRequired);
			if (AppState.connectionRequired) {
				if (!NetworkUtils.isConnected(this)) {
					showErrorDialog("Connection is needed in order to load data. Please connect to internet and try again.");
					return;
				} else {
					startDownload();
				}
			} else {

				// After 500 ms the timer runs startDownload on the timer's own thread.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						startDownload();

					}

				}, 500);

			}
		}
	}

	private void startDownload() {
		if (hasSession) {
			if (NetworkUtils.isConnected(this)) {
				// Sync time is stored in milliseconds since the epoch, before the download starts.
				AppState.lastSyncTime = new Date().getTime();
				progressDialog = ProgressDialog.show(self, null,
						"Downloading files...", true);
				// The thread runs run(), which loads config and dismisses this dialog.
				Thread thread = new Thread(this);
				thread.start();
			} else {
				showErrorDialog("Connection is needed in order to load data. Please connect to internet and try again.");
				return;
			}
		} else if (AppState.isOnline) {
			loadConfig();
		} else {
			// Offline, the loader's cached language list is copied into AppState before login
			// opens.
			cacheSettings();
			Navigator.getInstance()
					.openLogin(self, "SplashScreenActivity");
			finish();
		}
	}

	private void initialize() {
		// SQLCipher's native libraries are loaded before anything opens an encrypted database.
		SQLiteDatabase.loadLibs(MyApplication.getInstance().getContext());
		PermissionManager.getInstance(getApplicationContext());
		// The online flag is a snapshot taken at startup; later connectivity changes do not update
		// it here.
		if (NetworkUtils.isConnected(this)) {
			AppState.isOnline = true;
		} else {
			AppState.isOnline = false;
		}
		configLoader = new RemoteConfigLoader(this);
		// Registering this activity routes the loader's callbacks, such as onError, back here.
		configLoader.setListener(this);
		PageCacheManager.getInstance(getApplicationContext());
		handler = new Handler();
		hasSession = AuthManager.getInstance().hasSession(this, PreferenceStore.getInstance().getUsername(this));
		AppState.loadSiteDetails(getApplicationContext());
		self = SplashScreenActivity.this;
		if (!hasSession) {
			// Without a session, stored config files are reloaded if present; otherwise the key
			// defaults to "UK EN" and the cached JSON is cleared.
			if (!StringUtils.isEmpty(LocalizationUtils.loadConfigFiles(self))) {
				LocalizationUtils.reloadConfigFiles(self);
			} else {
				PreferenceStore.getInstance().setSelectedCountryLangKey(self, "UK EN");
				LocalizationUtils.clearCachedJson();
			}
		}
		// Runs after the key may have been defaulted, so the notes can use localized text.
		showNotes();
	}

	private void loadConfig() {
		configLoader.loadConfig(configLoader.buildConfigUrl());
	}

	private void cacheSettings() {
		AppState.countryLanguageList = configLoader.getCachedLanguages();
	}

	private void showNotes() {
		String locale = PreferenceStore.getInstance().getSelectedCountryLangKey(this);
		String caution = "";
		String request = "";
		// With no stored key, only resource strings are used and the localized lookups are
		// skipped.
		if (locale == null) {
			caution = getResources().getString(R.string.splashScreenCaution);
			request = getResources().getString(R.string.splashScreenRequest);
			String splashScreenCaution = caution + "\n"
					+ request;
			ViewFinder finder = new ViewFinder(this, this);
			TextView notesView = finder.findTextView(R.id.splashScreenNotes);
			notesView.setText(splashScreenCaution);
			return;
		}
		caution = LocalizationUtils.getOthersString(this,
				"Splash_Screen1");
		if (StringUtils.isEmpty(caution)) {
			caution = getResources().getString(R.string.splashScreenCaution);
		}
		request = LocalizationUtils.getOthersString(this,
				"Splash_Screen2");
		if (StringUtils.isEmpty(request)) {
			request = getResources().getString(R.string.splashScreenRequest);
		}
		String splashScreenCaution = caution + "\n"
				+ request;
		ViewFinder finder = new ViewFinder(this, this);
		TextView notesView = finder.findTextView(R.id.splashScreenNotes);
		notesView.setText(splashScreenCaution);
	}

	private void showErrorDialog(String message) {
		// Not cancelable, and back is disabled, so OK (which finishes) is the only way out.
		new AlertDialog.Builder(this).setTitle("error")
				.setCancelable(false).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	public void onError(final int responseCode, final Exception ex) {
		// The handler was created on the main thread in initialize, so the dialog and navigation
		// run there.
		handler.post(new Runnable() {
			public void run() {
				Logger2.log("Error Code - " + responseCode);
				Logger2.log("Error Message - " + ex.getMessage());
				ex.printStackTrace();
				// Without a session an error falls through to login; with one the user sees an
				// error and the activity ends on OK.
				if (!hasSession) {
					runOnUiThread(new Runnable() {
						public void run() {
							Navigator.getInstance().openLogin(self,
									"SplashScreenActivity");
							finish();
						}
					});
				} else {
					showErrorDialog(
							"An error occured while trying to load data. please try again later");
				}
			}
		});
	}

	public void showProgress() {
		// A dialog is only created when none exists; the null check runs on the calling thread.
		if (progressDialog == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = ProgressDialog.show(self,
							null, "Downloading files...", true);
				}
			});
		}
	}

	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Back presses are ignored while the splash is up.
	 */
	public void onBackPressed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached localization JSON is cleared on every creation so text is reread.
		LocalizationUtils.clearCachedJson();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.splashscreen);
		installProvider();
	}

	public void onFinish() {
		Navigator.getInstance().openLogin(self, "SplashScreenActivity");
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes skip loading because configLoader is already set.
		if (configLoader == null) {
			checkConnectionAndLoad();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// Uses request code 1.
			requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);

		}
	}

	public void run() {
		loadConfig();
		// The dialog shown by startDownload is dismissed once loadConfig returns.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
