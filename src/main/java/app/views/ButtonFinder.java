package app.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Looks up buttons and text views by id inside a root view (a row) or, without one, in the
 * activity.
 */
public class ButtonFinder {

    protected final Context context;
    protected Activity activity;
    protected View root;

    public ButtonFinder(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    public ButtonFinder(Context context, Activity activity) {
        this(context);
        this.activity = activity;
    }

    public void setRoot(View root) {
        this.root = root;
    }

    protected View find(int id) {
        return root != null ? root.findViewById(id) : activity.findViewById(id);
    }

    public Button findButton(int id) {
        return (Button) find(id);
    }

    public TextView findTextView(int id) {
        return (TextView) find(id);
    }

    public TextView findLabelView(int id) {
        return findTextView(id);
    }

    /** Gives a text input the plain text style of the forms. */
    public EditText styleInput(EditText input) {
        input.setTypeface(android.graphics.Typeface.DEFAULT);
        return input;
    }
}
