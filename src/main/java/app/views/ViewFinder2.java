/*
 * Resolves view ids against a root view when one is set, and otherwise against the activity. Its
 * many alias names all come down to find plus an optional typeface change. The root is mutable:
 * setRoot and its aliases bindRow, setRootView and styleRow retarget every later lookup. A finder
 * reused across list rows must therefore be given each row before it looks anything up. Styling
 * goes through two primitives, normal and bold, which subclasses bypass by overriding applyStyle
 * or the find methods.
 */
package app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Looks up views by id inside a root view (a row) or, without one, in the activity, and sets the
 * plain and emphasised text styles.
 */
public class ViewFinder2 {

    protected final Context context;
    /**
     * Taken from the context when it is an Activity; the (Context, Activity) constructor then
     * replaces it.
     */
    protected Activity activity;
    protected View root;

    public ViewFinder2(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    public ViewFinder2(Context context, View root) {
        this(context);
        this.root = root;
    }

    public ViewFinder2(Context context, Activity activity) {
        this(context);
        this.activity = activity;
    }

    public void setRoot(View root) {
        this.root = root;
    }

    public void bindRow(View row) {
        setRoot(row);
    }

    public void setRootView(View row) {
        setRoot(row);
    }

    public void styleRow(View row) {
        setRoot(row);
    }

    protected View find(int id) {
        // A set root always wins over the activity, and one of the two must be present.
        return root != null ? root.findViewById(id) : activity.findViewById(id);
    }

    public TextView findTextView(int id) {
        // Unchecked cast: an id of a non-TextView throws ClassCastException, and an id not found
        // gives null.
        return (TextView) find(id);
    }

    public TextView findView(int id) {
        return findTextView(id);
    }

    public TextView findTitle(int id) {
        return findTextView(id);
    }

    public TextView findTitleView(int id) {
        return findTextView(id);
    }

    public TextView findText(int id) {
        return findTextView(id);
    }

    public TextView findLabel(int id) {
        return findTextView(id);
    }

    public TextView findHeaderTextView(int id) {
        return findTextView(id);
    }

    public TextView getTitleView(int id) {
        return findTextView(id);
    }

    public TextView getTextView(int id) {
        return findTextView(id);
    }

    public TextView findRowTextView(int id) {
        return findTextView(id);
    }

    public TextView findRowLabel(int id) {
        return findTextView(id);
    }

    public Button findButton(int id) {
        return (Button) find(id);
    }

    public EditText findEditText(int id) {
        return (EditText) find(id);
    }

    public EditText setupEditText(EditText editText) {
        return editText;
    }

    public EditText prepareEditText(EditText editText) {
        return setupEditText(editText);
    }

    public TextView wrapTextView(TextView textView) {
        return textView;
    }

    public void setNormalStyle(TextView textView) {
        // With a null typeface the platform uses its default font in the given style.
        textView.setTypeface(null, Typeface.NORMAL);
    }

    public void setHighlightStyle(TextView textView) {
        textView.setTypeface(null, Typeface.BOLD);
    }

    public void markAsError(TextView textView) {
        // Errors get the same bold as headers; no colour is changed.
        setHighlightStyle(textView);
    }

    // The shared layouts and stock screens look up and style their texts under these names.
    public TextView findStyledTextView(int id) {
        return findTextView(id);
    }

    public TextView findLabelTextView(int id) {
        return findTextView(id);
    }

    public TextView findTankTextView(int id) {
        // Unlike findTextView, these style the result, so an id that is not found throws here
        // instead of returning null.
        return applyHeaderFont(findTextView(id));
    }

    public TextView findHeaderView(int id) {
        return applyHeaderFont(findTextView(id));
    }

    public TextView findTitleTextView(int id) {
        return applyHeaderFont(findTextView(id));
    }

    /** The plain text style; returns the view. */
    public TextView applyFont(TextView textView) {
        setNormalStyle(textView);
        return textView;
    }

    public TextView styleTextView(TextView textView) {
        // Calls applyFont directly, so a subclass that overrides applyStyle does not change this
        // path.
        return applyFont(textView);
    }

    public TextView applyStyle(TextView textView) {
        return applyFont(textView);
    }

    /** The emphasised (header) text style; returns the view. */
    public TextView applyHeaderFont(TextView textView) {
        setHighlightStyle(textView);
        return textView;
    }

    public TextView findLabelView(int id) {
        return findTextView(id);
    }

    public TextView findDetailText(int id) {
        return findTextView(id);
    }
}
