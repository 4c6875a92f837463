/*
 * Inflates a section view for one DetailRecord, made of a title, an optional total-score row and a
 * table with one DiagnosticTypeRow per entry. The constructor inflates the layout and caches the
 * child views, so bind can run right after construction. Each bind call appends rows to the table
 * and never clears it.
 */
package app.diagnostic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;

import com.cynovia.sitibv.retailsitemanager.R;

import model.DetailRecord;
import model.ValueRecord;

public class DiagnosticSection extends LinearLayout {

    private TextView titleView;
    private TextView totalLabel;
    private TextView totalPercent;
    private TableLayout subTypesTable;
    private RelativeLayout totalRow;
    private TextView separator;
    private Activity activity;

    public DiagnosticSection(Activity context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.diagnostic_tool_types_section_layout, this);
        this.activity = context;
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.typeTitle);
        totalLabel = (TextView) findViewById(R.id.totalScoreRowTitle);
        totalPercent = (TextView) findViewById(R.id.totalScoreRowPercentage);
        subTypesTable = (TableLayout) findViewById(R.id.subTypesScore);
        totalRow = (RelativeLayout) findViewById(R.id.totalScoreRowLayout);
        separator = (TextView) findViewById(R.id.totalScoreSeparator);
    }

    public void bind(DetailRecord detailRecord) {
        titleView.setText(detailRecord.getLabel());
        // A limit of exactly 1 shows the total-score row. Any other value hides both that row and
        // its separator.
        if (detailRecord.getLimit() == 1) {
            totalLabel.setText(LocalizationUtils.getOthersString(activity, "Dt_total_score"));
            // A weight of -1 is shown as N/A instead of a percentage.
            if (detailRecord.getWeight() == -1) {
                totalPercent.setText("N/A");
            } else {
                // Whole weights print with no decimals and others with one decimal: 75.0 gives 75%
                // and 72.46 gives 72.5%. String.format uses the default locale, so the decimal
                // mark can vary.
                if (detailRecord.getWeight() % 1 == 0) {
                    totalPercent.setText((int) detailRecord.getWeight() + "%");
                } else {
                    totalPercent.setText(String.format("%.1f", detailRecord.getWeight()) + "%");
                }
            }
        } else {
            totalRow.setVisibility(GONE);
            separator.setVisibility(GONE);
        }
        for (int i = 0; i < detailRecord.getEntries().size(); i++) {
            DiagnosticTypeRow typeRow = new DiagnosticTypeRow(activity);
            // Each row receives the section label as its key and the section priority as its type
            // id. The row keeps both for its click handling.
            typeRow.bind((ValueRecord) detailRecord.getEntries().get(i), detailRecord.getLabel(), detailRecord.getPriority());
            subTypesTable.addView(typeRow);
        }
    }

}
