/*
 * Styles one TextView in place as a tab header. Running it again on the same view changes nothing,
 * since each setter only overwrites the same property.
 */
package app.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Gives the text views of a tab strip the tab header look: bold, upper case, 14sp.
 */
public class TabHeaderStyler {

    private final Context context;
    private final Activity activity;

    public TabHeaderStyler(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void applyStyle(TextView textView) {
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // Scaled pixels, so the 14 follows the user's font size setting as well as the screen
        // density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }
}
