package vmife;

import android.app.Activity;
import android.app.AlertDialog;

import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;

import org.robolectric.shadows.ShadowDialog;

import session.SiteDataManager;
import session.StockSubmitManager;

import support.AppFlow;

/**
 * The seed user (rsm.user: stock and delivery and site event rights on 10001 "Zeta Station") signed in
 * through the launcher and login screens, on the home screen of 10001.
 */
final class Fixture {

    private Fixture() {
    }

    /** Taps a row of the home screen and starts the screen it opens. */
    static <T extends Activity> T fromHome(int row, Class<T> type) throws Exception {
        StockSubmitManager.getInstance().clear();
        SiteDataManager.getInstance().clearInstance();
        HomeScreenActivity home = AppFlow.home();
        return AppFlow.tap(home.findViewById(row), type);
    }

    /**
     * Robolectric's spinner calls its OnItemSelectedListener inside setSelection and then again after
     * layout; Android calls it once, after layout. The site spinners of these screens reload the site
     * on a call they do not expect, so they are run the Android way.
     */
    static void spinnersAsOnAndroid(boolean on) {
        if (on) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Taps a button of the newest AlertDialog and waits until the dialog has gone. */
    static void tap(int button) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        AppFlow.waitFor(() -> !dialog.isShowing());
    }
}
