/*
 * Runs the location step of adding a competitor site: a map on which the user confirms or changes
 * the site's coordinates before going on to ranking or submitting. Coordinates live in the static
 * sharedSite RouteTrack, which keeps a stored latitude/longitude apart from a selected pair. Map
 * taps and the mode buttons change the selected pair, and the Submit, Previous and coordinates
 * buttons copy it into the stored pair. The map arrives asynchronously, so placeMarker,
 * changeMapStyle and the mode buttons rely on onMapReady having set googleMap and currentMarker.
 * Final submission runs run() on a worker thread, while lifecycle callbacks keep the
 * unsent-submission status bar and a session timeout up to date.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.newrelic.agent.android.NewRelic;
import com.cynovia.sitibv.retailsitemanager.MyApplication;
import com.cynovia.sitibv.retailsitemanager.R;
import app.tasks.ResendTask;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import app.cache.CacheListener;
import app.cache.PageCacheManager;
import app.config.PreferenceStore;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppUtils;
import app.manager.AppManager;
import app.model.SiteRecord;
import app.navigation.Navigator;
import app.permissions.PermissionManager;
import app.site.manager.SiteRepository;
import app.track.RouteTrack;
import app.views.ButtonFinder;
import app.views.ViewFinder;
import errors.ApiException;
import app.core.AppState;
import app.core.StringUtils;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * CmdAddLocationActivity, this activity is responsible for location step of
 * competitor site master data feature
 */
