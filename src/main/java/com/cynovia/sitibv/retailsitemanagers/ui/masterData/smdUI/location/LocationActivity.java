/*
 * Lets the user review and change a site's map coordinates on a Google map, then validates and
 * saves the new position. The site record from AppContext is held in the static locationModel: its
 * latitude and longitude stay the saved position, while its altitude and speed fields carry the
 * pending pin position. Origin copies taken at start-up tell submit whether anything changed.
 * Manual mode (tap the map) and current-location mode move a red edit pin. Submit runs
 * validateLocation on a worker thread and redraws the normal pin once it has saved. Lifecycle
 * callbacks also keep the shared unsent-page status bar, the resend task and a logout timeout in
 * step.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.cache.CacheListener;
import app.cache.PageCacheManager;
import app.config.PreferenceStore;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.StringUtils;
import app.core.TitleBarListener;
import app.model2.Record;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.tasks.ResendTask;
import app.track.QueryParams;
import app.context.AppContext;
import app.views.ViewFinder;
import app.views.ViewFinder2;
import errors.ServiceException;
import app.navigation.BaseActivity;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Acts as its own map-click, location, click, cache and title-bar listener, and as the Runnable
 * started by submitData's worker thread; static members let placeMarker and the dialog callbacks
 * reach the live instance.
 */
@Instrumented
@SuppressLint("NewApi")
public class LocationActivity extends BaseActivity implements GoogleMap.OnMapClickListener, LocationListener, View.OnClickListener, Runnable, CacheListener, TitleBarListener, OnMapReadyCallback {

	/**
	 * Static so the static placeMarker can draw on it; it is only assigned in onMapReady, so
	 * marker and style methods need the map to have loaded first.
	 */
	static GoogleMap googleMap;
	private MapFragment mapFragment;

	/**
	 * Set in initViews; static callers such as placeMarker and the dialog listeners use it to
	 * reach the current screen.
	 */
	private static LocationActivity instance = null;
	/**
	 * Site being edited: latitude/longitude hold the saved position and altitude/speed hold the
	 * pending pin position, which is what submit compares and validates.
	 */
	public static Record locationModel = null;
	private TextView titleText;
	private RelativeLayout tipLayout;
	private LinearLayout tipShadow;
	private TextView tipText;
	private Button submitButton;
	private Button cancelButton;
	private Resources resources;
	private TextView standardStyleText;
	private TextView satelliteStyleText;
	private TextView hybridStyleText;
	private Timer tipTimer;
	/**
	 * Each showTip creates a new timer and task; hideTip and the next showTip cancel the task so
	 * an older timeout cannot hide a newer tip.
	 */
	private TimerTask tipTask;
	private Animation slideDownAnimation;
	private Animation slideUpAnimation;

	/**
	 * Delay before a shown tip hides itself: 6 seconds.
	 */
	private final int tipTimeoutMillis = 6000;
	/**
	 * NONE ignores map taps; PIN (manual) and CURRENT_LOC let onMapClick move the pending pin.
	 */
	private PinMode currentMode;
	/**
	 * The single pin on the map; placeMarker removes the previous one before adding its
	 * replacement.
	 */
	public static Marker pinMarker;
	/**
	 * Crosshair marker left at the pin's spot while editing; null when none is shown.
	 */
	public static Marker crosshairMarker;
	/**
	 * Manual-mode toggle: its tag is "1" while on and "0" while off, and resetToAutomatic sets it
	 * back to "0".
	 */
	private ImageView crosshairView = null;
	/**
	 * Current-location toggle, tagged the same way as the manual one.
	 */
	private ImageView arrowView = null;
	/**
	 * Coordinates the site had when the screen opened; submit treats a pending position equal to
	 * these as nothing to save.
	 */
	private static double originLatitude;
	private static double originLongitude;
	private boolean tipVisible = false;
	private LatLng currentLatLng = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set by validateLocation on the worker thread after saving; run reads it on the UI thread to
	 * decide whether to redraw and confirm.
	 */
	private boolean locationSaved = false;

