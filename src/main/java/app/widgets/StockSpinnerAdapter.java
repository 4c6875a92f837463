/*
 * Adds nothing to ArrayAdapter; the wrapping comes only from the item layout id the caller passes,
 * so any other id gives a plain adapter.
 */
package app.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over plain names; the item layout passed in (spinner_with_wrapping) lets long
 * names wrap instead of being cut.
 */
public class StockSpinnerAdapter extends ArrayAdapter<String> {

    public StockSpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }
}
