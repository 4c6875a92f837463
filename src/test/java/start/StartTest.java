/*
 * Robolectric tests cover the app's start and sign-in against the local backend: the splash
 * screen, login, terms, offline login, identity-provider sign-in, token renewal and a push tapped
 * while logged out. The AppFlow helpers start the app, log in and capture the next started
 * activity. The tests build that activity themselves from the captured intent when they need its
 * screen. They then check the requests the backend received (by path regex, form field or header)
 * and the state left in AppState, PreferenceStore and AuthManager's stored session. Several tests
 * change static AppState fields or the active network mid-test to act out a new process or going
 * offline.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppFlow.login;
import static support.AppFlow.startApp;
import static support.AppFlow.waitFor;
import static support.AppFlow.waitForActivity;
import static support.AppFlow.waitForAlertMessage;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.auth3.AuthManager;
import app.config.PreferenceStore;
import app.core.AppState;
import app.sitedetails.SiteDetails;

import com.cynovia.engine.offerbank.ui.activity.OffersDetailsActivity;
import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.PushNotificationHandlerActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport.TermsandConditionsActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.ResetPassword;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.AppFlow;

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
        // setUp only fetches the backend and the application; each test starts the app and signs
        // in itself.
        backend = AppFlow.backend();
        app = AppFlow.app();
    }

    @Test
    public void startLoadsConfigAndTranslationsThenOpensLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = waitForActivity(LoginActivity.class);
        // The login intent records where it came from in the "from" extra.
        assertEquals("SplashScreenActivity", next.getStringExtra("from"));
        // The dot is escaped so the regex matches only the file of the selected language, UK EN.
        assertNotNull(backend.lastRequest(".*/translation_UK_EN\\.json"));
        // the downloaded texts are used: the translation of the selected language and Login.json
        assertEquals("UK EN", PreferenceStore.getInstance().getSelectedCountryLangKey(app));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.loginButton)).getText().toString());
        // Seven offline days come from the seeded config's offline_no_days.
        assertEquals(7, PreferenceStore.getInstance().getOfflineNoDays(app));
    }

    @Test
    public void theSplashScreenResumedAgainDuringTheStartLoadsOnceAndOpensOneLogin() throws Exception {
        // The pause and resume between setup and the wait act out the permission dialog; the start
        // must not run a second time because of it.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().resume(); // the permission dialog
        waitForActivity(LoginActivity.class);
        // Waits 1.5 s of real time and idles, so that any late second start would have queued an
        // activity; then there must be none, and the translation must have been downloaded exactly
        // once.
        Thread.sleep(1500);
        AppFlow.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, backend.received().stream().filter(r -> r.path.matches(".*/translation_UK_EN\\.json")).count());
    }

    @Test
    public void aNewerConfigWhoseDownloadFailedIsFetchedAtTheNextStart() throws Exception {
        startApp();
        login(AppFlow.USER, AppFlow.PASSWORD);
        waitForActivity(HomeScreenActivity.class);
        // a newer config is announced but its file is missing
        JSONObject config = backend.data("start").getJSONObject("config");
        String src = config.getString("src");
        config.put("timestamp", config.getLong("timestamp") + 1).put("src", "/rsma/RSMAv4.2/GlobalConfigFiles/Missing.json");
        config.getJSONObject("global").put("offline_no_days", 9);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The wait ends only when the latest alert carries the load-failure message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "An error occured while trying to load data. please try again later"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // the file is back; the app is started anew (a new process: no refresh flag left from the failed start)
        config.put("src", src);
        // AppState is static and outlives the simulated restart, so the flag left by the failed
        // start is cleared by hand.
        AppState.configRefreshRequired = false;
        startApp();
        // A value of 9, not the seeded 7, proves that the newer config was downloaded on this
        // start.
        assertEquals(9, PreferenceStore.getInstance().getOfflineNoDays(app));
    }

    @Test
    public void goodPasswordOpensHomeOfFirstSite() throws Exception {
        startApp();
        LoginActivity login = login("rsm.user", "secret");
        Intent home = waitForActivity(HomeScreenActivity.class);
        assertTrue(login.isFinishing());
        // The login requests a password grant; the Users request must carry the issued access
        // token as a Bearer header.
        assertEquals("password", backend.lastRequest(".*/prodapi/Token").form().get("grant_type"));
        assertTrue(backend.lastRequest(".*/prodapi/Users").header("Authorization").startsWith("Bearer at-"));
        assertEquals("10001", AppState.currentSite.getSiteId());
        // The stored session is what the offline login in a later test relies on.
        assertTrue(AuthManager.getInstance().hasSession(app, "rsm.user"));

        // The header shows the first site's name; site master data is visible and the logout row
        // is hidden.
        HomeScreenActivity screen = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        assertEquals("ZETA STATION", ((TextView) screen.findViewById(R.id.headerTextViewId)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.siteMasterDataLayoutId).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logOutLayoutId).getVisibility());
    }

    @Test
    public void aFirstLoginShowsTheDownloadedTermsAndAcceptOpensHomeAndAKeptPushThenTheNextLoginGoesStraightHome() throws Exception {
        // Clears the terms acceptance so this login takes the first-login path.
        PreferenceStore.getInstance().setTcAccepted(false, app);
        // An offer push for site 10001 and offer 501, tapped while nobody is logged in.
        AppFlow.push("notificationType", "6", "siteId", "10001", "offerId", "501", "com.urbanairship.push.ALERT", "New offer");
        AppFlow.tapNotification("New offer");
        AppFlow.opened(PushNotificationHandlerActivity.class);
        waitForActivity(SplashScreenActivity.class);
        startApp();
        LoginActivity login = login("rsm.user", "secret");
        waitFor(login::isFinishing);
        // the terms open; the push tapped while logged out waits for them
        assertEquals(TermsandConditionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        TermsandConditionsActivity terms = Robolectric.buildActivity(TermsandConditionsActivity.class).setup().get();
        assertEquals("Terms and conditions", ((TextView) terms.findViewById(R.id.termsAndConditionsTitle)).getText().toString());
        // Accepting queues two activities, home and the kept push, and the two reads below take
        // them in that order.
        terms.findViewById(R.id.acceptButton).performClick();
        Intent push = shadowOf(app).getNextStartedActivity(); // the latest: the kept push, after the home
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(PushNotificationHandlerActivity.class, push).setup();
        // The held push reaches the offer details with offer key 501.
        assertEquals("501", waitForActivity(OffersDetailsActivity.class).getStringExtra("selectedOfferKey"));

        // The terms are accepted now, so this login goes straight to the home screen.
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
    }

    @Test
    public void theIdentityProviderSignInShowsSignsInAndRenewsTheTokenAtTheProvider() throws Exception {
        LoginActivity login = startApp();
        // The SSO button shows because the seeded config enables the identity provider.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginSsoButton).getVisibility());
        ((EditText) login.findViewById(R.id.loginUsernameInput)).setText("rsm.user");
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText("secret");
        AppFlow.tap(login.findViewById(R.id.loginSsoButton), HomeScreenActivity.class);
        // the config names PingID too: the sign-in, the renewal and the logout take PingID's branch
        assertTrue(AppState.isJanrainEnabled && AppState.isPingIdEnabled);
        // Renewal must go to the provider's /as/token.oauth2 with the current refresh token, and
        // the stored refresh token must change; the wait polls for that change.
        String refresh = AppState.authState.getRefreshToken();
        AuthManager.getInstance().refreshAccessToken(app);
        waitFor(() -> !refresh.equals(AppState.authState.getRefreshToken()));
        assertEquals(refresh, backend.lastRequest("/as/token\\.oauth2").form().get("refresh_token"));
    }

    @Test
    public void anOfflineIdentityProviderSignInRenewsTheTokenAtTheProviderOnceOnline() throws Exception {
        LoginActivity login = startApp();
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        // The refresh token stored by the online login is what the offline sign-in must reuse
        // later.
        String refresh = AuthManager.getInstance().loadSession(app, "rsm.user").refreshToken;
        AppState.authState = null; // the app started anew
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device offline; the original network info is kept so it
        // can be restored.
        shadowOf(network).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.loginUsernameInput)).setText("rsm.user");
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText("secret");
        AppFlow.tap(login.findViewById(R.id.loginSsoButton), HomeScreenActivity.class);
        // The SSO sign-in without a network must put the app in offline mode.
        assertTrue(AppState.isOffline);

        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, renewal must reach the provider with the stored refresh token even though
        // authState was cleared.
        AuthManager.getInstance().refreshAccessToken(app);
        waitFor(() -> backend.lastRequest("/as/token\\.oauth2") != null);
        assertEquals(refresh, backend.lastRequest("/as/token\\.oauth2").form().get("refresh_token"));
    }

    @Test
    public void anOfferPushTappedWhileLoggedOutOpensTheOfferAfterTheLogin() throws Exception {
        AppFlow.push("notificationType", "6", "siteId", "10001", "offerId", "501", "com.urbanairship.push.ALERT", "New offer");
        AppFlow.tapNotification("New offer");
        AppFlow.opened(PushNotificationHandlerActivity.class);
        waitForActivity(SplashScreenActivity.class);
        startApp();
        login("rsm.user", "secret");
        // After the login, the push handler opens offer 501, and the pending push is cleared so it
        // opens only once.
        AppFlow.opened(PushNotificationHandlerActivity.class);
        assertEquals("501", waitForActivity(OffersDetailsActivity.class).getStringExtra("selectedOfferKey"));
        assertNull(AppState.pendingPushIntent);
    }

    @Test
    public void wrongPasswordAndBlockedUserGetTheirErrors() throws Exception {
        startApp();
        login("rsm.user", "wrong");
        assertEquals("Incorrect username or password.", waitForAlertMessage());
        // The failed Token call stops the login before any Users request.
        assertNull(backend.lastRequest(".*/prodapi/Users"));

        // Clears the recorded dialogs so the next wait reads the blocked-user alert, not the
        // earlier one.
        ShadowDialog.reset();
        login("blocked.user", "secret");
        assertEquals("Your account is blocked. Please contact your administrator.", waitForAlertMessage());
    }

    @Test
    public void emptyUsernameIsRefusedWithoutRequest() throws Exception {
        startApp();
        login("", "secret");
        assertEquals("Please enter your username.", waitForAlertMessage());
        // The empty username is refused on the device, without any Token request.
        assertNull(backend.lastRequest(".*/prodapi/Token"));
    }

    @Test
    public void resetPasswordSendsTheUsername() throws Exception {
        LoginActivity login = startApp();
        login.findViewById(R.id.loginResetPassword).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetPassword.class.getName(), next.getComponent().getClassName());
        // The submit is expected to reach the backend, so the online flag is set before the screen
        // is built.
        AppState.isOnline = true;
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.resetPassInput)).setText("rsm.user");
        reset.findViewById(R.id.resetPassSubmit).performClick();
        waitFor(() -> backend.lastRequest(".*/prodapi/ResetPassword") != null);
        // The username goes to the backend as a form field.
        assertEquals("rsm.user", backend.lastRequest(".*/prodapi/ResetPassword").form().get("username"));
        assertEquals("A new password has been sent to you.", waitForAlertMessage());
    }

    @Test
    public void offlineLoginUsesTheStoredSessionUntilTheAllowanceRunsOut() throws Exception {
        startApp();
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        // The request count is taken so the check below can show that the offline login sends
        // nothing.
        int requests = backend.received().size();
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        // Site details are cleared, so the site 10001 checked below must come from the stored
        // session.
        AppState.setSiteDetails(null);
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        assertTrue(AppState.isOffline);
        assertEquals("10001", AppState.currentSite.getSiteId());
        assertEquals(requests, backend.received().size());

        // a stored login older than the offline days (7) is refused and removed
        SiteDetails stored = AuthManager.getInstance().loadSession(app, "rsm.user");
        // Moves the stored login 8 days back (8 × 24 × 3600 × 1000 = 691,200,000 ms), past the
        // 7-day allowance.
        stored.setLastLoginTime(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        AuthManager.getInstance().saveSession(app, stored);
        login("rsm.user", "secret");
        assertEquals("An online connection is needed.", waitForAlertMessage());
        // The refused login also deletes the stored session.
        assertFalse(AuthManager.getInstance().hasSession(app, "rsm.user"));
    }

    @Test
    public void refreshGrantRenewsTheStoredTokens() throws Exception {
        startApp();
        login("rsm.user", "secret");
        waitForActivity(HomeScreenActivity.class);
        // Read before the renewal, so the request and the stored value can be compared with it.
        String refresh = AuthManager.getInstance().loadSession(app, "rsm.user").refreshToken;
        AuthManager.getInstance().refreshAccessToken(app);
        LocalBackend.Request request = backend.lastRequest(".*/prodapi/Token");
        assertEquals("refresh_token", request.form().get("grant_type"));
        // The refresh grant sends the refresh token itself as the Bearer credential and must
        // replace the stored refresh token.
        assertEquals("Bearer " + refresh, request.header("Authorization"));
        assertFalse(refresh.equals(AuthManager.getInstance().loadSession(app, "rsm.user").refreshToken));
    }
}
