/*
 * Uses Network.change to swap the shadowed active network and broadcast CONNECTIVITY_ACTION, then
 * reads AppState flags, home-screen row visibility and the requests LocalBackend recorded. The
 * tests rely on an order of events: a home reached online, then a drop into offline mode, then a
 * CONNECTED change that opens RenewTokenPopUPActivity and posts a token request. The drop comes
 * either from a CONNECTING network the user confirms or from Network.offlineHome. AppState fields
 * are static, so the timer test restores skipRenewalMargin and cancels the renewer in a finally
 * block, keeping later tests in the same run unaffected.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.view.View;

import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.RenewTokenPopUPActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;

import localbackend.LocalBackend;

import token.TokenRenewer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

/** The connectivity receiver (registered by the application) and the token renewal when the app comes back online. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void unusableNetworkSwitchesToOfflineAndTheReturnRenewsTheToken() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        // online mode: losing and regaining the network renews nothing
        Network.change(null);
        assertFalse(AppState.isOnline);
        Network.change(NetworkInfo.State.CONNECTED);
        assertTrue(AppState.isOnline);
        // No started activity means the reconnect opened no renewal popup, because the app was
        // never put in offline mode.
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, home.findViewById(R.id.siteMasterDataLayoutId).getVisibility());

        // a network that connects but does not work: the user is told and the app works offline
        Network.change(NetworkInfo.State.CONNECTING);
        // A network that reports CONNECTING is not treated as usable; the app asks before
        // switching, and offline mode starts only after the positive button.
        assertEquals("The app switches to offline mode.", AppFlow.waitForAlertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(AppState.isOffline);
        assertEquals(View.VISIBLE, home.findViewById(R.id.logOutLayoutId).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.siteMasterDataLayoutId).getVisibility());

        // back online: the token is renewed with the refresh token of the login
        Network.change(NetworkInfo.State.CONNECTED);
        RenewTokenPopUPActivity popup = AppFlow.opened(RenewTokenPopUPActivity.class);
        // The renewal runs against LocalBackend off the main thread, so the test polls until the
        // popup finishes instead of idling once.
        AppFlow.waitFor(popup::isFinishing);
        LocalBackend.Request refresh = LocalBackend.start().lastRequest(".*/prodapi/Token");
        assertEquals("refresh_token", refresh.form().get("grant_type"));
        assertTrue(refresh.header("Authorization").startsWith("Bearer rt-"));
        assertTrue(AppState.isSyncing);
        assertEquals(View.VISIBLE, home.findViewById(R.id.siteMasterDataLayoutId).getVisibility());
    }

    @Test
    public void theRenewalTimerRenewsTheTokenWhileOnline() throws Exception {
        LocalBackend backend = AppFlow.backend();
        // a renewal timeout of 0 minutes, taken in full: the timer the login starts fires at once
        backend.data("start").getJSONObject("config").getJSONObject("global").put("AutomaticTokenRenewalTimeout", 0);
        // A static flag read by the renewal scheduling; it must be reset in the finally block, or
        // later tests would inherit it.
        AppState.skipRenewalMargin = true;
        try {
            // The changed timeout must be in the backend data before startApp and loginHome read
            // the config; changing it afterwards would leave the login's timer on the old value.
            AppFlow.startApp();
            AppFlow.loginHome();
            // Captured before the timer fires, so the last wait can compare against it.
            String loginToken = backend.lastRequest(".*/prodapi/Users").header("Authorization");
            AppFlow.waitFor(() -> backend.received().stream().anyMatch(r -> r.path.endsWith("/prodapi/Token")
                    && "refresh_token".equals(r.form().get("grant_type"))));
            // Seeing the token request is not enough: this waits until AppState holds a different
            // access token, that is, until the response was applied.
            AppFlow.waitFor(() -> !loginToken.equals("Bearer " + AppState.getSiteDetails().getAccessToken()));
        } finally {
            // Stops the singleton's timer, which at a timeout of 0 would otherwise keep renewing
            // during later tests.
            TokenRenewer.getInstance().cancelRenewal();
            AppState.skipRenewalMargin = false;
        }
    }

    @Test
    public void refusedRenewalShowsTheError() throws Exception {
        AppFlow.home();
        Network.offlineHome();
        // meanwhile the server dropped the refresh tokens and the password changed
        JSONObject start = LocalBackend.start().data("start");
        // With no refresh tokens and a changed password, no token grant the app sends can succeed.
        start.put("refreshTokens", new JSONObject());
        start.getJSONArray("users").getJSONObject(0).put("Password", "changed");

        Network.change(NetworkInfo.State.CONNECTED);
        RenewTokenPopUPActivity popup = AppFlow.opened(RenewTokenPopUPActivity.class);
        assertEquals("An error occurred. Please try again later.", AppFlow.waitForAlertMessage());
        assertTrue(popup.isFinishing());
        // The last token request is a password grant, and the error alert shows once that grant is
        // refused.
        assertEquals("password", LocalBackend.start().lastRequest(".*/prodapi/Token").form().get("grant_type"));
    }

    @Test
    public void theRenewalEndsOfflineModeSoTheNextNetworkChangeRenewsNothing() throws Exception {
        AppFlow.home();
        Network.offlineHome();
        Network.change(NetworkInfo.State.CONNECTED);
        AppFlow.waitFor(AppFlow.opened(RenewTokenPopUPActivity.class)::isFinishing);
        // A second CONNECTED change with no drop in between starts nothing, because the first
        // renewal already cleared offline mode.
        Network.change(NetworkInfo.State.CONNECTED);
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
    }
}
