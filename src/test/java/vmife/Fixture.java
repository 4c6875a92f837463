/*
 * Static helpers shared by the stock and site event tests: one switches Robolectric's spinner
 * selection behaviour through a system property, and the other presses a button on the newest
 * alert dialog and waits for that dialog to close.
 */
package vmife;

import android.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/**
 * Shared steps of the stock and site event tests. The tests start as the seed user (rsm.user: stock and
 * delivery and site event rights on 10001 "Zeta Station") on the home screen (support.AppFlow).
 */
final class Fixture {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Fixture() {
    }

    /**
     * Robolectric's spinner calls its OnItemSelectedListener inside setSelection and then again after
     * layout; Android calls it once, after layout. The site spinners of these screens reload the site
     * on a call they do not expect, so they are run the Android way.
     */
    static void spinnersAsOnAndroid(boolean on) {
        // The test classes set this in @BeforeClass and clear it in @AfterClass, so the property
        // holds while their activities are built and other test classes keep the default
        // behaviour.
        if (on) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Taps a button of the newest AlertDialog and waits until the dialog has gone. */
    static void tap(int button) throws InterruptedException {
        // The newest dialog must be an AlertDialog, or the cast throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Waits on this dialog's own isShowing, so the caller's next lookup finds any dialog that
        // the button opened rather than this one.
        AppFlow.waitFor(() -> !dialog.isShowing());
    }
}
