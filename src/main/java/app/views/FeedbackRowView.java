/*
 * Inflates the feedback row layout into itself and keeps the name and count views. bind fills them
 * and colours the count by state, and clear empties them for reuse.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;

/**
 * Count row of the customer feedback lists: a name and its feedback count. The clickable part is
 * the inner layout cFListLayoutId. State 0 marks a row with open feedback, 1 a closed or empty
 * site row and 2 an all-items row.
 */
public class FeedbackRowView extends LinearLayout {

    /**
     * Set by the caller to identify the row; clear resets it to null.
     */
    public String rowKey;
    private TextView nameView;
    private TextView countView;

    public FeedbackRowView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.customer_feedback_row_item, this);
        nameView = (TextView) findViewById(R.id.cFListNameId);
        countView = (TextView) findViewById(R.id.cFListCountId);
    }

    public void clear() {
        rowKey = null;
        nameView.setText("");
        countView.setText("");
    }

    public void bind(String name, int count, int state) {
        nameView.setText(name);
        countView.setText(String.valueOf(count));
        // Any state other than 0 or 1 takes the last branch, so a state of 5 is coloured like 2.
        if (state == 0) {
            countView.setTextColor(getResources().getColor(R.color.darkRed));
        } else if (state == 1) {
            countView.setTextColor(getResources().getColor(R.color.changRequestGrey));
        } else {
            countView.setTextColor(getResources().getColor(R.color.verydarkgrey));
        }
    }
}
