/*
 * Subclass of ViewFinder2 that adds one input-styling helper. Lookups, against a row or the
 * activity, come from the parent's root and activity fields.
 */
package app.views;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

/**
 * Looks up buttons and text views by id inside a root view (a row) or, without one, in the
 * activity (the lookups of ViewFinder2), and gives text inputs the plain text style of the forms.
 */
public class ButtonFinder extends ViewFinder2 {

    public ButtonFinder(Context context) {
        super(context);
    }

    public ButtonFinder(Context context, Activity activity) {
        super(context, activity);
    }

    /** Gives a text input the plain text style of the forms. */
    public EditText styleInput(EditText input) {
        // The default typeface in normal style, so any bold set by the layout is dropped.
        input.setTypeface(android.graphics.Typeface.DEFAULT);
        return input;
    }
}
