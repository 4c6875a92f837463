/*
 * Lets the user edit the latitude and longitude of the current record, with each coordinate split
 * into a whole part and a fractional part. onCreate loads the layout, runs initViews and then
 * populateFields, and wires the buttons. Submit starts a worker thread on the shared instance: run
 * joins the parts, validateAndSubmit checks format, range and change, then submitCoordinates sends
 * the update. On success it writes the values into the record and refreshes it. The static
 * instance, progressDialog, location and the original coordinates are shared between the UI thread
 * and that worker.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.masterData.smdUI.location;

import android.annotation.SuppressLint;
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

import app.changerequest.ChangeRequestGroup;
import app.context.AppContext;

import app.cache.PageCacheManager;

import app.config2.LocalizationUtils;

import app.model2.Record;

import app.views.ViewFinder;
import app.views.ViewFinder2;

import errors.ServiceException;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

@SuppressLint("NewApi")
public class CoordinatesEditMode extends BaseActivity  implements Runnable {

    /**
     * Set in initViews. It is the Runnable given to the submit thread and the context for dialogs
     * built from that thread.
     */
    static CoordinatesEditMode instance;

    private ProgressDialog progressDialog;

    private Resources resources;

    private ChangeRequestGroup location;
    /**
     * Captured once in initViews, before any edit, and sent to updateCoordinates with the new
     * values. Location is changed after a successful submit, but these fields are not.
     */
    private double originalLatitude = 0.0;
    private double originalLongitude = 0.0;
    private TextView titleView;
    private TextView subTitleView;
    private TextView latitudeLabel;
    private TextView longitudeLabel;
    private EditText latitudePart1;
    private EditText latitudePart2;
    private EditText longitudePart1;
    private EditText longitudePart2;
    private Button submitButton;
    private Button cancelButton;

    private String coordinatePattern;

    private void initViews(){
        // Applies a policy with permitAll to the calling (main) thread, so no StrictMode check
        // flags disk or network work done on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        AppState.submissionStatusBar = findViewById(R.id.submissionStatusBarId);
        // Page caching
        PageCacheManager.getInstance(CoordinatesEditMode.this).setListener(this);

        instance=this;
        this.resources = getResources();
        // The delimiter resource is inserted between two digit runs, with an optional leading
        // minus. For a delimiter D, "-4D90000" matches, while "4D" and "D5" do not.
        coordinatePattern = "^[-]?[0-9]+"+resources.getString(R.string.coordinatesEditMode_delimiter)+"[0-9]+$";
        // The coordinate fields and location need a current record. Any exception in this setup is
        // caught in onCreate, which then skips the remaining steps.
        this.location = AppContext.getInstance().getCurrentRecord();
        originalLatitude = location.getLatitude();
        originalLongitude = location.getLongitude();
        ViewFinder viewFinder = new ViewFinder(CoordinatesEditMode.this, this);
        this.titleView = viewFinder.findTextView(R.id.coordinatesEditMode_Title);
        this.subTitleView = viewFinder.findTextView(R.id.coordinatesEditMode_SubTitle);
        ViewFinder2 vf = new ViewFinder2(CoordinatesEditMode.this, this);
        this.latitudePart1 = vf.setupEditText((EditText) findViewById(R.id.coordinatesEditMode_latitudePart1));
        this.latitudePart2 = vf.setupEditText((EditText) findViewById(R.id.coordinatesEditMode_latitudePart2));
        this.longitudePart1 = vf.setupEditText((EditText) findViewById(R.id.coordinatesEditMode_longitudePart1));
        this.longitudePart2 = vf.setupEditText((EditText) findViewById(R.id.coordinatesEditMode_longitudePart2));
        this.submitButton = vf.findButton(R.id.coordinatesEditMode_submit);
        this.cancelButton = vf.findButton(R.id.coordinatesEditMode_cancel);
        this.latitudeLabel = viewFinder.findTextView(R.id.coordinatesEditMode_latitudeLabel);
        this.longitudeLabel = viewFinder.findTextView(R.id.coordinatesEditMode_longitudeLabel);

        // If a localized string cannot be loaded, the labels keep the text set in the layout.
        try{
            latitudeLabel.setText(LocalizationUtils.getOthersString(this,"Latitude"));
            longitudeLabel.setText(LocalizationUtils.getOthersString(this,"Longitude"));
            cancelButton.setText(LocalizationUtils.getOthersString(this,"Cancel"));
            submitButton.setText(LocalizationUtils.getOthersString(this,"Submit_Button"));

        }catch (Exception e){

        }

        TextView longitudeDelimiter = (TextView) findViewById(R.id.coordinatesEditMode_delimiterLongitude);
        TextView latitudeDelimiter = (TextView) findViewById(R.id.coordinatesEditMode_delimiterLatitude);
        // Formatting 1.1 in the default locale gives "1.100" or "1,100". The delimiter shown
        // between the fields follows whichever separator appears.
        String dec = String.format("%.3f", 1.1d);
        if(dec.contains(",")){
            longitudeDelimiter.setText(",");
            latitudeDelimiter.setText(",");
        }else{
            longitudeDelimiter.setText(".");
            latitudeDelimiter.setText(".");
        }

        latitudePart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only sets the border. A fractional part under five characters, such as "1234", gets
            // the error border, while "12345" gets the normal one. validateAndSubmit does not
            // check this length.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < 5) {
                    latitudePart2.setBackground(getDrawable(R.drawable.error_border));
                } else {
                    latitudePart2.setBackground(getDrawable(R.drawable.border));
                }
            }
        });

        longitudePart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < 5) {
                    longitudePart2.setBackground(getDrawable(R.drawable.error_border));
                } else {
                    longitudePart2.setBackground(getDrawable(R.drawable.border));
                }
            }
        });

    }

    /**
     * Both strings must match the whole pattern. If either one fails, the result is false.
     */
    private boolean matchesPattern(String latitude, String longitude){
        return latitude.matches(coordinatePattern) && longitude.matches(coordinatePattern);
    }

    /**
     * Runs on the submit worker thread. updateCoordinates returns two flags: index 0 is the error
     * flag and index 1 is the result. Timeouts and SSL peer failures show a communication alert
     * and return at once, without touching the record.
     */
    private  void submitCoordinates(double lat, double lon){
        boolean result = false;
        boolean isHasError = false;
        try{
            boolean[] res = AppContext.getInstance().updateCoordinates(
                    this
                    , AppContext.getInstance().getCurrentRecord().getCode()
                    , originalLatitude
                    , originalLongitude
                    , lat
                    , lon
                    , AppContext.getInstance().getCurrentRecord().getId()
            );
            isHasError = res[0]; result = res[1];
        }catch (ServiceException e){
            isHasError = true;
            // A negative code gives an empty alert title. For example, code 404 gives the title
            // "404" and code -1 gives "".
            String statusCodeMsg = e.getCode() < 0 ? "" : ""+e.getCode();
            AppUtils.showAlert(this, e.getCode() >= 0 ? statusCodeMsg : "", e.getErrorMessage());
        }catch (SocketTimeoutException e){
            AppUtils.showAlert(
                    this
                    , LocalizationUtils.getOthersString(this,"communication_error")
                    , LocalizationUtils.getTranslatedString(this,"ERRORS","ERROR_112")
            );
            return;
        }catch (SSLPeerUnverifiedException e) {
            AppUtils.showAlert(
                    this
                    , LocalizationUtils.getOthersString(this,"communication_error")
                    , LocalizationUtils.getTranslatedString(this,"ERRORS","ERROR_112")
            );
            return;
        }catch (Exception e){
            isHasError = true;
            AppUtils.showError(e, instance, true);
        }
        // There are three outcomes. With no error and a true result, the local record takes the
        // new values and the refresh below runs. With no error and a false result, the screen
        // closes. With an error, the screen stays open with its alert.
        if(!isHasError && result){
            location.setLatitude(lat);
            location.setLongitude(lon);
        }
        else if(!isHasError && !result){
            onBackPressed();
            return;
        }else{
            return;
        }
        try{
            // The reload flag is set before the record and its details are re-fetched by id. A
            // failure in this block is only printed, so location keeps the new coordinates.
            AppState.reloadRequired = true;
            AppContext.getInstance().refreshRecord(this, AppContext.getInstance().getCurrentRecord().getId());
            AppContext.getInstance().refreshRecordDetails(this, AppContext.getInstance().getCurrentRecord().getId());
            AppUtils.showBackConfirmation(instance);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits the string form of each double at the delimiter resource. For example, with a
     * delimiter of ".", 4.895168 becomes "4" and "895168". If the delimiter is absent, indexOf
     * returns -1, substring throws, and every part ends up empty.
     */
    private void populateFields(){
        String lon = "";
        String lonPart1 = "";
        String lonPart2 = "";
        String lat = "";
        String latPart1 = "";
        String latPart2 = "";
        try{
            lon = ""+location.getLongitude();
            int pos = lon.indexOf(resources.getString(R.string.coordinatesEditMode_delimiter));
            lonPart1 = lon.substring(0,pos);
            lonPart2 = lon.substring(pos+1);
            lat = ""+location.getLatitude();
            pos = lat.indexOf(resources.getString(R.string.coordinatesEditMode_delimiter));
            latPart1 = lat.substring(0,pos);
            latPart2 = lat.substring(pos+1);
        }catch (Exception e){
            lonPart1 = "";
            lonPart2 = "";
            latPart1 = "";
        }
        latitudePart1.setText(latPart1);
        latitudePart2.setText(latPart2);
        longitudePart1.setText(lonPart1);
        longitudePart2.setText(lonPart2);

        // The subtitle is always cleared. Only the record name is shown.
        this.titleView.setText(location.getName());
        this.subTitleView.setText("");
    }

    /**
     * Returns true only when a submission was started. Empty or malformed input shows the
     * wrong-entry alert. Values outside the Constants bounds show the same message without a
     * title.
     */
    private boolean validateAndSubmit(String lat, String lon){
        if( lon.equals("") || lat.equals("") || !matchesPattern( lat, lon ) ){
            AppUtils.showAlert(
                    this
                    , LocalizationUtils.getOthersString(this, "WrongEntry_Title")
                    , LocalizationUtils.getOthersString(this, "WrongEntry_location_Msg")
            );
            return false;
        }else{
            // The pattern has already limited the input to digits, an optional minus and the
            // delimiter, so parsing depends on the delimiter being one that parseDouble accepts.
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lon);
            if( latitude < Constants.minLatitude || latitude > Constants.maxLatitude || longitude < Constants.minLongitude || longitude > Constants.maxLongitude ){
                AppUtils.showAlert(this,null, LocalizationUtils.getOthersString(this, "WrongEntry_location_Msg"));
                return false;
            }
            // Compares exactly with the record's current values. If the record holds 52.1 and the
            // user enters "52" and "1", nothing is sent and the screen closes.
            if(location.getLongitude() == longitude && location.getLatitude() == latitude){
                // This runs on the worker thread, so the navigation is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CoordinatesEditMode.this.onBackPressed();
                    }
                });
                return false;
            }else{
                // The dialog is posted to the UI thread, while submitCoordinates runs right away
                // on this thread. run dismisses the dialog afterward.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(
                                CoordinatesEditMode.instance
                                ,""
                                ,LocalizationUtils.getOthersString(CoordinatesEditMode.instance, "Submit_Data")+"..."
                                , false
                        );
                    }
                });
                submitCoordinates(latitude, longitude);
                return true;
            }
        }
    }

    /**
     * An invalid session closes the screen.
     */
    @Override
    public void onSessionChecked(boolean isValid) {
        super.onSessionChecked(isValid);
        if(!isValid){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-right transition before finishing.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Handles the title bar's back and home buttons. Other clicks are handled only by the
        // superclass.
        if(v.getId() == (titleBar.backButton.getId())) {
            onBackPressed();
        } else if(v.getId() == (titleBar.homeButton.getId())) {
            Navigator.getInstance().openHomeScreen(this);
            overridePendingTransition(R.anim.no_animation, R.anim.zoom_center_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews can find views. initViews must run before
        // populateFields, which needs location and the edit fields.
        setContentView(R.layout.coordinates_edit_mode);

        AppUtils.ensureConfigLoaded();

        try{
            initViews();
            populateFields();
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays disabled so that a second worker cannot start until run
                    // re-enables it.
                    submitButton.setEnabled(false);
                    (new Thread(instance)).start();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }catch(Exception e){

        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        // A logged-out user is sent away by finishing this screen.
        if(!AppState.isLoggedIn){
            finish();
        }

        // Page caching, onResume
        PageCacheManager.getInstance(CoordinatesEditMode.this).setListener(this);

        // AppState holds a single status bar reference, so on every resume it is pointed back at
        // this screen's bar and the resend listener is attached.
        SubmissionStatusBar bar = findViewById(R.id.submissionStatusBarId);
        AppState.submissionStatusBar = bar;
        if(bar != null){
            bar.attachResendListener(this);
        }
    }

    /**
     * Runs on the worker thread started by the submit button. Each coordinate is rebuilt as part1
     * plus the delimiter plus part2; for example, "52" and "37403" with delimiter D give
     * "52D37403".
     */
    @Override
    public void run() {
        try{
            String latitude = latitudePart1.getText().toString() + resources.getString(R.string.coordinatesEditMode_delimiter) + latitudePart2.getText().toString();
            String longitude = longitudePart1.getText().toString() + resources.getString(R.string.coordinatesEditMode_delimiter) + longitudePart2.getText().toString();
            validateAndSubmit(latitude, longitude);
        }catch(Exception e){
            // Errors thrown while building or validating the input are shown through showError,
            // not rethrown.
            AppUtils.showError(e, this, true);
        }
        // Dismisses the dialog and re-enables the button in every case, so the user can retry
        // after a failure or a rejected entry.
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
            }
        });

    }
}
