/*
 * Subclass of ViewFinder2 that adds aliases of findTextView and drops some of the parent's
 * styling: applyStyle and findTitleTextView are overridden so they change no typeface. The
 * parent's styleTextView calls applyFont directly, not applyStyle, so that path still sets the
 * plain style. findHeaderView and findTankTextView still bold.
 */
package app.views;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Looks up the text views and buttons of an activity's layout by id (the lookups of ViewFinder2,
 * under the further names its screens use); it leaves the text style as the layout has it.
 */
public class ViewFinder extends ViewFinder2 {

    public ViewFinder(Context context, Activity activity) {
        super(context, activity);
    }

    /** The view may be absent from the layout: null then. */
    public TextView findOptionalTextView(int id) {
        return findTextView(id);
    }

    public TextView findHeaderText(int id) {
        return findTextView(id);
    }

    public TextView findStyleTextView(int id) {
        return findTextView(id);
    }

    public TextView findTextViewById(int id) {
        return findTextView(id);
    }

    public TextView findInfoTextView(int id) {
        return findTextView(id);
    }

    /** Keeps the layout's text style (ViewFinder2 sets the plain one). */
    @Override
    public TextView applyStyle(TextView textView) {
        // Returned untouched, so parent code that calls applyStyle on this finder changes nothing.
        return textView;
    }

    // The stock and site-event screens look up their titles and texts under these names.
    public TextView findTitleText(int id) {
        return findTextView(id);
    }

    /** As laid out (ViewFinder2 gives titles the header style). */
    @Override
    public TextView findTitleTextView(int id) {
        // Overrides the parent, which bolds titles; the lookup is the plain findTextView.
        return findTextView(id);
    }

    public TextView findPrimaryTextView(int id) {
        return findTextView(id);
    }

    public TextView findSecondaryTextView(int id) {
        return findTextView(id);
    }

    public TextView findValueView(int id) {
        return findTextView(id);
    }

    public TextView findOptionView(int id) {
        return findTextView(id);
    }
}