public class CmdAddLocationActivity extends FragmentActivity
        implements CacheListener, GoogleMap.OnMapClickListener, LocationListener,
        View.OnClickListener, Runnable, OnMapReadyCallback {

    /**
     * Current site being edited, shared by the click handlers, the map callbacks and static
     * placeMarker. It carries a stored latitude/longitude and a separate selected pair, which
     * becomes the stored pair only when Submit, Previous or Enter coordinates is pressed.
     */
    public static RouteTrack sharedSite;
    /**
     * Site pin on the map. placeMarker always removes it first, so onMapReady must have set it
     * before any call.
     */
    public static Marker currentMarker;
    /**
     * Marker left at the earlier pin position while PIN or CURRENT_LOC mode is on, and null when
     * absent. initViews resets it to null because the static value outlives an activity instance.
     */
    public static Marker crosshairMarker;
    /**
     * Set in initViews; static placeMarker and the anonymous listeners reach the activity through
     * it.
     */
    private static CmdAddLocationActivity instance;
    /**
     * Null until the end of onMapReady, so style changes and marker moves work only after the map
     * has loaded.
     */
    static GoogleMap googleMap;
    /**
     * Fallback coordinates used when no fix is found. Nothing in this class assigns them, so they
     * stay 0.0.
     */
    private static double defaultLatitude;

    private static double defaultLongitude;

    private MapFragment mapFragment;
    private ImageView crosshairView = null;
    private ImageView arrowView = null;

    private Button cancelButton;
    private Button submitButton;
    private Button previousButton;
    private Resources resources;
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    /**
     * True while the tip banner is visible; showTip and hideTip check it so that neither acts
     * twice in a row.
     */
    private boolean tipShowing = false;
    /**
     * First fix from findLocation during initViews, used only to seed the selected coordinates.
     */
    private LatLng initialLatLng;
    private LatLng selectedLatLng = null;
    /**
     * Shown while the worker thread submits the site; every outcome in run() dismisses it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Timer and pending task that hide the tip 6 seconds after it appears. hideTip cancels the
     * task so that a stale hide does not follow a manual one.
     */
    private Timer timer;
    private TimerTask hideTask;

    private TextView standardStyleView;
    private TextView satelliteStyleView;
    private TextView hybridStyleView;
    private TextView titleText;
    private TextView tipText;

    private Button coordinatesButton;

    private RelativeLayout tipLayout;
    private LinearLayout tipShadow;

    /**
     * Current map selection mode. onMapClick moves the pin only in PIN or CURRENT_LOC, never in
     * NONE.
     */
    private LocationMode locationMode;
    /**
     * Set by onMapReady when no fix at all was available and the defaults were stored.
     */
    private boolean locationUnavailable;
    /**
     * True when a ranking step follows this one, false when Submit here is the final submission.
     */
    private boolean nextStep = true;

    FirebaseAnalytics analytics;

    /**
     * @see FragmentActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handles permissions, the step title, the four bottom buttons and the location-settings
        // prompt; the map itself is set up later in onMapReady.
        super.onCreate(savedInstanceState);

        // Runs before setContentView and does nothing when no token is stored.
        initNewRelic();

        setContentView(R.layout.cmd_add_loction_layout);
        initAnalytics();

        // Cleared before the permission scan, so it ends true only when some site passes the
        // per-site check below.
        nextStep = false;
        // The same permission code is checked first globally and then for each site of the
        // signed-in user. Both checks must pass for the ranking step to be offered.
        boolean isEnable = PermissionManager.getInstance(this).hasPermission(524288);

        sharedSite = AppManager.getInstance().getCurrentSite();

        if (isEnable) {
            List<SiteRecord> items = SiteRepository.getInstance().getSiteRecords(this,
                    PreferenceStore.getInstance().getUsername(this));
            // Stops at the first site that has the permission; an empty site list leaves nextStep
            // false.
            for (SiteRecord moduleItem : items) {
                SiteRecord moduleEntry = moduleItem;
                if (PermissionManager.getInstance(this).hasPermissionForSite(524288, moduleEntry.getSiteCode())) {
                    nextStep = true;
                    break;
                }
            }
            // For example, a granted global permission with no matching site gives isEnable false
            // and nextStep false, so this becomes the last of two steps.
            isEnable = isEnable && nextStep;
        }

        try {
            // Must come after the nextStep decision, because initViews labels the Submit button
            // Next or Finish from it.
            initViews();

            // This screen is always step 2. With the ranking step the red prefix reads "2/3:",
            // otherwise "2/2:".
            int maxSteps = isEnable ? 3 : 2;
            titleText.setText(Html.fromHtml("<font COLOR=\"RED\">" + LocalizationUtils.getOthersString(this, "cmd_step") +
                    " 2/" + maxSteps + ": </font>" + LocalizationUtils.getOthersString(this, "Location")));

            // On touching the Submit button
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The track is saved before the selected coordinates are copied into the
                    // stored pair below.
                    AppManager.getInstance().saveTrack(sharedSite);
                    if (nextStep) {
                        sharedSite.setLongitude(sharedSite.getSelectedLongitude());
                        sharedSite.setLatitude(sharedSite.getSelectedLatitude());
                        // Moves on to the ranking step with the selected coordinates now stored.
                        Navigator.getInstance().openCmdAddRanking(instance);
                    } else {
                        sharedSite.setLongitude(sharedSite.getSelectedLongitude());
                        sharedSite.setLatitude(sharedSite.getSelectedLatitude());
                        // Shows a progress dialog that run() closes when the submission ends,
                        // whether it succeeds or fails.
                        progressDialog = ProgressDialog.show(instance, "", LocalizationUtils.getOthersString(instance, "Submit_Data")
                                + "...", false);
                        // Starts this activity's run() on a new thread, so the submission call
                        // happens off the UI thread.
                        new Thread(instance).start();
                    }
                }
            });

            coordinatesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the selected pair into the stored pair and saves the track before
                    // opening the coordinates entry screen with argument 2.
                    sharedSite.setLongitude(sharedSite.getSelectedLongitude());
                    sharedSite.setLatitude(sharedSite.getSelectedLatitude());
                    AppManager.getInstance().saveTrack(sharedSite);
                    Navigator.getInstance().openCmdAddCoordinates(instance, 2);
                }
            });

            // On touching the Cancel button
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the competitor list with a zoom-out transition and finishes this
                    // screen. The selected coordinates are not copied into the stored pair.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Navigator.getInstance().openCompetitorSiteMasterDataList(instance);
                            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                        }
                    });
                    finish();
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Keeps the selection when going back by first making it the stored pair.
                    sharedSite.setLongitude(sharedSite.getSelectedLongitude());
                    sharedSite.setLatitude(sharedSite.getSelectedLatitude());
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            // An exception during setup is only printed. Listeners not yet attached when it
            // happened stay unattached, and the status refresh and dialog below still run.
            e.printStackTrace();
        }
        refreshSubmissionStatus();

        // Offers the system location settings screen. Cancel does nothing, and the settings
        // request uses code 0, which onActivityResult watches.
        if (locationUnavailable) {
            AppUtils.showConfirmDialog(instance,
                    LocalizationUtils.getOthersString(this, ConfigKeys.locationTitle),
                    LocalizationUtils.getOthersString(this, ConfigKeys.locationMsg1),
                    LocalizationUtils.getOthersString(this, "Cancel"),
                    LocalizationUtils.getOthersString(this, "settings"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            instance.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        }
                    });
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // Normal map with all gestures but no zoom controls, my-location button or compass. Taps
        // go to onMapClick, and the my-location dot is shown.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.setOnMapClickListener(this);
        map.setMyLocationEnabled(true);

        LatLng currentLocation;
        RouteTrack existingDetails = sharedSite;
        // Stored coordinates are reused only when both are non-zero. For example, latitude 0 with
        // longitude 4.9 counts as unset and triggers a new fix.
        if (existingDetails != null && existingDetails.getLatitude() != 0
                && existingDetails.getLongitude() != 0) {
            currentLocation = new LatLng(sharedSite.getLatitude(), sharedSite.getLongitude());
        } else {
            // If a fix is found it becomes the stored location. If not, the defaults are stored,
            // the camera goes to (0,0) and locationUnavailable is raised.
            currentLocation = findLocation();
            if (currentLocation != null) {
                sharedSite.setLongitude(currentLocation.longitude);
                sharedSite.setLatitude(currentLocation.latitude);
                locationUnavailable = false;
            } else {
                sharedSite.setLongitude(defaultLongitude);
                sharedSite.setLatitude(defaultLatitude);
                currentLocation = new LatLng(0, 0);
                locationUnavailable = true;
            }
        }
        // Persists whichever stored location was chosen above.
        AppManager.getInstance().saveTrack(sharedSite);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cmd_map_pin);
        // Anchor (0.5, 1) puts the bottom centre of the pin image on the coordinate, so the pin's
        // tip marks the site.
        currentMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 1).position(currentLocation).title("")
                .snippet("")
                .icon(BitmapDescriptorFactory.fromBitmap(bmp)));

        // Animates to zoom level 15 around the chosen location.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15f));
        // Assigned only after the first marker exists, so placeMarker's unconditional
        // currentMarker.remove() has a marker to remove.
        googleMap = map;

        sharedSite = AppManager.getInstance().getCurrentSite();
        // Re-reads the current site and selects its stored coordinates. This seeds the selected
        // pair and, through placeMarker, replaces the pin just added with an EDIT-style one.
        selectLocation(new LatLng(sharedSite.getLatitude(), sharedSite.getLongitude()));
    }

    @Override
    public void onMapClick(LatLng point) {
        // Taps are ignored in NONE mode, so the pin moves only after the user turns on the
        // manual-pin or current-location button.
        if (locationMode == LocationMode.PIN
                || locationMode == LocationMode.CURRENT_LOC) {
            selectLocation(point);
        }
    }

    // place site marker in the map and center the view on the new location
    public static void placeMarker(LatLng latLng, MarkerStyle markerStyle) {

        // Both styles use the same pin image. A null style leaves bmp null, which removes the pin
        // without adding a new one.
        Bitmap bmp = null;
        if (markerStyle == MarkerStyle.NORMAL) {
            bmp = (BitmapFactory.decodeResource(instance.getResources(),
                    R.drawable.cmd_map_pin));
        } else if (markerStyle == MarkerStyle.EDIT) {
            bmp = (BitmapFactory.decodeResource(instance.getResources(),
                    R.drawable.cmd_map_pin));
        }

        MarkerOptions markerOptions = null;
        // A null latLng also leaves markerOptions null.
        if (bmp != null && latLng != null) {
            markerOptions = new MarkerOptions().anchor(0.5f, 1).position(latLng)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp));
        }
        // The old pin is always removed, even when no new one can be built; in that case
        // currentMarker still refers to the removed marker.
        currentMarker.remove();

        if (markerOptions != null) {
            currentMarker = googleMap.addMarker(markerOptions);
            // The camera pans at the current zoom, unlike the zoom-15 move in onMapReady.
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }

        // Only NORMAL, which the reset uses, removes the crosshair. EDIT keeps it so the earlier
        // position stays visible.
        if (markerStyle == MarkerStyle.NORMAL) {
            instance.removeCrosshair();
        }

    }

    /**
     * Initializes new relic reporting. Reads the app token from the session
     * settings and starts the new relic activity tracing.
     */
    private void initNewRelic() {
        // Skipped when the stored token is empty; otherwise the agent starts with log level 1 and
        // crash reporting on.
        String n_token = PreferenceStore.getInstance().getNewRelicKey();
        if (!StringUtils.isEmpty(n_token)) {
            NewRelic.withApplicationToken(n_token).withLogLevel(1)
                    .withCrashReportingEnabled(true).start(this);
        }
    }

    private void initAnalytics() {
        // onResume fetches it again.
        analytics = MyApplication.getInstance().getAnalytics();
    }

    // Hide the alert tip message from the bottom screen
    private void hideTip() {
        if (tipShowing) {
            // Cancels the scheduled auto-hide so it does not fire after this manual hide.
            if (hideTask != null) {
                hideTask.cancel();
            }
            // Plays the slide-up animation and hides the layout at once.
            tipLayout.startAnimation(slideUpAnimation);
            tipLayout.setVisibility(View.GONE);
            tipShowing = false;
        }
    }

    @SuppressLint("NewApi")
    private void initViews() {
        // Replaces this thread's StrictMode policy with one that permits every operation, so disk
        // and network calls on the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Must be set before anything reaches placeMarker or a listener that uses instance.
        instance = this;
        resources = getResources();
        // Statics survive from an earlier instance of this screen, so the crosshair reference is
        // cleared here and the mode starts at NONE.
        crosshairMarker = null;
        locationMode = LocationMode.NONE;

        ViewFinder viewFinder = new ViewFinder(this, this);
        sharedSite = AppManager.getInstance().getCurrentSite();
        // Besides returning a fix, findLocation registers this activity for location updates,
        // which onDestroy removes.
        initialLatLng = findLocation();

        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);

        crosshairView = (ImageView) findViewById(R.id.locationCrosshair);
        arrowView = (ImageView) findViewById(R.id.locationArrow);

        titleText = viewFinder.findTextView(R.id.location_title);
        tipLayout = (RelativeLayout) findViewById(R.id.location_tip_layout);
        tipShadow = (LinearLayout) findViewById(R.id.location_tip_shadow);
        tipText = viewFinder.findTextView(R.id.location_tip);

        standardStyleView = viewFinder.findOptionView(R.id.standardStyle);
        satelliteStyleView = viewFinder.findOptionView(R.id.satelliteStyle);
        hybridStyleView = viewFinder.findOptionView(R.id.hybridStyle);

        ButtonFinder buttonFinder = new ButtonFinder(this, this);
        submitButton = buttonFinder.findButton(R.id.location_submit);
        cancelButton = buttonFinder.findButton(R.id.location_cancel);
        previousButton = buttonFinder.findButton(R.id.location_pervious);
        coordinatesButton = buttonFinder.findButton(R.id.cmd_coordinates);

        try {
            // Localized labels. A failed lookup is ignored, and the remaining labels keep their
            // layout text.
            standardStyleView.setText(LocalizationUtils.getOthersString(this, "Standard"));
            satelliteStyleView.setText(LocalizationUtils.getOthersString(this, "Satellite"));
            hybridStyleView.setText(LocalizationUtils.getOthersString(this, "Hybrid"));

            cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
            // Next when a ranking step follows, Finish when this step submits.
            if (nextStep)
                submitButton.setText(LocalizationUtils.getOthersString(this, "Next_Button"));
            else
                submitButton.setText(LocalizationUtils.getOthersString(this, "Finish_Button"));
            previousButton.setVisibility(View.VISIBLE);
            previousButton.setText(LocalizationUtils.getOthersString(this, "Previous_Button"));
            coordinatesButton.setText(LocalizationUtils.getOthersString(this, "Enter_coordinates"));
        } catch (Exception e) {
        }

        // The map loads asynchronously and is passed to onMapReady later.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.location_header);

        // Equal start and end alpha with zero duration and fill-after keeps the header at 70%
        // opacity for good; the tip shadow below is held at 20%.
        AlphaAnimation alphaUp = new AlphaAnimation(0.7f, 0.7f);
        alphaUp.setDuration(0);
        alphaUp.setFillAfter(true);

        headerLayout.startAnimation(alphaUp);

        AlphaAnimation tipShadowAlphaUp = new AlphaAnimation(0.2f, 0.2f);
        tipShadowAlphaUp.setDuration(0);
        tipShadowAlphaUp.setFillAfter(true);

        tipShadow.startAnimation(tipShadowAlphaUp);

        // Keeps the two mode buttons above the map fragment.
        arrowView.bringToFront();
        crosshairView.bringToFront();

        // Does nothing on a fresh screen because tipShowing starts false.
        hideTip();

        // Seeds the selected pair before the map is ready, from the initial fix or from the
        // defaults.
        if (initialLatLng != null) {
            sharedSite.setSelectedLatitude(initialLatLng.latitude);
            sharedSite.setSelectedLongitude(initialLatLng.longitude);
        } else {
            sharedSite.setSelectedLatitude(defaultLatitude);
            sharedSite.setSelectedLongitude(defaultLongitude);
        }

        // The animate flag is false because hideTip just ran, so the alert tip slides in directly
        // and hides itself after 6 seconds.
        showTip(LocalizationUtils.getOthersString(this, "hsse_alert_title") + "\n" + LocalizationUtils.getOthersString(this, "hsse_alert_text"),
                tipShowing && locationMode != LocationMode.PIN);

    }

    // Helper method to convert Location to LatLng
    private LatLng toLatLng(Location location) {
        // Returns null for a null location; any exception is printed and also gives null.
        LatLng latLng = null;
        try {
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latLng;
    }

    // When any location has been selected, set coordinates and add marker
    private void selectLocation(LatLng desination) {
        // Only the selected pair changes; the stored coordinates stay as they are until a button
        // copies them.
        sharedSite.setSelectedLatitude(desination.latitude);
        sharedSite.setSelectedLongitude(desination.longitude);
        placeMarker(desination, MarkerStyle.EDIT);
    }

    // Remove the crosshair marker from the map
    private void removeCrosshair() {
        // Once the reference is null, further calls do nothing.
        if (crosshairMarker != null) {
            crosshairMarker.remove();
            crosshairMarker = null;
        }
    }

    // Add the crosshair marker to the map
    private void addCrosshair(LatLng desination) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cross);
        // Centre anchor (0.5, 0.5) puts the middle of the cross image on the point, unlike the
        // pin's bottom anchor.
        MarkerOptions crosshairOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(desination).title("")
                .snippet("")
                .icon(BitmapDescriptorFactory.fromBitmap(bmp));

        // Replaces the reference without removing an earlier crosshair, so callers add one only
        // when crosshairMarker is null.
        crosshairMarker = googleMap.addMarker(crosshairOptions);
    }

    private void showTip(String title, boolean animate) {
        // Hide the tip currently shown before showing the new one
        if (animate) {
            hideTip();
        }
        // When a tip is already visible and animate is false, the call does nothing and the old
        // text stays.
        if (!tipShowing) {

            // Cancels any pending hide before the new one is scheduled.
            if (hideTask != null) {
                hideTask.cancel();
            }

            tipLayout.setVisibility(View.VISIBLE);
            tipLayout.bringToFront();
            tipLayout.startAnimation(slideDownAnimation);

            tipText.setText(title);

            tipShowing = true;

            // A new Timer is created for each tip. The task runs on the timer thread and posts
            // hideTip to the UI thread.
            timer = new Timer();
            hideTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tipShowing) {
                                hideTip();
                            }
                        }
                    });
                }
            };
            // For example, a tip shown now disappears 6000 ms later unless hideTip runs first.
            timer.schedule(hideTask, 6000L);
        }
    }

    /**
     * refreshSubmissionStatus
     * <p>
     * Shows the submission status details on the screen if there are any
     */
    protected void refreshSubmissionStatus() {

        // Counts cached unsent pages first. Nothing is shown unless the global status bar exists
        // and competitor capture is enabled.
        int unsentActivitiesCount = PageCacheManager.getInstance(this).getPageCount();
        if (AppState.submissionStatusBar != null) {
            if (PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {
                AppState.submissionStatusBar.setResendButtonListener(this);
                AppState.submissionStatusBar.setOnClickListener(this);
                // Offline handling goes to onSyncChanged(false), which also finishes this
                // activity.
                if (!AppState.isOnline) {
                    onSyncChanged(false);
                } else {
                    // Online text reads like "<unsent message> (3)". The bar and resend button
                    // become visible only when the count is above zero; otherwise their visibility
                    // is left unchanged.
                    String statusMessage = LocalizationUtils.getOthersString(CmdAddLocationActivity.this,
                            "unsent_status_onlineUnsentMessage")
                            + " (" + unsentActivitiesCount + ")";
                    AppState.submissionStatusBar.setStatusTextView(statusMessage);
                    if (unsentActivitiesCount > 0) {
                        AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                        AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // Get current Latitude and Longitude coordinates information
    public LatLng findLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;
        Location location = null;
        LatLng result = null;
        try {
            manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS counts as available when its provider is enabled. Network availability comes
            // from the app's online flag, not from the network provider's state.
            isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            isNetworkEnabled = AppState.isOnline;

            if (!isGPSEnabled && !isNetworkEnabled) {

                // With neither source, it picks among enabled providers the last known fix with
                // the smallest accuracy radius. For example, fixes with accuracy 30 and 12 give
                // the 12 one; with no fix at all it returns null.
                List<String> providers = manager.getProviders(true);
                for (String provider : providers) {

                    Location tmpLocation = manager.getLastKnownLocation(provider);
                    if (tmpLocation != null) {
                        if (location == null) {
                            location = tmpLocation;
                        }
                        if (tmpLocation.getAccuracy() < location.getAccuracy()) {
                            location = tmpLocation;
                        }
                    }
                }
                if (location == null) {
                    return null;
                } else {
                    result = toLatLng(location);
                }
            } else {
                if (isNetworkEnabled) {
                    // Requests updates every 60000 ms or 10 metres with this activity as listener.
                    // The immediate result comes from the last known network fix.
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                    location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        result = toLatLng(location);
                    }
                }
                if (isGPSEnabled) {
                    // GPS is consulted only if the network gave no fix. Without a last GPS fix the
                    // result is (0,0), which callers treat as a found location.
                    if (location == null) {
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                        location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            result = toLatLng(location);
                        } else {
                            result = new LatLng(0, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing location permission, is printed, and whatever
            // result was set so far is returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @see CacheListener#onSyncChanged(boolean)
     */
    @Override
    public void onSyncChanged(boolean connected) {
        try {
            // Offline: this screen finishes, and the bar shows the offline unsent count with the
            // resend button hidden.
            if (!connected) {
                finish();
                if (AppState.submissionStatusBar != null) {

                    if (PreferenceStore.getInstance().isCaptureCompEnabled(getApplicationContext())) {
                        AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                        String message = LocalizationUtils.getOthersString(CmdAddLocationActivity.this, "unsent_status_offlineUnsentMessage") + " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                        AppState.submissionStatusBar.setStatusTextView(message);
                        AppState.submissionStatusBar.setResendVisibility(View.GONE);
                    }
                }
            } else {
                // Online with unsent pages: updates the text, then asks on the UI thread whether
                // to send the pages now.
                int unsentCount = PageCacheManager.getInstance(getApplicationContext()).getPageCount();
                if (unsentCount > 0) {
                    String message = LocalizationUtils.getOthersString(CmdAddLocationActivity.this, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(this).getPageCount() + ")";
                    AppState.submissionStatusBar.setStatusTextView(message);
                    final Activity activity = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showConfirmDialog(instance, LocalizationUtils
                                            .getOthersString(instance, "Submit_Q_Title"),
                                    LocalizationUtils.getOthersString(instance,
                                            "Connection_restored_alert"), LocalizationUtils
                                            .getOthersString(instance, "No"), LocalizationUtils
                                            .getOthersString(instance, "Yes"),
                                    new DialogInterface.OnClickListener() {

                                        // The first listener, paired in argument order with "No",
                                        // leaves the pages cached and shows the bar with its
                                        // resend button.
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (AppState.submissionStatusBar != null) {
                                                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
                                                String message = LocalizationUtils.getOthersString(instance, "unsent_status_onlineUnsentMessage") + " (" + PageCacheManager.getInstance(instance)
                                                        .getPageCount() + ")";
                                                AppState.submissionStatusBar.setStatusTextView(message);
                                                AppState.submissionStatusBar.setResendVisibility(View.VISIBLE);
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // The second listener, paired with "Yes", logs the
                                            // resend event and starts ResendTask on the stats
                                            // collected for AppState.siteArray.
                                            Bundle params = new Bundle();
                                            params.putString("category", "Competitors");
                                            params.putString("action", "Saved change submitted - from offline to online");
                                            params.putString("label", sharedSite.label2);
                                            analytics.logEvent("androidEvents", params);
                                            new ResendTask(instance).execute(PageCacheManager.getInstance
                                                    (activity)
                                                    .collectStats(AppState.siteArray));
                                        }
                                    });
                        }
                    });
                } else {
                    // With nothing unsent the bar is hidden. Exceptions in any branch are
                    // swallowed.
                    if (AppState.submissionStatusBar != null) {
                        AppState.submissionStatusBar.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Method for change map style onclick.
     *
     * @param v the selected style tab
     */
    public void changeMapStyle(View v) {
        // The tab group's background image marks the chosen tab, and ids other than the three
        // style views change nothing. Requires googleMap, which onMapReady sets.
        LinearLayout segmented_group = (LinearLayout) v.getParent();
        if (v.getId() == R.id.standardStyle) {
            segmented_group
                    .setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_3_left));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (v.getId() == R.id.satelliteStyle) {
            segmented_group
                    .setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_3_middle));
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (v.getId() == R.id.hybridStyle) {
            segmented_group
                    .setBackgroundDrawable(resources.getDrawable(R.drawable.tabs_3_right));
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }


    // Location updates are not handled here
    @Override
    public void onLocationChanged(final Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * @see CacheListener#onCountChanged(int)
     */
    @Override
    public void onCountChanged(int unsentActivitiesCount) {
        try {
            if (AppState.submissionStatusBar != null) {
                // Builds the offline message first and swaps in the online one when online. For
                // example, 2 unsent while online gives "<online message> (2)".
                String unsentStatusmessage = LocalizationUtils.getOthersString(
                        CmdAddLocationActivity.this,
                        "unsent_status_offlineUnsentMessage")
                        + " ("
                        + unsentActivitiesCount
                        + ")";
                String onlineUnSentCountmessage = unsentStatusmessage;
                if (AppState.isOnline) {
                    onlineUnSentCountmessage = LocalizationUtils.getOthersString(
                            CmdAddLocationActivity.this,
                            "unsent_status_onlineUnsentMessage")
                            + " (" + unsentActivitiesCount + ")";
                }
                AppState.submissionStatusBar.setStatusTextView(onlineUnSentCountmessage);
                // Unlike refreshSubmissionStatus, this always shows the bar, even for a count of
                // zero, and keeps resend hidden.
                AppState.submissionStatusBar.setResendVisibility(View.GONE);
                AppState.submissionStatusBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Goes back to the previous step.
     */
    public void onBackRequested() {
        // Same as the back key, including its transition.
        onBackPressed();
    }

    // use of pin for selecting the site coordinates on map
    public void movePin(View v) {
        // If current-location mode is on (arrow button tagged "1"), it is reset first so the two
        // modes never stay on together.
        if (arrowView.getTag().toString().equals("1")) {
            resetToCurrentLocation();
        }

        // Tag "1" on the tapped button means manual mode is already on, so a second tap turns it
        // off through the reset.
        if (v.getTag().toString().equals("1")) {
            resetToCurrentLocation();
        } else if (v.getTag().toString().equals("0")) {
            // Entering manual mode removes the pin and marks its last position with the crosshair;
            // the next map tap places a new pin.
            currentMarker.remove();
            if (crosshairMarker == null) {
                instance.addCrosshair(currentMarker.getPosition());
            }

            String tip = null;
            String tapToSubmit = null;
            try {
                // Tip text comes from localized strings. The fallback from the app's string
                // resources applies only when a lookup throws.
                tip = LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManualMode)
                        + "\n" + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManModeMsg)
                        + "\n " + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManModeMsg3);
                tapToSubmit = LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesManModeMsg3);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tip == null) {
                tip = resources.getString(R.string.location_tip_manual_title)
                        + "\n"
                        + resources.getString(R.string.location_tip_manual_message);
            }
            if (tapToSubmit == null) {
                tapToSubmit = resources
                        .getString(R.string.location_tip_manual_message_submit);
            }

            // With animate false and a tip already visible, showTip keeps the old tip rather than
            // restarting it.
            showTip(tip, tipShowing && locationMode != LocationMode.PIN);
            locationMode = LocationMode.PIN;

            // The button image and tag "1" record that manual mode is on.
            v.setBackgroundDrawable(resources.getDrawable(R.drawable.map_manual_btn_on));
            v.setTag("1");

        }
    }

    /**
     * @see FragmentActivity#onActivityResult(int, int,
     * Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the location settings screen. The returned fix is not stored, so this
        // call only registers for updates again.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 0) {
            findLocation();
        }
    }

    /**
     * @see FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies a slide-to-right transition after the default back handling, then finishes the
        // screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        if (AppState.submissionStatusBar != null) {
            // Reacts only to the resend button or the bar itself, and only while online; other
            // views passed here are ignored.
            if ((v.getId() == AppState.submissionStatusBar.getResendImageButton().getId()) || (v.getId() == AppState.submissionStatusBar.getId())) {
                if (AppState.isOnline) {
                    new ResendTask(this).execute(PageCacheManager.getInstance(this).collectStats(AppState.siteArray));
                }
            }
        }
    }

    /**
     * @see FragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        // Turns off the my-location layer and unregisters the updates that findLocation requested.
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    /**
     * @see FragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the analytics instance that the submission code uses and reports this screen.
        FirebaseAnalytics analytics = MyApplication.getInstance().getAnalytics();
        this.analytics = analytics;
        if (analytics != null) {
            analytics.setCurrentScreen(this, getLocalClassName(), null);
        }
        // A logged-out or offline state closes the screen, but the registrations below still run
        // during this call.
        if (PreferenceStore.getInstance().isLoggedOut(this)) {
            finish();
        }
        if (!AppState.isOnline) {
            onBackPressed();
        }

        // Makes this activity the cache listener and owner of the global status bar while it is in
        // front; onPause clears the current-activity link.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(this);
        MyApplication.getInstance().setCurrentActivity(this);
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        try {
            // Runs on the worker thread started by Submit; addTrack submits the site and may throw
            // the exceptions handled below.
            AppManager.getInstance().addTrack(this, sharedSite);
            progressDialog.dismiss();
            analytics.setUserProperty("RSMA_Tracking", "Competitor Site Master Data");
            Bundle params = new Bundle();
            params.putString("category", "Competitor Site Master Data");
            params.putString("action", "Submit New Competitor site successfully");
            params.putString("label", sharedSite.label2);
            analytics.logEvent("androidEvents", params);
            final Activity activity = this;
            // OK opens the competitor list with a zoom-out transition and finishes this screen.
            AppUtils
                    .showAlertWithButton(this, LocalizationUtils.getOthersString(this, "Confirm_Title"),
                            LocalizationUtils.getOthersString(this, "cmd_add_newComp_Confirmation"),
                            LocalizationUtils.getOthersString(this, "Ok"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Navigator.getInstance().openCompetitorSiteMasterDataList(activity);
                                            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
                                        }
                                    });
                                    finish();
                                }
                            });
        } catch (SocketTimeoutException e) {
            // Timeouts and unverified TLS peers both show the translated ERROR_112 communication
            // error.
            progressDialog.dismiss();
            analytics.setUserProperty("RSMA_Tracking", "Competitor Site Master Data");
            Bundle params = new Bundle();
            params.putString("category", "Competitor Site Master Data");
            params.putString("action", "Failed submission of New Competitor site");
            params.putString("label", sharedSite.label2);
            analytics.logEvent("androidEvents", params);
            AppUtils.showAlert(
                    this,
                    LocalizationUtils.getOthersString(CmdAddLocationActivity.this, "communication_error"),
                    LocalizationUtils.getTranslatedString(CmdAddLocationActivity.this, "ERRORS", "ERROR_112"));
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            analytics.setUserProperty("RSMA_Tracking", "Competitor Site Master Data");
            Bundle params = new Bundle();
            params.putString("category", "Competitor Site Master Data");
            params.putString("action", "Failed submission of New Competitor site");
            params.putString("label", sharedSite.label2);
            analytics.logEvent("androidEvents", params);
            AppUtils.showAlert(
                    this,
                    LocalizationUtils.getOthersString(CmdAddLocationActivity.this, "communication_error"),
                    LocalizationUtils.getTranslatedString(CmdAddLocationActivity.this, "ERRORS", "ERROR_112"));
        } catch (ApiException e) {
            analytics.setUserProperty("RSMA_Tracking", "Competitor Site Master Data");
            Bundle params = new Bundle();
            params.putString("category", "Competitor Site Master Data");
            params.putString("action", "Failed submission of New Competitor site");
            params.putString("label", sharedSite.label2);
            analytics.logEvent("androidEvents", params);
            // API errors use their code as the alert title, left blank when negative. For example,
            // code 409 gives "409" and code -1 gives "".
            String errorCode = "" + e.getCode();
            if (e.getCode() < 0) {
                errorCode = "";
            }
            progressDialog.dismiss();
            AppUtils.showAlert(this, errorCode, e.getErrorMessage());
        } catch (Exception e) {
            // Any other failure goes to showError. Every failure path logs the same
            // failed-submission event.
            progressDialog.dismiss();
            analytics.setUserProperty("RSMA_Tracking", "Competitor Site Master Data");
            Bundle params = new Bundle();
            params.putString("category", "Competitor Site Master Data");
            params.putString("action", "Failed submission of New Competitor site");
            params.putString("label", sharedSite.label2);
            analytics.logEvent("androidEvents", params);
            AppUtils.showError(e, this, true);
        }
    }

    /**
     * @see FragmentActivity#onStart()
     */
    @Override
    protected void onStart() {

        // Session timeout: onStop stores the time the screen left the foreground. If the gap until
        // restart reaches updateIntervalMillis, the stamp is cleared and the login screen opens
        // with clear-top and new-task flags.
        long lastActiveTime = PreferenceStore.getInstance().getLogoutSession(this);

        long now = System.currentTimeMillis();
        if (lastActiveTime != 0) {
            if (now - lastActiveTime >= AppState.updateIntervalMillis) {
                PreferenceStore.getInstance().setLogoutSession(
                        MyApplication.getInstance().getAppContext(), 0);
                Intent intent = new Intent(MyApplication.getInstance().getAppContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().getAppContext().startActivity(intent);
            }
            // Any non-zero stamp is cleared on start, so only the gap since the last stop counts.
            PreferenceStore.getInstance().setLogoutSession(this, 0);
        }

        super.onStart();
    }

    /**
     * @see FragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        // Writes only when no stamp exists, so the earliest stop is kept until the next onStart
        // clears it.
        if (PreferenceStore.getInstance().getLogoutSession(this) <= 0) {
            PreferenceStore.getInstance().setLogoutSession(this, System.currentTimeMillis());
        }
        super.onStop();
    }

    /**
     * @see FragmentActivity#onUserInteraction()
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * @see FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clears the current-activity link that onResume set.
        MyApplication.getInstance().setCurrentActivity(null);
    }

    /**
     * Uses the device's current location as the site location.
     *
     * @param v the current location button
     */
    public void useCurrentLocation(View v) {
        // If manual mode is on (crosshair button tagged "1"), it is reset first so only one mode
        // is on.
        if (crosshairView.getTag().toString().equals("1")) {
            resetToCurrentLocation();
        }

        if (v.getTag().toString().equals("1")) {
            resetToCurrentLocation();
        } else if (v.getTag().toString().equals("0")) {
            // Prefers the map's my-location fix and falls back to findLocation, which can also
            // return (0,0).
            selectedLatLng = toLatLng(googleMap.getMyLocation());

            if (selectedLatLng == null) {
                selectedLatLng = findLocation();
            }

            if (selectedLatLng != null) {
                if (crosshairMarker == null) {
                    // Marks the old pin position with the crosshair before the pin moves to the
                    // device location.
                    instance.addCrosshair(currentMarker.getPosition());
                }
                selectLocation(selectedLatLng);

                String tip = null;
                try {
                    tip = LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesAutoMode)
                            + "\n" + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesAutoModeMsg)
                            + "\n " + LocalizationUtils.getOthersString(this, ConfigKeys.smdCoordinatesAutoModeMsg2);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The animate flag replaces a tip shown for the other mode; a tip already shown
                // for this mode is kept.
                showTip(tip, tipShowing
                        && locationMode != LocationMode.CURRENT_LOC);
                locationMode = LocationMode.CURRENT_LOC;

                v.setBackgroundDrawable(resources.getDrawable(R.drawable.map_automatic_btn_on));
                v.setTag("1");
            } else {
                // With no location at all, offers the location settings screen the same way the
                // onCreate dialog does.
                AppUtils.showConfirmDialog(instance,
                        LocalizationUtils.getOthersString(this, ConfigKeys.locationTitle),
                        LocalizationUtils.getOthersString(this, ConfigKeys.locationMsg1),
                        LocalizationUtils.getOthersString(this, "Cancel"),
                        LocalizationUtils.getOthersString(this, "settings"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                instance.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            }
                        });
            }

        }
    }

    private void resetToCurrentLocation() {
        // Discards the selection by restoring the stored coordinates. It redraws a NORMAL pin,
        // which removes the crosshair, and turns both mode buttons off with tag "0".
        sharedSite.setSelectedLatitude(sharedSite.getLatitude());
        sharedSite.setSelectedLongitude(sharedSite.getLongitude());
        placeMarker(new LatLng(sharedSite.getLatitude(), sharedSite.getLongitude()), MarkerStyle.NORMAL);
        locationMode = LocationMode.NONE;

        arrowView
                .setBackgroundDrawable(resources.getDrawable(R.drawable.map_automatic_btn_off));
        arrowView.setTag("0");

        crosshairView
                .setBackgroundDrawable(resources.getDrawable(R.drawable.map_manual_btn_off));
        crosshairView.setTag("0");
    }

    /**
     * NONE ignores map taps; PIN and CURRENT_LOC let a tap move the pin.
     */
    public static enum LocationMode {
        NONE,
        PIN,
        CURRENT_LOC
    }

    /**
     * Both styles draw the same pin; in placeMarker, NORMAL also removes the crosshair.
     */
    public static enum MarkerStyle {
        NORMAL,
        EDIT
    }

}
