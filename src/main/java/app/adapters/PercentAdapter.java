/*
 * Fills each grid cell of a touch point list. getView reuses the cell it is given or inflates one
 * from the layout id passed at construction. It then writes the item's name into the text view and
 * its amount into the pie chart. The list holds raw items, so each one must be an
 * ExtendedRecordData or the cast in getView fails.
 */
package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.diagnosticTool.PercentPieChart;

import java.util.ArrayList;

import model.ExtendedRecordData;

/**
 * Grid cells of the touch points of a subtype: the touch point's name over a pie chart of its
 * score.
 */
public class PercentAdapter extends ArrayAdapter {

    private final int layoutId;

    public PercentAdapter(Activity activity, int layoutId, ArrayList items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is used as it is. Its name and chart are overwritten below, so nothing
        // from its earlier item stays.
        View cell = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        // The amount is narrowed from double to float for the chart.
        ExtendedRecordData touchPoint = (ExtendedRecordData) getItem(position);
        ((TextView) cell.findViewById(R.id.touchPointNameId)).setText(touchPoint.name);
        ((PercentPieChart) cell.findViewById(R.id.touchPointPercentChart)).setPercentage((float) touchPoint.amount);
        return cell;
    }
}
