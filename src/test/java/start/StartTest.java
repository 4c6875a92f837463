package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import app.auth3.AuthManager;
import app.config.PreferenceStore;
import app.core.AppState;
import app.sitedetails.SiteDetails;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.ResetPassword;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;

import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app against the local backend (seed: data/start.json): the splash screen loads the
 * config and the translations, the login screen signs the seed user in (Token, then Users) and the home
 * screen opens for the first assigned site.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private LocalBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = LocalBackend.start();
        backend.load();
        app = RuntimeEnvironment.getApplication();
        AppState.isEnabled = true;
        AppState.isPaused = false;
        AppState.isOffline = false;
        AppState.isLoggedIn = false;
        AppState.setSiteDetails(null);
    }

    @Test
    public void startLoadsConfigAndTranslationsThenOpensLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = waitForActivity(LoginActivity.class);
        assertEquals("SplashScreenActivity", next.getStringExtra("from"));
        assertNotNull(backend.lastRequest(".*/translation_UK_EN\\.json"));
        // the downloaded texts are used: the translation of the selected language and Login.json
        assertEquals("UK EN", PreferenceStore.getInstance().getSelectedCountryLangKey(app));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.loginButton)).getText().toString());
        assertEquals(7, PreferenceStore.getInstance().getOfflineNoDays(app));
    }

    @Test
    public void goodPasswordOpensHomeOfFirstSite() throws Exception {
        startApp();
        LoginActivity login = login("rsm.user", "secret");
        Intent home = waitForActivity(HomeScreenActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("password", backend.lastRequest(".*/prodapi/Token").form().get("grant_type"));
        assertTrue(backend.lastRequest(".*/prodapi/Users").header("Authorization").startsWith("Bearer at-"));
        assertEquals("10001", AppState.currentSite.getSiteId());
        assertTrue(AuthManager.getInstance().hasSession(app, "rsm.user"));

        HomeScreenActivity screen = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        assertEquals("ZETA STATION", ((TextView) screen.findViewById(R.id.headerTextViewId)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.siteMasterDataLayoutId).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logOutLayoutId).getVisibility());
    }

    @Test
    public void wrongPasswordAndBlockedUserGetTheirErrors() throws Exception {
        startApp();
        login("rsm.user", "wrong");
        assertEquals("Incorrect username or password.", waitForAlertMessage());
        assertNull(backend.lastRequest(".*/prodapi/Users"));

        ShadowDialog.reset();
        login("blocked.user", "secret");
        assertEquals("Your account is blocked. Please contact your administrator.", waitForAlertMessage());
    }

    @Test
    public void emptyUsernameIsRefusedWithoutRequest() throws Exception {
        startApp();
        login("", "secret");
        assertEquals("Please enter your username.", waitForAlertMessage());
        assertNull(backend.lastRequest(".*/prodapi/Token"));
    }

    @Test
    public void resetPasswordSendsTheUsername() throws Exception {
        LoginActivity login = startApp();
        login.findViewById(R.id.loginResetPassword).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetPassword.class.getName(), next.getComponent().getClassName());
        AppState.isOnline = true;
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.resetPassInput)).setText("rsm.user");
        reset.findViewById(R.id.resetPassSubmit).performClick();
        waitFor(() -> backend.lastRequest(".*/prodapi/ResetPassword") != null);
        assertEquals("rsm.user", backend.lastRequest(".*/prodapi/ResetPassword").form().get("username"));
        assertEquals("A new password has been sent to you.", waitForAlertMessage());
    }

    @Test
    public void offlineLoginUsesTheStoredSessionUntilTheAllowanceRunsOut() throws Exception {
        startApp();
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        int requests = backend.received().size();
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        AppState.setSiteDetails(null);
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        assertTrue(AppState.isOffline);
        assertEquals("10001", AppState.currentSite.getSiteId());
        assertEquals(requests, backend.received().size());

        // a stored login older than the offline days (7) is refused and removed
        SiteDetails stored = AuthManager.getInstance().loadSession(app, "rsm.user");
        stored.setLastLoginTime(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        AuthManager.getInstance().saveSession(app, stored);
        login("rsm.user", "secret");
        assertEquals("An online connection is needed.", waitForAlertMessage());
        assertFalse(AuthManager.getInstance().hasSession(app, "rsm.user"));
    }

    @Test
    public void refreshGrantRenewsTheStoredTokens() throws Exception {
        startApp();
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        String refresh = AuthManager.getInstance().loadSession(app, "rsm.user").refreshToken;
        AuthManager.getInstance().refreshAccessToken(app);
        LocalBackend.Request request = backend.lastRequest(".*/prodapi/Token");
        assertEquals("refresh_token", request.form().get("grant_type"));
        assertEquals("Bearer " + refresh, request.header("Authorization"));
        assertFalse(refresh.equals(AuthManager.getInstance().loadSession(app, "rsm.user").refreshToken));
    }

    /** Starts the app: the splash screen loads the config and opens the login screen. */
    private LoginActivity startApp() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return Robolectric.buildActivity(LoginActivity.class, waitForActivity(LoginActivity.class)).setup().get();
    }

    /** Opens the login screen (again) and logs in with the given credentials. */
    private LoginActivity login(String username, String password) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("from", "SplashScreenActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.loginUsernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private Intent waitForActivity(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private String waitForAlertMessage() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alertDialogMessage) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertDialogMessage)).getText().toString();
    }

    /** Runs the main looper until the condition holds (other threads post their work to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
