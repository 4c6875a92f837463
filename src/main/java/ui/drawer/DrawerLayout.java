package ui.drawer;

import android.view.View;
import android.view.ViewGroup;

public abstract class DrawerLayout extends ViewGroup {

    protected DrawerLayout() {
        super(null);
    }

    /**
     * Listener for drawer events.
     */
    public interface DrawerListener {

    }

    /**
     * Base implementation of DrawerListener. The methods of this class do nothing.
     */
    public static abstract class SimpleDrawerListener implements DrawerListener {
        /**
         * Subclasses override only the callbacks they need; the rest stay empty.
         */
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        public void onDrawerStateChanged(int newState) {
        }
    }
}
