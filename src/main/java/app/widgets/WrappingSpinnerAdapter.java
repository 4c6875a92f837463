/*
 * Passes everything to StockSpinnerAdapter; wrapping still depends on the item and dropdown
 * layouts the caller sets, as ScoreView does.
 */
package app.widgets;

import android.content.Context;

/**
 * The same wrapping spinner adapter under the name the competitor and settings screens use.
 */
public class WrappingSpinnerAdapter extends StockSpinnerAdapter {

    public WrappingSpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }
}
