package app.views;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

/**
 * Looks up the text views and buttons of an activity's layout by id.
 */
public class ViewFinder {

    protected final Context context;
    protected final Activity activity;

    public ViewFinder(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public TextView findTextView(int id) {
        return (TextView) activity.findViewById(id);
    }

    /** The view may be absent from the layout: null then. */
    public TextView findOptionalTextView(int id) {
        return findTextView(id);
    }

    public TextView findLabelView(int id) {
        return findTextView(id);
    }

    public TextView findHeaderText(int id) {
        return findTextView(id);
    }

    public TextView findStyleTextView(int id) {
        return findTextView(id);
    }

    public TextView findText(int id) {
        return findTextView(id);
    }

    public TextView findTextViewById(int id) {
        return findTextView(id);
    }

    public TextView findInfoTextView(int id) {
        return findTextView(id);
    }

    public TextView findView(int id) {
        return findTextView(id);
    }

    public TextView findTitleView(int id) {
        return findTextView(id);
    }

    public TextView getTitleView(int id) {
        return findTextView(id);
    }

    public TextView getTextView(int id) {
        return findTextView(id);
    }

    public Button findButton(int id) {
        return (Button) activity.findViewById(id);
    }

    public TextView applyStyle(TextView textView) {
        return textView;
    }

    // The stock and site-event screens look up their titles and texts under these names.
    public TextView findTitleText(int id) {
        return findTextView(id);
    }

    public TextView findTitleTextView(int id) {
        return findTextView(id);
    }

    public TextView findPrimaryTextView(int id) {
        return findTextView(id);
    }

    public TextView findSecondaryTextView(int id) {
        return findTextView(id);
    }

    public TextView findTitle(int id) {
        return findTextView(id);
    }

    public TextView findLabel(int id) {
        return findTextView(id);
    }

    public TextView findValueView(int id) {
        return findTextView(id);
    }

    public TextView findOptionView(int id) {
        return findTextView(id);
    }
}
