/*
 * Callback receiving the View of the tab the user selected.
 */
package app.ui;

import android.view.View;

public interface TabSelectionListener {
	void onTabSelected(View view);
}
