/*
 * Builds its label and picker in code rather than from a layout. setData rebuilds the options from
 * the entry's total and preselects the entry's value. getData maps the picker position back into
 * the same array, so the two stay in step because options is always replaced together with the
 * adapter.
 */
package app.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.config2.LocalizationUtils;
import app.site.ScoreEntry;

import com.cynovia.sitibv.retailsitemanager.R;

/**
 * One ranking score row: the translated score name and a picker with "N/A" and 1 up to the
 * score's total. getData() gives the picked value.
 */
public class ScoreView extends LinearLayout {

    private final TextView label;
    private final Spinner picker;
    /**
     * Starts as just N/A, so getData before setData returns N/A.
     */
    private String[] options = new String[] {"N/A"};

    public ScoreView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        label = new TextView(context);
        picker = new Spinner(context, Spinner.MODE_DROPDOWN);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setData(ScoreEntry entry) {
        label.setText(LocalizationUtils.getOthersString(getContext(), entry.name));
        int total = 0;
        try {
            // A non-numeric total becomes 0 and leaves only N/A; a total of "5" gives N/A, 1, 2,
            // 3, 4, 5.
            total = Integer.parseInt(entry.total);
        } catch (NumberFormatException e) {
            total = 0;
        }
        options = new String[total + 1];
        options[0] = "N/A";
        for (int i = 1; i <= total; i++) {
            options[i] = String.valueOf(i);
        }
        ArrayAdapter<String> adapter = new WrappingSpinnerAdapter(getContext(), R.layout.spinner_with_wrapping, options);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_with_wrapping);
        picker.setAdapter(adapter);
        for (int i = 0; i < options.length; i++) {
            // Case-insensitive, so a stored "n/a" selects N/A; with no match the adapter's first
            // item, N/A, stays selected.
            if (options[i].equalsIgnoreCase(entry.value)) {
                picker.setSelection(i);
            }
        }
    }

    public void setEntry(ScoreEntry entry) {
        setData(entry);
    }

    public String getData() {
        // A position of -1 (nothing selected) reads as index 0, N/A.
        return options[picker.getSelectedItemPosition() < 0 ? 0 : picker.getSelectedItemPosition()];
    }

    public Spinner getPicker() {
        return picker;
    }
}
