/*
 * Lets the user edit the current track's latitude and longitude, each split into a whole part and
 * a fraction part, with the fields prefilled from the track. Submit shows a progress dialog and
 * starts a worker thread that runs run(). run() joins each pair of parts with the delimiter string
 * resource and passes them to saveCoordinates, which checks the format, at least four fraction
 * characters and the range limits in Constants. The fromWhich extra then chooses the path: 2
 * writes the changed values into the shared track object and calls saveTrack, and 1 sends them
 * through submitCoordinates. The static instance field is the context and Runnable used by the
 * submit listener and by the worker-thread code.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.navigation.BaseActivity;
import app.navigation.Navigator;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;

import app.config2.LocalizationUtils;
import app.cache.PageCacheManager;
import app.track.RouteTrack;

import app.manager.AppManager;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class CmdAddCoordinatesActivity extends BaseActivity implements Runnable{
    /**
     * Set in setupViews. The submit listener uses it as the dialog context and as the Runnable for
     * the thread, and submitCoordinates passes it to refreshTrack and showError.
     */
    static CmdAddCoordinatesActivity instance;
    private Resources resources;
    /**
     * Read from the "fromwhich" extra. 1 titles the screen with the track name and submits changes
     * through submitCoordinates; 2 titles it "Enter_coordinates" and saves locally. Any other
     * value leaves the title as is, and a changed coordinate then triggers neither path.
     */
    private int fromWhich;
    private EditText latitudePart1;
    private EditText latitudePart2;
    private EditText longitudePart1;
    private EditText longitudePart2;
    private Button submitButton;
    private Button cancelButton;
    private TextView titleView;
    private TextView latitudeLabel;
    private TextView longitudeLabel;

    private RouteTrack coordinates;
    private String coordinatePattern;
    private ProgressDialog progressDialog;

    private void setupViews() {
        ViewFinder viewFinder = new ViewFinder(this, this);
        // Sets the current (UI) thread's StrictMode policy to permit everything, so disk or
        // network work on this thread is not flagged.
        StrictMode.ThreadPolicy mThreadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(mThreadPolicy);

        // AppState.submissionStatusBar is a global that each screen overwrites; onResume assigns
        // it again.
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        instance = this;
        resources = getResources();
        // Allows an optional minus sign, then digits, the delimiter resource inserted as regex
        // text, and digits. With a period as the delimiter, "-52.3702" matches, while "52" and
        // "+52.3702" do not.
        coordinatePattern = "^[-]?[0-9]+" + resources.getString(R.string.coordinatesEditMode_delimiter) + "[0-9]+$";

        // This is the shared current-track object, not a local copy; saveCoordinates mutates it in
        // place when fromWhich is 2.
        coordinates = AppManager.getInstance().getCurrentTrack();

        latitudePart1 = (EditText) findViewById(R.id.coordinatesEditMode_latitudePart1);
        latitudePart2 = (EditText) findViewById(R.id.coordinatesEditMode_latitudePart2);
        longitudePart1 = (EditText) findViewById(R.id.coordinatesEditMode_longitudePart1);
        longitudePart2 = (EditText) findViewById(R.id.coordinatesEditMode_longitudePart2);
        titleView = viewFinder.findTextView(R.id.coordinatesEditMode_Title);

        latitudePart1 = (EditText) findViewById(R.id.coordinatesEditMode_latitudePart1);
        longitudePart1 = (EditText) findViewById(R.id.coordinatesEditMode_longitudePart1);

        ViewFinder2 viewFinder2 = new ViewFinder2(this, this);

        // The fields are reassigned to whatever prepareEditText returns, so all later reads and
        // listeners use the returned views.
        latitudePart1 = viewFinder2.prepareEditText(latitudePart1);
        latitudePart2 = viewFinder2.prepareEditText(latitudePart2);
        longitudePart1 = viewFinder2.prepareEditText(longitudePart1);
        longitudePart2 = viewFinder2.prepareEditText(longitudePart2);

        submitButton = viewFinder2.findButton(R.id.coordinatesEditMode_submit);
        cancelButton = viewFinder2.findButton(R.id.coordinatesEditMode_cancel);
        latitudeLabel = viewFinder.findTextView(R.id.coordinatesEditMode_latitudeLabel);
        longitudeLabel = viewFinder.findTextView(R.id.coordinatesEditMode_longitudeLabel);

        // If any lookup throws, the lookups after it are skipped too, and those views keep their
        // layout text.
        try {
            latitudeLabel.setText(LocalizationUtils.getOthersString(this, "Latitude"));
            longitudeLabel.setText(LocalizationUtils.getOthersString(this, "Longitude"));
            cancelButton.setText(LocalizationUtils.getOthersString(this, "Cancel"));
            submitButton.setText(LocalizationUtils.getOthersString(this, "Submit_Button"));
        } catch (Exception e) {
            // Do nothing as setting defaults
        }


        TextView delimiterLongitudeView = (TextView) findViewById(R.id.coordinatesEditMode_delimiterLongitude);
        TextView delimiterLatitudeView = (TextView) findViewById(R.id.coordinatesEditMode_delimiterLatitude);

        // Show the decimal separator used by the current locale
        String testText = String.format("%.3f", 1.1);
        // String.format uses the default locale, so a German locale gives "1,100" and both
        // separator labels show a comma. This affects only the labels; run() still joins the parts
        // with the delimiter resource.
        if (testText.contains(",")) {
            delimiterLongitudeView.setText(",");
            delimiterLatitudeView.setText(",");
        } else {
            delimiterLongitudeView.setText(".");
            delimiterLatitudeView.setText(".");
        }

        // Marks the latitude fraction red while it has fewer than four characters, mirroring the
        // precision check in saveCoordinates: "370" gets the error border, "3702" the normal one.
        // setText in populateFields also fires this, so a short prefilled fraction shows red at
        // once.
        latitudePart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < 4) {
                    latitudePart2.setBackground(getDrawable(R.drawable.error_border));
                } else {
                    latitudePart2.setBackground(getDrawable(R.drawable.border));
                }
            }
        });

        // Same four-character rule as the latitude fraction, applied to the longitude fraction.
        longitudePart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < 4) {
                    longitudePart2.setBackground(getDrawable(R.drawable.error_border));
                } else {
                    longitudePart2.setBackground(getDrawable(R.drawable.border));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.coordinates_edit_mode);
		AppUtils.ensureConfigLoaded();
        // The intent must carry extras. A missing "fromwhich" key reads as 0, which matches
        // neither path.
        Bundle extras = getIntent().getExtras();
        fromWhich = extras.getInt("fromwhich");


        // If setup throws, the trace is printed and the screen stays open, possibly without the
        // button listeners below.
        try {
            setupViews();
            populateFields();

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save runs off the UI thread. saveCoordinates posts its UI work back
                    // through runOnUiThread; the dialog exists before a submit can dismiss it.
                    progressDialog = ProgressDialog.show(instance, "", LocalizationUtils.getOthersString(instance, "Submit_Data") + "...", false);
                    // Each tap starts a new worker thread running run().
                    new Thread(instance).start();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel reuses onBackPressed, so it gets the same slide transition and
                    // finish.
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    public void onTogglePressed(boolean isTogglePressed) {
        super.onTogglePressed(isTogglePressed);
        // The activity closes only when the toggle reports false.
        if (!isTogglePressed) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-right transition, then finishes explicitly.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
	public void onClick(View v) {
        super.onClick(v);
        // The titleBar buttons come from BaseActivity. Back follows the same path as the hardware
        // back key, and home opens the home screen with a zoom transition.
        if (v.getId() == titleBar.backButton.getId()) {
            onBackPressed();
        } else if (v.getId() == titleBar.homeButton.getId()) {
            Navigator.getInstance().openHomeScreen(this);
            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not end this method, so the listener and status-bar registration below
        // still run.
        if (!AppState.isLoggedIn) {
            finish();
        }

        // Other screens set the same singleton listener and global status bar, so this screen
        // claims them again each time it returns to the foreground.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar) findViewById(R.id.submissionStatusBarId);
        if (null != AppState.submissionStatusBar) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }

    private boolean matchesPattern(String latitude, String longitude) {
        // Both strings must match the whole pattern; one bad coordinate rejects the pair.
        return latitude.matches(coordinatePattern) && longitude.matches(coordinatePattern);
    }

    /**
     * This runs on the worker thread; the back navigation is posted through runOnUiThread (the
     * AppUtils alerts post themselves). Every failure returns after its alert, so the screen stays.
     */
    private void submitCoordinates(final double latitude, final double longitude) {
        // Becomes true only when updateCoordinates returns at least two flags and the second is
        // true. For example, {true, false} skips the confirmation and just goes back.
        boolean pictureSubmitted = false;
        try {
            // Compares exact doubles with the current track. When both are equal, no request is
            // sent and the screen goes back.
            if (!(latitude == AppManager.getInstance().getCurrentTrack().getLatitude()
                    && longitude == AppManager.getInstance().getCurrentTrack().getLongitude())) {
                boolean result[] = AppManager.getInstance().updateCoordinates(this, latitude, longitude);
                // The track is refreshed after every update call, whatever flags the call
                // returned.
                AppManager.getInstance().refreshTrack(instance, AppManager.getInstance().getCurrentTrack().getId(),
                        AppManager.getInstance().getCurrentTrack().label2);

                if (result != null && result.length >= 2) {
                    pictureSubmitted = result[1];
                }
            } else {
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        onBackPressed();
                    }
                });
                return;
            }
        } catch (ServiceException e) {
            progressDialog.dismiss();
            // A non-negative error code becomes the alert title: 404 shows "404", while -1 shows
            // an empty title.
            String exceptionMsg ="" + e.getErrorCode();
            AppUtils.showAlert(this, (e.getErrorCode() >= 0) ? exceptionMsg : "", e.getErrorMessage());
            return;
        } catch (SocketTimeoutException ste) {
            progressDialog.dismiss();
            AppUtils.showAlert(
                this,
                LocalizationUtils.getOthersString(this, "communication_error"),
                            LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112")
            );
            return;
        } catch (SSLPeerUnverifiedException e) {
            progressDialog.dismiss();
            AppUtils.showAlert(
                this,
                LocalizationUtils.getOthersString(this, "communication_error"),
                            LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_112")
            );
            return;
        } catch (Exception e) {
            progressDialog.dismiss();
            // Any other failure goes to the generic error display.
            AppUtils.showError(e, instance, true);
            return;
        }
        progressDialog.dismiss();

        // On success the manager is marked updated and editing is cleared, and the confirmation
        // alert handles the return.
        if (pictureSubmitted) {
            AppManager.getInstance().setUpdated(true);
            AppUtils.showAlertAndGoBack(this,
                    LocalizationUtils.getOthersString(this, "Confirm_Title"),
                    LocalizationUtils.getOthersString(this, "Confirm_Msg"),
                    LocalizationUtils.getOthersString(this, "Ok"));
            AppManager.getInstance().setEditing(false);
            AppManager.getInstance().setUpdated(true);
        } else {
            // No confirmation flag means the screen simply goes back with no message.
            runOnUiThread(new Runnable() {
                public void run() {
                    onBackPressed();
                }
            });
        }
    }

    private void populateFields() {
        String latitudeWhole = "";
        String latitudeFraction = "";
        String longitudeWhole = "";
        String longitudeFraction = "";

        try {
            // "" + double uses Double.toString, which always writes a period. If the delimiter
            // resource is not found, indexOf gives -1 and substring throws, so the catch below
            // empties every field. A value of 0.0 splits into "0" and "0", and that fraction then
            // shows the error border.
            String longitude = "" + coordinates.getLongitude();
            int delimiterIdx = longitude.indexOf(resources.getString(R.string.coordinatesEditMode_delimiter));
            longitudeWhole = longitude.substring(0, delimiterIdx);
            longitudeFraction = longitude.substring(delimiterIdx + 1);

            String latitude = "" + coordinates.getLatitude();

            delimiterIdx = latitude.indexOf(resources.getString(R.string.coordinatesEditMode_delimiter));
            latitudeWhole = latitude.substring(0, delimiterIdx);
            latitudeFraction = latitude.substring(delimiterIdx + 1);
        } catch (Exception e) {
            // Leave all parts empty when a coordinate can't be split
            latitudeWhole = "";
            latitudeFraction = "";
            longitudeWhole = "";
            longitudeFraction = "";
        }

        latitudePart1.setText(latitudeWhole);
        latitudePart2.setText(latitudeFraction);
        longitudePart1.setText(longitudeWhole);
        longitudePart2.setText(longitudeFraction);
        // The title depends on fromWhich; other values keep the layout title.
        if (fromWhich == 1) {
            titleView.setText(coordinates.getName());
        } else if (fromWhich == 2) {
            titleView.setText(LocalizationUtils.getOthersString(this, "Enter_coordinates"));
        }
    }

    /**
     * Runs on the worker thread from run(). The checks go in order: format, four-character
     * precision, range, then change detection. Every failed check shows an alert and returns false
     * without dismissing the progress dialog; run() dismisses it afterwards.
     */
    private boolean saveCoordinates(String latitude, String longitude) {
        if (!longitude.equals("") && !latitude.equals("") && matchesPattern(latitude, longitude)) {
            // The pattern already guarantees digits, so this counts fraction digits: "52.37" is
            // rejected, "52.3702" is accepted.
            if (latitudePart2.getText().length() < 4 || longitudePart2.getText().length() < 4) {
                AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "WrongEntry_Title"), LocalizationUtils.getOthersString(this, "four_digit_precision_error"));
                return false;
            }

            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);

            // The bounds are inclusive, so a value equal to a Constants limit is accepted.
            if (lat < Constants.minLatitude || lat > Constants.maxLatitude || lon < Constants.minLongitude || lon > Constants.maxLongitude) {
                AppUtils.showAlert(this, null, LocalizationUtils.getOthersString(this, "WrongEntry_location_Msg"));
                return false;
            }

            // Exact double comparison against the track. If neither value changed, nothing is
            // saved, the screen goes back and the method returns false.
            if (coordinates.getLongitude() != lon || coordinates.getLatitude() != lat) {
                // Sets both the coordinates and the selected coordinates on the shared track, then
                // hands it to saveTrack before going back.
                if (fromWhich == 2) {
                    coordinates.setLatitude(lat);
                    coordinates.setLongitude(lon);
                    coordinates.setSelectedLatitude(lat);
                    coordinates.setSelectedLongitude(lon);
                    AppManager.getInstance().saveTrack(coordinates);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    });
                    return true;
                }
                // submitCoordinates handles its own dialog, alerts and navigation.
                if (fromWhich == 1) {
                    submitCoordinates(lat, lon);
                }
                return true;
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onBackPressed();
                    }
                });
                return false;
            }
        } else {
            // Reached for empty input or input that does not match the coordinate pattern.
            AppUtils.showAlert(
                    this,
                    LocalizationUtils.getOthersString(this, "WrongEntry_Title"),
                    LocalizationUtils.getOthersString(this, "WrongEntry_location_Msg")
            );
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // Joins each part pair with the delimiter resource; with a period, "52" and "3702"
            // become "52.3702".
            saveCoordinates(
                    latitudePart1.getText().toString() + resources.getString(R.string.coordinatesEditMode_delimiter)
                    + latitudePart2.getText().toString(),
                    longitudePart1.getText().toString() + resources.getString(R.string.coordinatesEditMode_delimiter)
                    + longitudePart2.getText().toString()
            );
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showError(e, this, true);
        }
        // This dismissal covers the validation paths in saveCoordinates that return without
        // dismissing the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
