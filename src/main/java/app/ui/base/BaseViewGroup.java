/*
 * An abstract ViewGroup base with an empty nested abstract Tag type.
 */
package app.ui.base;

import android.view.ViewGroup;

public abstract class BaseViewGroup extends ViewGroup {

    protected BaseViewGroup() {
        super(null);
    }

    public static abstract class Tag {}
}
