/*
 * Lets the user pick a country and language from a spinner and toggle a stored translation flag.
 * When the user leaves after choosing a different language, it reloads translations and resets the
 * session. onCreate reads the stored language key into both selectedLanguage and originalLanguage,
 * then calls setupViews and loadContent, and finally captures initialPosition. The initializing
 * flag tells onItemSelected whether a selection came from code or from the user. revertOnExit, set
 * by the home button and cleared by the back button, and the two language fields together choose
 * which exit path onBackPressed takes.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.config4.ConfigListener;
import app.config4.RemoteConfigLoader;
import app.cache.PageCacheManager;

import app.tasks.ResendTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import app.views.ViewFinder;
import app.widgets.WrappingSpinnerAdapter;

import app.network.NetworkUtils;
import errors.AppConfig;
import app.offers3.NotificationDataManager;

/**
 * Implements the spinner listener for language picks and Runnable as the worker-thread body
 * started from onBackPressed. It also implements ConfigListener, so the translation loader started
 * in run() reports back through onFinish or onError.
 */
@Instrumented
public class SelectLanguageSettingsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,
		Runnable, ConfigListener {

	private Spinner language_spinner;
	private ImageView spinnerPicker;
	private ProgressDialog progressDialog;
	/**
	 * When true, onBackPressed goes to the home screen, and if the language changed it first
	 * reloads translations. The home button and the dialog's second listener set it, the back
	 * button clears it, and onFinish clears it after navigating.
	 */
	boolean revertOnExit = false;
	/**
	 * Kept in sorted order by loadContent, the same order the spinner adapter is built from, so a
	 * spinner position indexes straight into this list.
	 */
	private ArrayList languageNames;

	private String selectedLanguage = "";
	/**
	 * Set once in onCreate and never changed afterwards; onBackPressed compares it
	 * case-insensitively with selectedLanguage to tell whether the user picked a new language.
	 */
	private String originalLanguage = "";
	/**
	 * True while code sets the spinner selection, so the resulting onItemSelected callback only
	 * rebinds views. Any touch or click on the spinner or its picker icon clears it, so the next
	 * selection counts as a user choice.
	 */
	private boolean initializing = false;
	/**
	 * Spinner position right after the first load in onCreate; the first listener of the error
	 * dialog restores it.
	 */
	private int initialPosition = 0;

	private TextView current_language;
	private LinearLayout gsd_layout;
	private ImageView yesButtun;
	private ImageView noButtun;
	/**
	 * Lets the anonymous dialog listener in onError call this activity's onBackPressed.
	 */
	private SelectLanguageSettingsActivity activityRef;

	/**
	 * Exactly one of the two images is visible, matching the stored translation flag.
	 */
	private void updateYesNoVisibility() {
		PreferenceStore preferenceStore = PreferenceStore.getInstance();
		boolean isGSDTranslationEnabled = preferenceStore
				.isGsdTranslationEnabled(SelectLanguageSettingsActivity.this);
		if (isGSDTranslationEnabled == true) {
			yesButtun.setVisibility(View.VISIBLE);
			noButtun.setVisibility(View.GONE);
		} else {
			yesButtun.setVisibility(View.GONE);
			noButtun.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * All references to the layouts should be done here. Any listeners also have
	 * to be re-assigned here
	 */
	private void setupViews() {

		// onItemSelected calls setContentView again, which replaces every view, so this method
		// fetches all references and listeners anew each time. It also re-publishes the status bar
		// to the shared AppState field.
		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		PageCacheManager.getInstance(SelectLanguageSettingsActivity.this)
				.setListener(this);

		titleBar = (TitleBarLayout) findViewById(R.id.selectLangHeaderId);
		// Looked up with selectedLanguage, not the stored key, so after a pick the screen's texts
		// appear in the newly chosen language.
		titleBar.headerText.setText(
				LocalizationUtils.getLoginValue(
						SelectLanguageSettingsActivity.this, selectedLanguage,
						"settings_country").toUpperCase());

		titleBar.setTitleBarListener(this);

		language_spinner = (Spinner) findViewById(R.id.selectLangSpinner);
		language_spinner.setOnItemSelectedListener(this);

		spinnerPicker = (ImageView) findViewById(R.id.loginSelectLangSpinnerPicker);

		spinnerPicker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner opened from the picker icon is the user's doing, so its selection
				// must rebuild the screen.
				initializing = false;
				language_spinner.performClick();
			}
		});

		language_spinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				initializing = false;
				// Returning false leaves the touch to the spinner's own handling; only the flag is
				// changed.
				return false;
			}
		});
		ViewFinder v = new ViewFinder(
				SelectLanguageSettingsActivity.this, SelectLanguageSettingsActivity.this);

		current_language = v.findTextView(R.id.currentLangId);
		current_language.setText(LocalizationUtils.getLoginValue(
				SelectLanguageSettingsActivity.this, selectedLanguage,
				"settings_language_title"));

		gsd_layout = (LinearLayout) findViewById(R.id.gsdLayoutId);
		// Routed to this activity's onClick, which flips the translation flag.
		gsd_layout.setOnClickListener(this);

		TextView gsdTVId = v.findTextView(R.id.gsdTranslationId);
		gsdTVId.setText(LocalizationUtils.getLoginValue(
				SelectLanguageSettingsActivity.this, selectedLanguage,
				"gsd_translation"));

		yesButtun = (ImageView) findViewById(R.id.yesButtonId);
		noButtun = (ImageView) findViewById(R.id.noButtonId);

		updateYesNoVisibility();

	}

	@Override
	public void onSessionStateChanged(boolean save) {
		setResult(Activity.RESULT_OK);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	/**
	 * Acts only while logged in. It dismisses the progress dialog that onBackPressed opened before
	 * the translation load.
	 */
	@Override
	public void onError(int status, Exception err) {

		if (AppState.isLoggedIn) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Any status other than 403 gets a plain alert. For 403, the language key is appended
			// to the message, and the button labels are localized with the stored key rather than
			// selectedLanguage.
			if (status != 403) {
				AppUtils.showAlert(SelectLanguageSettingsActivity.this,
						getResources().getString(R.string.errorAlertTitle),
						AppConfig.lookupMessage(status));
			} else {
				AppUtils.showConfirmDialog(
						SelectLanguageSettingsActivity.this,
						getResources().getString(R.string.errorAlertTitle),
						AppConfig.lookupMessage(status) + selectedLanguage,
						LocalizationUtils
								.getLoginValue(
										SelectLanguageSettingsActivity.this,
										PreferenceStore
												.getInstance()
												.getSelectedCountryLangKey(
														MyApplication.getInstance()
																.getAppContext()),
										"Cancel"),
						LocalizationUtils
								.getLoginValue(
										SelectLanguageSettingsActivity.this,
										PreferenceStore
												.getInstance()
												.getSelectedCountryLangKey(
														MyApplication.getInstance()
																.getAppContext()),
										"Retry"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Puts the spinner back at the position captured in onCreate.
								language_spinner.setSelection(initialPosition);
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Because the language still differs from originalLanguage, this
								// sends onBackPressed down the reload path again.
								revertOnExit = true;
								activityRef.onBackPressed();
							}
						});
			}
		}
	}

	@Override
	protected void loadContent() {
		super.loadContent();
		// The shared pendingSites vector is filled from the cached languages only when it is null
		// or empty; an existing one is kept.
		Vector site = AppState.pendingSites;

		if (site == null || site.size() <= 0)
			AppState.pendingSites = (new RemoteConfigLoader(this))
					.getCachedLanguages();

		RemoteConfigLoader config = new RemoteConfigLoader(this);
		languageNames = config.getCountryLanguages(this);
		// Sorting before the adapter is built keeps spinner position i and languageNames.get(i) on
		// the same entry, which onItemSelected relies on.
		Collections.sort(languageNames);

		String[] langArray = new String[languageNames.size()];
		String[] langChoiceArray = (String[]) languageNames.toArray(langArray);

		ArrayAdapter adapter = new WrappingSpinnerAdapter(this,
				R.layout.spinner_with_wrapping, langChoiceArray);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
		language_spinner.setAdapter(adapter);
		// The stored key is matched case-insensitively. If selectedLanguage is "english" and
		// "English" sits at index 2, initializing is set and the spinner moves to 2. With no
		// match, neither the flag nor the selection is touched.
		if (!StringUtils.isNullOrEmpty(selectedLanguage)) {
			for (int i = 0, n = languageNames.size(); i < n; i++) {
				String language = (String) languageNames.get(i);
				if (language.equalsIgnoreCase(selectedLanguage)) {
					initializing = true;
					language_spinner.setSelection(i);
					break;
				}
			}
		} else {
			initializing = true;
			language_spinner.setSelection(0);
		}
	}

	@Override
	public void onBackPressed() {

		// A changed language with revertOnExit set shows a progress dialog and runs run() on a
		// worker thread; onFinish or the offline branch then finishes the activity. With no change
		// and revertOnExit false, the screen closes.
		if (!originalLanguage.equalsIgnoreCase(selectedLanguage)) {
			if (revertOnExit) {
				AppState.languageChanged = true;
				progressDialog = ProgressDialog.show(
						SelectLanguageSettingsActivity.this, "",
						LocalizationUtils.getLoginValue(
								SelectLanguageSettingsActivity.this,
								selectedLanguage, "label_load"), true);
				new Thread(this).start();
			} else {
				// A changed language without revertOnExit goes home straight away, with no
				// translation reload.
				Navigator.getInstance().openHomeScreen(this);
				overridePendingTransition(R.anim.fadein, R.anim.zoom_center_out);
				finish();
			}
		} else {
			if (revertOnExit) {
				setResult(Activity.RESULT_OK);
				Navigator.getInstance().openHomeScreen(this);
				overridePendingTransition(R.anim.fadein, R.anim.zoom_center_out);
				finish();
			} else {
				// Same language and the back button: the screen just closes.
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// A click on the status bar or its resend button re-sends cached stats, but only when
		// logged in.
		if (null != AppState.submissionStatusBar
				&& (v.getId() == AppState.submissionStatusBar
						.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar
						.getId())) {
			if (AppState.isLoggedIn) {
				AsyncTaskInstrumentation.execute(new ResendTask(
						SelectLanguageSettingsActivity.this),
						PageCacheManager.getInstance(
								SelectLanguageSettingsActivity.this)
								.collectStats(AppState.siteArray));
			}
		}
		if (titleBar != null) {
			// Both title buttons route through onBackPressed; they differ only in the revertOnExit
			// value they set first.
			if (v.getId() == titleBar.backButton.getId()) {
				revertOnExit = false;
				onBackPressed();
			} else if (v.getId() == titleBar.homeButton.getId()) {
				revertOnExit = true;
				onBackPressed();
			}
		}
		if (v.getId() == language_spinner.getId()) {
			initializing = false;
			language_spinner.performClick();
		}
		// Shows the images for the new value before storing it. Stored false shows yes and hides
		// no, then saves true.
		if (v.getId() == gsd_layout.getId()) {

			PreferenceStore preferenceStore = PreferenceStore.getInstance();
			boolean isGSDTranslationEnabled = preferenceStore
					.isGsdTranslationEnabled(SelectLanguageSettingsActivity.this);
			if (isGSDTranslationEnabled == false) {
				yesButtun.setVisibility(View.VISIBLE);
				noButtun.setVisibility(View.GONE);
			} else {
				yesButtun.setVisibility(View.GONE);
				noButtun.setVisibility(View.VISIBLE);
			}
			preferenceStore.setGsdTranslationFlag(this,
					!isGSDTranslationEnabled);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_language_settings_layout);
		// Set before setupViews and loadContent so the selection loadContent makes does not
		// trigger a rebuild.
		initializing = true;

		selectedLanguage = PreferenceStore.getInstance()
				.getSelectedCountryLangKey(
						SelectLanguageSettingsActivity.this);
		originalLanguage = PreferenceStore.getInstance()
				.getSelectedCountryLangKey(
						SelectLanguageSettingsActivity.this);
		activityRef = this;
		setupViews();
		loadContent();
		// Read after loadContent so it reflects the programmatic selection, or 0 for an empty key.
		initialPosition = language_spinner.getSelectedItemPosition();
	}

	/**
	 * Reached after the loader started in run() finishes. The session is reset with the new
	 * language and the progress dialog is dismissed. On the revertOnExit path, the home navigation
	 * is posted to the UI thread and the flag is cleared. finish is called on both paths.
	 */
	@Override
	public void onFinish() {
		AppState.languageChanged = true;
		AppUtils.resetSession(SelectLanguageSettingsActivity.this,
				selectedLanguage);
		if (null != progressDialog) {
			progressDialog.dismiss();
		}

		if (revertOnExit) {
			runOnUiThread(new Runnable() {
				public void run() {
					Navigator.getInstance().openHomeScreen(
							SelectLanguageSettingsActivity.this);
					overridePendingTransition(R.anim.no_animation,
							R.anim.zoom_center_out);
					setResult(Activity.RESULT_OK);
					revertOnExit = false;
				}
			});
		} else {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// you can use the position to get to the chosen name from the array
		selectedLanguage = (String) languageNames.get(position);
		// A user pick switches the locale by the language's direction, re-inflates the layout,
		// rebinds views and repopulates the spinner. loadContent sets initializing before its own
		// setSelection, so the callback that follows only rebinds views.
		if (!initializing) {
			if (LocalizationUtils.isRightToLeft(this, selectedLanguage)) {
				LocalizationUtils.setUrduLocale(this);
			} else {
				LocalizationUtils.resetToDefaultLocale(this);
			}
			setContentView(R.layout.select_language_settings_layout);
			setupViews();
			loadContent();

		} else {
			// A programmatic selection only re-reads the views so their texts use the selected
			// key.
			setupViews();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers this screen with the shared cache manager and status bar, since another
		// screen may have taken them over. It closes if the user has logged out.
		PageCacheManager.getInstance(SelectLanguageSettingsActivity.this)
				.setListener(this);

		AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
		if (AppState.submissionStatusBar != null) {
			AppState.submissionStatusBar
					.attachResendListener(SelectLanguageSettingsActivity.this);
		}
		if (!AppState.isLoggedIn) {
			finish();
		}
	}

	/**
	 * Runs on the thread started in onBackPressed. When there is no network or the app is offline,
	 * it posts a jump to the home screen on the UI thread. Otherwise it loads translations for
	 * selectedLanguage with this as the listener and updates notification tags using the stored
	 * user name.
	 */
	@Override
	public void run() {
		if (!NetworkUtils.isNetworkAvailable(this) || !AppState.isOnline) {
			runOnUiThread(new Runnable() {
				public void run() {
					Navigator.getInstance().openHomeScreen(
							SelectLanguageSettingsActivity.this);
					overridePendingTransition(R.anim.fadein,
							R.anim.zoom_center_out);
					finish();
				}
			});

		} else {
			RemoteConfigLoader config = new RemoteConfigLoader(this);
			config.setListener(this);
			config.loadTranslation(selectedLanguage);

			NotificationDataManager
					.getInstance()
					.updateTags(SelectLanguageSettingsActivity.this,
							AppState.loadSiteDetails(
									SelectLanguageSettingsActivity.this).getUserName());

		}
	}
}
