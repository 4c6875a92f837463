/*
 * A clickable table row that shows one ValueRecord's unit and percentage score beside a coloured
 * bar, and on tap loads that type's touch points and opens them. bind stores the record, key and
 * type id that the click path reads later, so bind must run before the row can be tapped. A tap
 * shows a progress dialog and runs loadTouchPoints on a new thread, where the fetch happens. The
 * dialog is dismissed on every path, either in the catch blocks or in the Runnable posted back to
 * the UI thread.
 */
package app.diagnostic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.diagnostic.DiagnosticService;
import errors.ServiceException;
import app.navigation.Navigator;

import com.cynovia.sitibv.retailsitemanager.R;

import model.ValueRecord;

public class DiagnosticTypeRow extends LinearLayout implements View.OnClickListener {

    private TextView titleView;
    private TextView scoreView;
    private TextView progressBar;
    private ValueRecord diagnosticType;
    private Activity activity;
    private String typeKey;
    private ProgressDialog progressDialog;
    private int typeId;

    public DiagnosticTypeRow(Activity context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.diagnostic_tools_types_row_item, this);
        this.activity = context;
        bindViews();
        this.setOnClickListener(this);
    }

    /**
     * Resets the shared DiagnosticService singleton, then fetches touch points for the current
     * site title, this row's type id and the record's quantity.
     */
    private void loadTouchPoints() {
        boolean success = false;
        try {
            DiagnosticService.getInstance().reset();
            success = DiagnosticService.getInstance().fetchTouchPoints(this.activity, AppState.currentSite.getTitle(), typeId, diagnosticType.getQuantity());
        } catch (ServiceException serviceException) {
            progressDialog.dismiss();
            // A negative service code is hidden: the alert title becomes empty and only the
            // service's error message is shown.
            String errMsg = "" + serviceException.getCode();
            if (serviceException.getCode() < 0) {
                errMsg = "";
            }
            AppUtils.showAlert(activity, errMsg, serviceException.getErrorMessage());
            return;
        } catch (Exception e) {
            progressDialog.dismiss();
            String message = DiagnosticTypeRow.this.getResources().getString(R.string.errorAlertTitle);
            String message1 = LocalizationUtils.getTranslatedString(activity, "ERRORS", "ERROR_0");
            AppUtils.showAlert(activity, message, message1);
            return;
        }
        // Copied into a final local so the anonymous Runnable can read it.
        final boolean finalSuccess = success;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // Navigation needs both a true fetch result and at least one touch point.
                // Otherwise the localized no-touchpoints alert is shown.
                if (DiagnosticService.getInstance().getTouchPoints().size() > 0 && finalSuccess) {
                    Navigator.getInstance().openTouchPoints(activity, AppState.currentSite.getCategory(), typeKey, typeId, diagnosticType.getUnit(), (float) diagnosticType.getPrice(), diagnosticType.getQuantity());
                } else {
                    String message = LocalizationUtils.getOthersString(activity, "DT_NoTouchpoints");
                    AppUtils.showAlert(activity, null, message);
                }
            }
        });
    }

    private void bindViews() {
        titleView = (TextView) this.findViewById(R.id.typeRowItemTitle);
        scoreView = (TextView) this.findViewById(R.id.typeRowItemScore);
        progressBar = (TextView) this.findViewById(R.id.typeProgressBarId);
    }

    public void bind(ValueRecord record, String key, int type) {
        typeId = type;
        this.diagnosticType = record;
        float value = (float) record.getPrice();
        // The coloured bar's weight is 100 minus the score, and the empty filler's weight is the
        // score itself. For a score of 70 the weights are 30 and 70.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 100 - value);
        progressBar.setLayoutParams(params);
        // Colour bands are dark red below 80, yellow from 80 up to just below 90, and the c009966
        // colour from 90 upward.
        if (value < 80) {
            progressBar.setBackgroundColor(activity.getResources().getColor(R.color.darkRed));
        } else if (value < 90) {
            progressBar.setBackgroundColor(activity.getResources().getColor(R.color.yellow));
        } else {
            progressBar.setBackgroundColor(activity.getResources().getColor(R.color.c009966));
        }
        TextView emptySpaceProgressBar = (TextView) this.findViewById(R.id.typeProgressBarIdempty);
        emptySpaceProgressBar.setBackgroundColor(activity.getResources().getColor(R.color.touch_point_box_border));
        TableLayout.LayoutParams emptyBoxParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, value);
        emptySpaceProgressBar.setLayoutParams(emptyBoxParams);
        titleView.setText(record.getUnit());
        // A value of -1 shows N/A and leaves typeKey unset. Other scores print like the section
        // total: 90.0 becomes 90% and 87.25 becomes 87.3%.
        if (value == -1) {
            scoreView.setText("N/A");
        } else {
            if (value % 1 == 0) {
                scoreView.setText((int) value + "%");
            } else {
                scoreView.setText(String.format("%.1f", value) + "%");
            }
            typeKey = key;
        }
    }

    @Override
    public void onClick(View v) {
        progressDialog = ProgressDialog.show(activity, "", LocalizationUtils.getTranslatedString(activity, "login", "label_load"), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadTouchPoints();
            }
        }).start();
    }

}