	/**
	 * Called once the fragment's map loads. It configures gestures and controls, turns on the
	 * my-location layer only if both location permissions are granted, and places the normal pin
	 * at the saved coordinates at zoom 15. locationModel is already set because initViews assigns
	 * it before requesting the map.
	 */
	public void onMapReady(GoogleMap map)
	{

		map.setOnMapClickListener(this);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(true);

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				)
		{
			map.setMyLocationEnabled(true);
		}

		LatLng initialPosition = new LatLng(locationModel.getLatitude(),locationModel.getLongitude());
		Bitmap initialPin = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.shell_pin);
		// Anchor (0.5, 1.0) puts the bottom centre of the pin image on the coordinate, so the
		// pin's tip marks the spot.
		pinMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 1.0f).position(initialPosition).title("").snippet("").icon(BitmapDescriptorFactory.fromBitmap(initialPin)));
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(initialPosition,15));
		// From here on placeMarker and changeMapStyle can use the static map.
		this.googleMap = map;
	}



	/**
	 * PinMode tracks the active edit mode; PinType picks the saved-pin image (NORMAL) or the red
	 * pending-pin image (EDIT).
	 */
	public static enum PinMode {NONE, PIN, CURRENT_LOC};
	public static enum PinType {NORMAL, EDIT};

	public static LocationActivity getInstance() {
		return instance;
	}

	public static double getOriginLatitude() {
		return originLatitude;
	}

	public static double getOriginLongitude() {
		return originLongitude;
	}

	private boolean isTipShowing() {

		return tipVisible;
	}

	private void setMode(PinMode mode) {
		currentMode = mode;
	}

	/**
	 * Wrapper called from the timer's UI-thread runnable and from run.
	 */
	private void hideTipFromActivity() {
		hideTip();
	}

	@Trace
	private void hideTip() {
		// Only acts while a tip is shown, so repeated calls don't replay the slide-up animation;
		// cancelling the task stops a pending timeout from firing later.
		if (tipVisible) {
			if (tipTask != null) {
				tipTask.cancel();
			}
			tipLayout.startAnimation(slideUpAnimation);
			tipLayout.setVisibility(View.GONE);
			tipVisible = false;
		}
	}

	/**
	 * Static bridge used by the submit button's listener.
	 */
	private static void startSubmit(LocationActivity obj) {
		obj.submitData();
	}//end of the method.

	@Trace
	public static void placeMarker(LatLng location, PinType type) {
		Bitmap bitmap = null;

		if (type == PinType.NORMAL) {
			bitmap = BitmapFactoryInstrumentation.decodeResource(instance.getResources(), R.drawable.shell_pin);
		} else if (type == PinType.EDIT) {
			bitmap = BitmapFactoryInstrumentation.decodeResource(instance.getResources(), R.drawable.shell_pin_red);
		}//end of the if.

		MarkerOptions mo = null;
		if (bitmap != null && location != null) {
			mo = new MarkerOptions().anchor(0.5f, 1.0f).position(location)
					.title("")
					.snippet("")
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		}//end of the if.

		pinMarker.remove();
		if (mo != null) {
			pinMarker = googleMap.addMarker(mo);
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(location));
		}//end of the if.
		if (type == PinType.NORMAL) {
			instance.removeCrosshair();
		}//end of the if.
	}//end of the method.


	/**
	 * Starts the New Relic agent with the stored token, log level 1 and crash reporting; skipped
	 * when no token is stored.
	 */
	private void initNewRelic()
	{
		String nr = PreferenceStore.getInstance().getNewRelicKey();
		if (!StringUtils.isEmpty(nr)) {
			NewRelic.withApplicationToken(nr)
					.withLogLevel(1)
					.withCrashReportingEnabled(true)
					.start(LocationActivity.this);
		}
	}


	private void initViews() {
		// Permits every operation on this thread, so blocking work done on the main thread does
		// not trip StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		instance = this;
		resources = getResources();
		crosshairMarker = null;
		currentMode = PinMode.NONE;
		// Must come before the map request below, since onMapReady reads this record.
		locationModel = AppContext.getInstance().getLocationRecord();


		// Taken before any edit so the submit listener can tell whether the pin moved.
		originLatitude = locationModel.getLatitude() ;
		originLongitude = locationModel.getLongitude();

		slideDownAnimation =AnimationUtils.loadAnimation(this, R.anim.slide_down);
		slideUpAnimation =AnimationUtils.loadAnimation(this, R.anim.slide_up);
		crosshairView =(ImageView)findViewById(R.id.locationCrosshair);
		arrowView =(ImageView)findViewById(R.id.locationArrow);

		ViewFinder viewFinder = new ViewFinder(this, this);
		titleText = viewFinder.findTextView(R.id.location_title);
		tipLayout = (RelativeLayout) findViewById(R.id.location_tip_layout);
		tipShadow = (LinearLayout) findViewById(R.id.location_tip_shadow);
		tipText =  viewFinder.findTextView(R.id.location_tip);
		standardStyleText = viewFinder.findStyleTextView(R.id.standardStyle);
		satelliteStyleText = viewFinder.findStyleTextView(R.id.satelliteStyle);
		hybridStyleText = viewFinder.findStyleTextView(R.id.hybridStyle);

		ViewFinder2 viewFinder2 = new ViewFinder2(this, this);
		submitButton = viewFinder2.findButton(R.id.location_submit);
		cancelButton = viewFinder2.findButton(R.id.location_cancel);
		
		// Localized labels are optional: if one lookup throws, that label and the ones after it
		// keep their layout text.
		try{
			standardStyleText.setText(LocalizationUtils.getOthersString(this,"Standard"));
			satelliteStyleText.setText(LocalizationUtils.getOthersString(this,"Satellite"));
			hybridStyleText.setText(LocalizationUtils.getOthersString(this,"Hybrid"));
			cancelButton.setText(LocalizationUtils.getOthersString(this,"Cancel"));
			submitButton.setText(LocalizationUtils.getOthersString(this,"Submit_Button"));
		}catch(Exception e){
		}

		mapFragment =(MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
		mapFragment.getMapAsync(this);


		RelativeLayout headerView = (RelativeLayout) findViewById(R.id.location_header);
		// Zero-length alpha animations with fillAfter act as a fixed opacity: the header stays at
		// 70% and the tip shadow at 20%.
		Animation buttonAnimation = new AlphaAnimation(0.70F, 0.70F);
		buttonAnimation.setDuration(0);
		buttonAnimation.setFillAfter(true);
		headerView.startAnimation(buttonAnimation);

		buttonAnimation = new AlphaAnimation(0.2F, 0.2F);
		buttonAnimation.setDuration(0);
		buttonAnimation.setFillAfter(true);
		tipShadow.startAnimation(buttonAnimation);

		arrowView.bringToFront();
		crosshairView.bringToFront();

		// hideTip does nothing unless tipVisible is true, which it is not on a fresh instance.
		hideTip();
		
		// The pending position starts equal to the saved one, so submitting without moving the pin
		// just goes back.
		locationModel.setAltitude(locationModel.getLatitude());
		locationModel.setSpeed(locationModel.getLongitude());
		
		String hsse_title = LocalizationUtils.getOthersString(this, "hsse_alert_title")+"\n";
		String hsse_text = LocalizationUtils.getOthersString(this, "hsse_alert_text");
		// tipVisible is false after hideTip, so forceHide is false and the safety alert shows for
		// six seconds.
		showTip(hsse_title+hsse_text, tipVisible && currentMode != PinMode.PIN);
	}//end of the method.


	/**
	 * Returns null for a null location, which lets useCurrentLocation fall back from getMyLocation
	 * to findCurrentLocation.
	 */
	private LatLng toLatLng(Location location) {
		LatLng coordinate = null;
		if (location != null) {
			try { coordinate = new LatLng(location.getLatitude(), location.getLongitude()); } catch(Exception e) { e.printStackTrace(); }
		}//end of the if.
		return coordinate;
	}//end of the method.

	/**
	 * Records the pending position in altitude/speed and shows it as the red EDIT pin; the saved
	 * latitude/longitude change only in validateLocation.
	 */
	private void setPinLocation(LatLng latLng) {
		locationModel.setAltitude(latLng.latitude);
		locationModel.setSpeed(latLng.longitude);
		LocationActivity.placeMarker(latLng, PinType.EDIT);
	}//end of the setPinLocation.

	private void removeCrosshair() {
		if (crosshairMarker != null) {
			crosshairMarker.remove();
			crosshairMarker = null;
		}//end of the if.
	}//end of the method.

	/**
	 * Centre anchor (0.5, 0.5) so the cross image is centred on the point, unlike the pin's bottom
	 * anchor.
	 */
	private void addCrosshair(LatLng location) {
		Bitmap crosshair = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.cross);
		MarkerOptions mo = new MarkerOptions().anchor(0.5f, 0.5f).position(location)
				.title("")
				.snippet("")
				.icon(BitmapDescriptorFactory.fromBitmap(crosshair));
		crosshairMarker = googleMap.addMarker(mo);
	}//end of the method.

	@Trace
	private void showTip(String message, boolean forceHide) {
		if (forceHide) {
			hideTip();
		}//end of the if.
		if (!tipVisible) {
			if (tipTask != null) {
				tipTask.cancel();
			}
			tipLayout.setVisibility(View.VISIBLE);
			tipLayout.bringToFront();
			tipLayout.startAnimation(slideDownAnimation);
			tipText.setText(message);
			tipVisible = true;

			tipTimer = new Timer();
			tipTask = new TimerTask() {
				public void run() {
					// Timer threads can't touch views, so hiding is posted to the UI thread; the
					// visibility check skips it if the tip was already hidden.
					LocationActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (LocationActivity.this.isTipShowing()) {
								hideTipFromActivity();
							}//end of the if.
						}
					});
				}
			};
			tipTimer.schedule(tipTask, tipTimeoutMillis);
		}//end of the if.
	}

	/**
	 * Shows a non-cancelable progress dialog and runs this activity's run method on a new thread
	 * to validate and save; run dismisses the dialog.
	 */
	private void submitData() {
		try {
			progressDialog = ProgressDialog.show(this, "", LocalizationUtils.getOthersString(this,"Submit_Data")+"...", false);
			Thread thread = new Thread(this);
			thread.start();
		}catch(Exception e) {
			AppUtils.showError(e, this, true);
		}//end of the try.
	}//end of the method.

	@SuppressLint("InflateParams")//This is used to show the unsent status at the header part.
	protected void showUnsentStatus() {
		PageCacheManager pageCache = PageCacheManager.getInstance(this);
		int cacheCount= pageCache.getPageCount();

		if (AppState.submissionStatusBar != null && PreferenceStore.getInstance().isCaptureCompEnabled(this.getApplicationContext()) == true) {

			AppState.submissionStatusBar.setResendButtonListener(this);
			AppState.submissionStatusBar.setOnClickListener(this);

			if(!AppState.isOnline){

				this.onSyncChanged(false);
			}else{
				String messageDiplayed = LocalizationUtils.getOthersString(this,"unsent_status_onlineUnsentMessage")+" ("+cacheCount+")";
				AppState.submissionStatusBar.setStatusTextView(messageDiplayed);
				if(cacheCount >0){
					AppState.submissionStatusBar.setVisibility(View.VISIBLE);
					AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
				}
			}//end of the if.
		}
	}//end of the method.

	@SuppressWarnings("unused")
	public LatLng findCurrentLocation() {
		LatLng coordinate = null;
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = null;
			Location locationWifi = null; Location locationTower = null;
			LocationManager locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Network use is gated on the app's online flag, not on whether the network provider
			// is enabled.
			boolean isNetworkEnabled = AppState.isOnline;
			if(isGPSEnabled || isNetworkEnabled) {
				if(isNetworkEnabled) {
					// Registers this activity for updates every 60 s or 10 m; the listener
					// callbacks below ignore them, so only the last known location read next is
					// used here. onDestroy removes the registration.
					locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60, 10f, this);
					locationWifi = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					location = (locationWifi == null) ? location : locationWifi;
					coordinate = toLatLng(locationWifi);
				}//end of the if.
				if(isGPSEnabled && location == null) {
					locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000*60,10, this);
					locationTower = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					location = (locationTower == null) ? location : locationTower;
					coordinate = toLatLng(locationTower);
				}//end of the if.
			}else {
				List<String> matching = locationMgr.getProviders(true);
				for (String provider: matching) {
					Location last = null;
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
							) {
						last = locationMgr.getLastKnownLocation(provider);
					}

					// A lower accuracy value is a tighter radius: given fixes of 30 m and 12 m,
					// the 12 m one is kept.
					if (last != null && (location == null || last.getAccuracy() < location.getAccuracy())) {
						location = last;
					}//end of the if.
				}//end of the for.
				if(location == null) {
					return null;
				}//end of the if.
				coordinate = toLatLng(location);
			}//end of the if.
		}catch(Exception e) {
			e.printStackTrace();
		}//end of the try.
		return coordinate;
	}//end of the method.

	/**
	 * Updates requested in findCurrentLocation arrive here and are ignored.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}//end of the method.

	@Override
	public void onProviderDisabled(String provider) {
	}//end of the method.

	@Override
	public void onProviderEnabled(String provider) {
	}//end of the method.

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}//end of the method.

	/**
	 * Runs on the submit worker thread. AppContext.checkLocation compares the origin with the new
	 * coordinates and returns {hasError, locationOK}. No error and OK stores the new
	 * latitude/longitude, saves the site, updates its status and sets locationSaved. No error but
	 * not OK leaves the screen. A reported error changes nothing.
	 */
	public void validateLocation(double latitude,double longitude){

		boolean hasError = true;
		boolean locationOK = false;
		try
		{
			AppContext appContext = AppContext.getInstance();

			boolean[] result = appContext.checkLocation(this, AppContext.getInstance().getLocationRecord().getTitle(), originLatitude, originLongitude, latitude, longitude, AppContext.getInstance().getLocationRecord().getTitle());
			hasError = result[0];
			locationOK = result[1];

		} catch (ServiceException e) {
			// Codes below zero give an empty alert title.
			String errorMessage=(e.getCode() >= 0) ?e.getCode()+"":"";
			AppUtils.showAlert(LocationActivity.getInstance(), errorMessage, e.getErrorMessage());
			return;
		}catch(SocketTimeoutException ee){
			AppUtils.showAlert(LocationActivity.getInstance(), LocalizationUtils.getOthersString(LocationActivity.getInstance(),"communication_error"), LocalizationUtils.getTranslatedString(LocationActivity.getInstance(), "ERRORS", "ERROR_112"));
			return;
		}catch(SSLPeerUnverifiedException se){
			AppUtils.showAlert(LocationActivity.getInstance(), LocalizationUtils.getOthersString(LocationActivity.getInstance(),"communication_error"), LocalizationUtils.getTranslatedString(LocationActivity.getInstance(), "ERRORS", "ERROR_112"));
			return;
		}catch(Exception e) {
			// Other failures show an error and fall through; hasError is still true then, so
			// nothing is saved.
			AppUtils.showError(e, LocationActivity.getInstance(), true);
		}//end of the try.

		if(hasError == false && locationOK == true){

			locationModel.setLatitude(latitude);
			locationModel.setLongitude(longitude);
			AppState.reloadRequired = true;
			AppState.reloadRequired = true;
			// A failed save or status update is only printed; locationSaved is still set, so run
			// still redraws the pin and confirms.
			try{
				AppContext.getInstance().saveSite(LocationActivity.getInstance(),AppContext.getInstance().getLocationRecord().getTitle());
				AppContext.getInstance().updateSiteStatus(LocationActivity.getInstance(),AppContext.getInstance().getLocationRecord().getTitle());
			}catch(Exception e){
				e.printStackTrace();
			}
			locationSaved = true;

		}else if(hasError == false && locationOK == false ){
			LocationActivity.getInstance().onBackPressed();
		}//end of the if.else.
	}

	@Override
	public void onSyncChanged(boolean syncNow) {
		try {
			if (syncNow == false) {
				finish();
				if (AppState.submissionStatusBar != null && PreferenceStore.getInstance().isCaptureCompEnabled(this.getApplicationContext()) == true) {
					PageCacheManager pageCache = PageCacheManager.getInstance(this);
					int cacheCount = pageCache.getPageCount();
					AppState.submissionStatusBar.setVisibility(View.VISIBLE);
					String messageDiplayed = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage") + " (" + cacheCount + ")";
					AppState.submissionStatusBar.setStatusTextView(messageDiplayed);
					AppState.submissionStatusBar.setResendVisibility(View.GONE);
				}//end of the if.
			} else {
				PageCacheManager pageCache = PageCacheManager.getInstance(getApplicationContext());
				int cacheCount = pageCache.getPageCount();
				if (cacheCount > 0) {
					String messageDiplayed = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(LocationActivity.this).getPageCount() + ")";
					AppState.submissionStatusBar.setStatusTextView(messageDiplayed);
					// Captured for the dialog listener, where this would refer to the listener
					// itself.
					final LocationActivity self = this;
					this.runOnUiThread(new Runnable() {
						public void run() {
							AppUtils.showConfirmDialog(getInstance(), LocalizationUtils.getOthersString(getInstance(), "Submit_Q_Title"),
									LocalizationUtils.getOthersString(getInstance(), "Connection_restored_alert"),
									LocalizationUtils.getOthersString(getInstance(), "No"),
									LocalizationUtils.getOthersString(getInstance(), "Yes"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface paramDialogInterface, int paramInt) {
											if(AppState.submissionStatusBar != null){
												AppState.submissionStatusBar.setVisibility(View.VISIBLE);
												String messageDiplayed = LocalizationUtils.getOthersString(getInstance(), "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(getInstance()).getPageCount() + ")";
												AppState.submissionStatusBar.setStatusTextView(messageDiplayed);
												AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
											}
										}
								}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface argo0, int argo1) {
									PageCacheManager pageCache = PageCacheManager.getInstance(self);
									QueryParams[] siteIDArray = pageCache.collectStats(AppState.siteArray);

									AsyncTaskInstrumentation.execute(new ResendTask(getInstance()), siteIDArray);
								}
							});

						}
					});
				} else {
					if(AppState.submissionStatusBar != null)
						AppState.submissionStatusBar.setVisibility(View.GONE);
				}//end of the if.


			}//end of the if.else.
		}catch (Exception ex){

		}
	}//end of the method.

	/**
	 * Picks the map type from the given view's id and swaps the parent's background to the left,
	 * middle or right segment image; other ids change nothing. It uses the static map, so
	 * onMapReady must have run.
	 */
	public void changeMapStyle(View view) {
		LinearLayout parent = (LinearLayout)view.getParent();
        if(view.getId() == R.id.standardStyle) {
			parent.setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_3_left));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}else if(view.getId() == R.id.satelliteStyle) {
			parent.setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_3_middle));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if(view.getId() == R.id.hybridStyle) {
			parent.setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_3_right));
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}//end of the if.
	}//end of the method.

	@Override
	public void onCountChanged(int count) {
		try {

			if (AppState.submissionStatusBar != null) {
				String messageDiplayed = LocalizationUtils.getOthersString(this, "unsent_status_offlineUnsentMessage") + " ("+count+")";
				if(AppState.isOnline){
					messageDiplayed = LocalizationUtils.getOthersString(this, "unsent_status_onlineUnsentMessage") + " (" + count + ")";
				}
				AppState.submissionStatusBar.setStatusTextView(messageDiplayed);
				AppState.submissionStatusBar.setResendVisibility(View.GONE);
				AppState.submissionStatusBar.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}//end of the try.
	}

	@Override
	public void onCancelRequested() {
		onBackPressed();
	}//end of the method.

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED && requestCode == 0) {
			findCurrentLocation();
		}//end of the if.
	}//end of the method.

	@Override
	public void onMapClick(LatLng coord) {
		if (currentMode == PinMode.PIN || currentMode == PinMode.CURRENT_LOC) {
			setPinLocation(coord);
		}//end of the if.
	}//end of the method.

	/**
	 * Back to the initial state: the pending position becomes the saved one again, and the normal
	 * pin is redrawn there, which also clears the crosshair. The tip then hides, the mode returns
	 * to NONE and both toggles turn off.
	 */
	private void resetToAutomatic() {
		locationModel.setAltitude(locationModel.getLatitude());
		locationModel.setSpeed(locationModel.getLongitude());
		LocationActivity.placeMarker(new LatLng(locationModel.getLatitude(), locationModel.getLongitude()), PinType.NORMAL);
		hideTip();
		setMode(PinMode.NONE);
		arrowView.setBackgroundDrawable(resources.getDrawable(R.drawable.map_automatic_btn_off));
		arrowView.setTag("0");
		crosshairView.setBackgroundDrawable(resources.getDrawable(R.drawable.map_manual_btn_off));
		crosshairView.setTag("0");
	}//end of the method.

	/**
	 * Toggle for manual mode; any active current-location mode is reset first. A tag of "1" turns
	 * manual mode off. A tag of "0" removes the pin, leaves a crosshair at its spot and enters PIN
	 * mode, so map taps place the pending pin. Localized tip text falls back to string resources
	 * when the lookup throws.
	 */
	public void movePin(View view) {
		if (arrowView.getTag().toString().equals("1")) {
			resetToAutomatic();
		}//end of the if.
		if (view.getTag().toString().equals("1")) {
			resetToAutomatic();
		}//end of the if.
		else if (view.getTag().toString().equals("0")) {

			pinMarker.remove();
			if (crosshairMarker==null){
				instance.addCrosshair(pinMarker.getPosition());
			}//end of the if.

				String manualMessageText = null;
				String moveManMessageText = null;
				try {
					manualMessageText = LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManualMode) + "\n" + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManModeMsg) + "\n " + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManModeMsg3);
					moveManMessageText = LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManModeMsg3);

				} catch (Exception e) {
					e.printStackTrace();
				}

				if(manualMessageText == null){
					manualMessageText = resources.getString(R.string.location_tip_manual_title) + "\n" + resources.getString(R.string.location_tip_manual_message);
				}//end of the if.
				if (moveManMessageText == null) {
					moveManMessageText = resources.getString(R.string.location_tip_manual_message_submit);
				}//end of the if.
				showTip(manualMessageText, tipVisible && currentMode != PinMode.PIN);
				currentMode = PinMode.PIN;
				view.setBackgroundDrawable(resources.getDrawable(R.drawable.map_manual_btn_on));
				view.setTag("1");
		}//end of the if.
	}//end of the method.

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}//end of the onBackPressed.

	@Override
	public void onClick(View v) {
		if(AppState.submissionStatusBar != null){
			if(v.getId() == AppState.submissionStatusBar.getResendImageButton().getId() || v.getId() == AppState.submissionStatusBar.getId()){
				if(AppState.isOnline)
				{
					PageCacheManager pageCache = PageCacheManager.getInstance(this);
					QueryParams[] siteIDArray = pageCache.collectStats(AppState.siteArray);
					AsyncTaskInstrumentation.execute(new ResendTask(this), siteIDArray);
				}
			}//end of the if.
		}


	}//end of the method.

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initNewRelic();
		setContentView(R.layout.location);

		try {
			initViews();
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			String title = b.getString(Constants.titleKey);
			titleText.setText(title);

			submitButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Exact comparison of pending speed/altitude with the origin: a pin never
					// moved, or reset to automatic, just goes back without submitting.
					if(LocationActivity.getOriginLongitude()==locationModel.getSpeed() && LocationActivity.getOriginLatitude()==locationModel.getAltitude()){
						LocationActivity.getInstance().onBackPressed();
					}else{
						LocationActivity.startSubmit(LocationActivity.this);
					}//end of the if.
				}//end of the method.
			});//end of the OnClickListener block.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LocationActivity.getInstance().onBackPressed();
				}
			});			
		}catch(Exception e) {
		}//end of try.

		showUnsentStatus();
	}//end of the onCreate.

	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		if (googleMap != null && ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				)
		{
			googleMap.setMyLocationEnabled(false);
		}

		super.onDestroy();
	}//end of the onDestroy.

	@Override
	protected void onPause(){
		super.onPause();
		// Clears the app-wide current activity; onResume sets it again.
		MyApplication.getInstance().setCurrentActivity(null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		// Leaves if the user is logged out or the app is offline, though the rest of this method
		// still runs. It registers as the page-cache listener and stores this layout's status bar
		// in AppState, replacing any earlier screen's bar.
		super.onResume();
		if(PreferenceStore.getInstance().isLoggedOut(this))
		{
			finish();
		}

		if(AppState.isOnline == false){
			onBackPressed();
		}
		PageCacheManager.getInstance(this).setListener(this);
		AppState.submissionStatusBar= (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);

		if(AppState.submissionStatusBar  != null){
			AppState.submissionStatusBar.attachResendListener(this);

		}
		MyApplication.getInstance().setCurrentActivity(this);
	}//end of the onResume.
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	protected void onStart() {
		// Logout timeout: onStop stores when the screen stopped. If that time is set and at least
		// AppState.updateIntervalMillis has passed, the login screen opens on a cleared task; with
		// an interval of 600000 ms, stopping at t and restarting at t + 600000 sends the user to
		// login. The stored time is reset to 0 either way.
		long logoutSession = PreferenceStore.getInstance().getLogoutSession(this);
		long currentSession = System.currentTimeMillis();
		if(logoutSession != 0)
		{		
			if(currentSession - logoutSession >= AppState.updateIntervalMillis)
			{
				PreferenceStore.getInstance().setLogoutSession(this, 0);
				Intent intentNew = new Intent(this, LoginActivity.class);
				intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentNew);
			}
			PreferenceStore.getInstance().setLogoutSession(this, 0);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		long logoutSession = PreferenceStore.getInstance().getLogoutSession(this);
		// Keeps the earliest stop time: a stored positive value is not overwritten.
		if (logoutSession <= 0){
			PreferenceStore.getInstance().setLogoutSession(this, System.currentTimeMillis());
		}
		super.onStop();
	}

	@Override//Runnable.
	public void run() {
		locationSaved = false;
		try
		{

			validateLocation(locationModel.getAltitude(), locationModel.getSpeed());
		}
		catch(Exception e)
		{
		}//end of the try.
		try
		{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if (!locationSaved) {
							return;
						}
						// The pin is redrawn at the pending coordinates once validateLocation has
						// saved them.
						LocationActivity.placeMarker(new LatLng(locationModel.getAltitude(), locationModel.getSpeed()), PinType.NORMAL);
						hideTipFromActivity();
						setMode(PinMode.NONE);
						AppState.reloadRequired = true;
						AppUtils.showAlertAndGoBack(LocationActivity.getInstance(),LocalizationUtils.getOthersString(LocationActivity.getInstance(),"Confirm_Title") , LocalizationUtils.getOthersString(LocationActivity.getInstance(),"Confirm_Msg"), LocalizationUtils.getOthersString(LocationActivity.getInstance(),"Ok"));
					}catch(Exception e){

					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}

		progressDialog.dismiss();
	}

	/**
	 * Toggle for current-location mode; any active manual mode is reset first. Tag "1" turns this
	 * mode off. Tag "0" takes the map's my-location fix, or findCurrentLocation's if that is null,
	 * moves the pending pin there and enters CURRENT_LOC, where taps can still adjust it.
	 */
	public void useCurrentLocation(View view) {
		if (crosshairView.getTag().toString().equals("1")) {
			resetToAutomatic();
		}//end of the if.
		if (view.getTag().toString().equals("1")) {
			resetToAutomatic();
		}//end of the if.
		else if (view.getTag().toString().equals("0")) {
			currentLatLng = toLatLng(googleMap.getMyLocation());
			if (currentLatLng == null) {
				currentLatLng = findCurrentLocation();
			}//end of the if.
			if (currentLatLng != null) {

				// The crosshair marks the pin's current spot before it moves, unless one is
				// already shown.
				if (crosshairMarker==null){
					instance.addCrosshair(pinMarker.getPosition());
				}//end of the if.

				setPinLocation(currentLatLng);
				String autoMessageText = null;
				try {
					autoMessageText = LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesAutoMode) + "\n" + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesAutoModeMsg) + "\n " + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesAutoModeMsg2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				showTip(autoMessageText, tipVisible && currentMode != PinMode.CURRENT_LOC);
				currentMode = PinMode.CURRENT_LOC;
				view.setBackgroundDrawable(resources.getDrawable(R.drawable.map_automatic_btn_on));
				view.setTag("1");
			}else {
				// No fix anywhere: offers to open the system location settings with request code
				// 0, which onActivityResult checks on return.
				AppUtils.showConfirmDialog(instance, LocalizationUtils.getOthersString(this,ConfigKeys.locationTitle),LocalizationUtils.getOthersString(this,ConfigKeys.locationMsg1),LocalizationUtils.getOthersString(this,"Cancel"), LocalizationUtils.getOthersString(this,"settings"),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						instance.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					}//end of the method.            	 
				});
			}//end of the if.else.
		}//end of the if.else if.else.
	}//end of the method.
}//end of the LocationActivity.
