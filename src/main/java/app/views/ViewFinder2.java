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

    protected View find(int id) {
        return root != null ? root.findViewById(id) : activity.findViewById(id);
    }

    public TextView findTextView(int id) {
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

    public EditText setupEditText(EditText editText) {
        return editText;
    }

    public TextView wrapTextView(TextView textView) {
        return textView;
    }

    public void setNormalStyle(TextView textView) {
        textView.setTypeface(null, Typeface.NORMAL);
    }

    public void setHighlightStyle(TextView textView) {
        textView.setTypeface(null, Typeface.BOLD);
    }

    public void markAsError(TextView textView) {
        setHighlightStyle(textView);
    }
}
