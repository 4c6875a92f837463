/*
 * Collects the credentials, picks the online or offline path and, on success, leaves the session
 * in AppState before handing over to the home or terms screen. The online path runs on a worker
 * thread, with the activity itself as the Runnable, and reads username and password from fields
 * set just before the thread starts; dialogs and navigation go back to the UI thread. The SSO
 * button only sets the provider flags before the same password login, after which providerState
 * wraps the tokens for renewal through AppAuth.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.auth3.AuthManager;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;
import app.navigation.Navigator;
import app.network.NetworkUtils;
import app.site.manager.NotificationIntentHolder;
import app.site.manager.SiteRepository;
import app.sitedetails.SiteDetails;
import app.storage.AssetReader;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.PushNotificationHandlerActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport.TermsandConditionsActivity;

import errors.ErrorCodes;
import errors.ServiceException;

import token.TokenRenewer;

import java.net.SocketTimeoutException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

/**
 * Login screen: username and password. Online it logs in through AuthManager (Token, then Users),
 * offline it opens the session stored at the last online login (if the password matches and the
 * offline allowance has not run out). Then it stores the session, sets the current site and opens
 * the home screen. Texts come from the downloaded Login.json (per selected language) with bundled
 * fallbacks. Opened with extra "from" (Settings, SplashScreenActivity, T_and_C) or plainly after a
 * session timeout.
 */
public class LoginActivity extends Activity implements View.OnClickListener, Runnable {

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView resetPasswordLink;
    private Button ssoButton;
    private ProgressDialog progressDialog;
    private String locale;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Read once here; every label call uses this key, so a language change shows only after
        // the screen is created again.
        locale = PreferenceStore.getInstance().getSelectedCountryLangKey(this);

        usernameInput = (EditText) findViewById(R.id.loginUsernameInput);
        passwordInput = (EditText) findViewById(R.id.loginPasswordInput);
        loginButton = (Button) findViewById(R.id.loginButton);
        resetPasswordLink = (TextView) findViewById(R.id.loginResetPassword);
        ssoButton = (Button) findViewById(R.id.loginSsoButton);

        usernameInput.setHint(label("text_username", R.string.usernameHint));
        passwordInput.setHint(label("text_password", R.string.passwordHint));
        loginButton.setText(label("login_button", R.string.loginButtonText));
        resetPasswordLink.setText(label("login_password_reset", R.string.resetPasswordButtonText));
        // The identity-provider sign-in is offered only where the global config names the provider
        // (its token renewal timeout).
        ssoButton.setText(label("login_sso", R.string.loginSsoButtonText));
        ssoButton.setVisibility(configNames("JanrainAutomaticTokenRenewalTimeout") ? View.VISIBLE : View.GONE);

        // The username stored by the last successful login is prefilled; the password never is.
        String storedUser = PreferenceStore.getInstance().getUsername(this);
        if (!StringUtils.isEmpty(storedUser)) {
            usernameInput.setText(storedUser);
        }

        loginButton.setOnClickListener(this);
        resetPasswordLink.setOnClickListener(this);
        ssoButton.setOnClickListener(this);
    }

    /** Whether the downloaded global config has the key. */
    private boolean configNames(String key) {
        try {
            // Any failure, such as a missing config file or invalid JSON, counts as the key being
            // absent, which hides the SSO button.
            return new JSONObject(AssetReader.readAsset(this, PreferenceStore.getInstance().getConfigFilePath(this))).has(key);
        } catch (Exception e) {
            return false;
        }
    }

    /** A Login.json text of the selected language, or the bundled one. */
    private String label(String key, int fallback) {
        String text = LocalizationUtils.getLoginValue(this, locale, key);
        return StringUtils.isEmpty(text) ? getString(fallback) : text;
    }

    /** An ERRORS text of the translation file, or the bundled one. */
    private String errorText(int code, int fallback) {
        // The key is ERROR_ plus the code, so code 112 looks up ERROR_112 in the ERRORS group.
        String text = LocalizationUtils.getTranslatedString(this, "ERRORS", "ERROR_" + code);
        return StringUtils.isEmpty(text) ? getString(fallback) : text;
    }

    private String errorTitle() {
        return label("string_error_header", R.string.string_login_error_title);
    }

    @Override
    public void onClick(View view) {
        if (view == resetPasswordLink) {
            Navigator.getInstance().openResetPassword(this);
        } else if (view == loginButton || view == ssoButton) {
            // A sign-in through the identity provider (PingID where the config names it) makes the
            // token renewal and the logout go through that provider.
            AppState.isJanrainEnabled = view == ssoButton;
            AppState.isPingIdEnabled = view == ssoButton && configNames("PingIDAutomaticTokenRenewalTimeout");
            // The flags stay set in AppState even when the checks below stop the login.
            attemptLogin();
        }
    }

    private void attemptLogin() {
        // The username is trimmed, but the password is taken exactly as typed.
        username = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(username)) {
            AppUtils.showAlert(this, errorTitle(), label("login_incorrect_username_msg2", R.string.loginEmptyUsername));
            return;
        }
        if (StringUtils.isEmpty(password)) {
            AppUtils.showAlert(this, errorTitle(), label("login_incorrect_password_msg2", R.string.loginEmptyPassword));
            return;
        }
        // The connection state is stored in AppState before the path is chosen; the offline path
        // runs at once on the UI thread with no progress dialog.
        AppState.isOnline = NetworkUtils.isConnected(this);
        if (!AppState.isOnline) {
            loginOffline();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", label("label_load", R.string.submitting_label), true);
        // run reads the username and password fields set above.
        new Thread(this).start();
    }

    /** Online login on a worker thread: Token (password grant), then Users. */
    @Override
    public void run() {
        try {
            // The session call comes first; when it throws, none of the preferences or AppState
            // below are set.
            SiteDetails details = AuthManager.getInstance().refreshSession(this, new SiteDetails(username, password));
            PreferenceStore.getInstance().setUsername(this, username);
            PreferenceStore.getInstance().setLoggedUserName(this, username);
            PreferenceStore.getInstance().setLoggedCountry(this, details.getCountry());
            PreferenceStore.getInstance().setLastTokenTime(this, System.currentTimeMillis());
            AppState.setSiteDetails(details);
            if (AppState.isJanrainEnabled) {
                AppState.authState = providerState(details);
            }
            // Sites are saved under the username only when AppState already holds a list; openHome
            // then uses that same array.
            if (AppState.nearbySites != null) {
                SiteRepository.getInstance().saveSites(this, username, AppState.nearbySites);
            }
            AppState.setSiteEntries(null);
            AppState.isOffline = false;
            // The application context is passed because this activity finishes in openHome.
            TokenRenewer.getInstance().scheduleRenewal(getApplicationContext());
            // Dismissing the dialog and opening the next screen touch views and start activities,
            // so they go back to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgress();
                    openHome(AppState.nearbySites);
                }
            });
        } catch (ServiceException e) {
            e.printStackTrace();
            dismissProgress();
            // 403 maps to the blocked-user text (code102), 400 or UNAUTHORIZED to the
            // wrong-credentials text (code100), and anything else shows the server's message, or
            // the general error when that is empty.
            if (e.getCode() == 403) {
                AppUtils.showAlert(this, errorTitle(), errorText(ErrorCodes.code102, R.string.userBlocked));
            } else if (e.getCode() == 400 || e.getCode() == ErrorCodes.UNAUTHORIZED) {
                AppUtils.showAlert(this, errorTitle(), errorText(ErrorCodes.code100, R.string.incorrectUsernameOrPassword));
            } else {
                AppUtils.showAlert(this, errorTitle(), StringUtils.isEmpty(e.getErrorMessage()) ? getString(R.string.general_error) : e.getErrorMessage());
            }
        } catch (SocketTimeoutException e) {
            // A timeout gets the communication error title with the ERROR_112 text.
            dismissProgress();
            AppUtils.showAlert(this, LocalizationUtils.getOthersString(this, "communication_error"), errorText(112, R.string.general_error));
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
            // Any other failure shows ERROR_0, or the general error when that text is empty.
            AppUtils.showAlert(this, errorTitle(), errorText(0, R.string.general_error));
        }
    }

    /**
     * The identity provider's sign-in state (AppAuth) that its token renewal reads: the tokens the
     * sign-in got, issued for the provider's endpoints.
     */
    private AuthState providerState(SiteDetails details) {
        // Both endpoints come from one provider, PingEndpoints when its flag is set and
        // AuthEndpoints otherwise; the client id always comes from AuthEndpoints, which endpoint
        // returns the same for both.
        String authEndpoint = AppState.isPingIdEnabled ? PingEndpoints.getEndpoint(PingEndpoints.PingEndpoint.AUTH_ENDPOINT) : AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.AUTH_ENDPOINT);
        String tokenEndpoint = AppState.isPingIdEnabled ? PingEndpoints.getEndpoint(PingEndpoints.PingEndpoint.TOKEN_ENDPOINT) : AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.TOKEN_ENDPOINT);
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(Uri.parse(authEndpoint), Uri.parse(tokenEndpoint));
        // AppAuth builds a TokenResponse from a request, so a password-grant request is made here
        // only to carry the configuration and client id; it is not sent.
        TokenRequest request = new TokenRequest.Builder(configuration, AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.CLIENT_ID)).setGrantType("password").build();
        AuthState state = new AuthState(configuration);
        // A null exception records the response as a successful token exchange, so the state holds
        // the access and refresh tokens for later renewal.
        state.update(new TokenResponse.Builder(request).setTokenType("bearer").setAccessToken(details.getAccessToken()).setRefreshToken(details.refreshToken).build(), null);
        return state;
    }

    /** Offline login on the session stored at the last online login. */
    private void loginOffline() {
        AuthManager authManager = AuthManager.getInstance();
        // The checks run in order: a stored session for this username, then the password against
        // it, then the offline allowance; each failure alerts and stays on this screen.
        if (!authManager.hasSession(this, username)) {
            AppUtils.showAlert(this, errorTitle(), label("Online_needed_Alert_title", R.string.onlineConnectionNeeded));
            return;
        }
        if (!authManager.matchesToken(this, username, password)) {
            AppUtils.showAlert(this, errorTitle(), errorText(ErrorCodes.code100, R.string.incorrectUsernameOrPassword));
            return;
        }
        PreferenceStore.getInstance().setUsername(this, username);
        // The session is loaded into AppState before expireStale runs, and the username is stored
        // even when that check then fails.
        AppState.setSiteDetails(authManager.loadSession(this, username));
        // Past the offline allowance the stored session and its data are removed.
        if (authManager.expireStale(this)) {
            AppUtils.showAlert(this, errorTitle(), label("Online_needed_Alert_title", R.string.onlineConnectionNeeded));
            return;
        }
        AppState.isOffline = true;
        if (AppState.isJanrainEnabled) {
            // The provider state is rebuilt from the stored session's tokens, as the online path
            // does from fresh ones.
            AppState.authState = providerState(AppState.getSiteDetails());
        }
        AppState.setSiteEntries(null);
        // Offline, the sites come from getSiteEntries(this) after the cached entries are cleared,
        // not from nearbySites.
        openHome(AppState.getSiteEntries(this));
    }

    /** Makes the first assigned site the current one and opens the home screen. */
    private void openHome(ChangeRequestGroup[] sites) {
        // Without a site the login stops with the site-not-found alert (code303), and this screen
        // stays open.
        if (sites == null || sites.length == 0) {
            AppUtils.showAlert(this, errorTitle(), errorText(ErrorCodes.code303, R.string.siteNotFound));
            return;
        }
        // The first site becomes current; nearbySites and siteArray refer to the same array.
        AppState.nearbySites = sites;
        AppState.siteArray = sites;
        AppState.siteIndex = 0;
        AppState.currentSite = sites[0];
        AppState.isLoggedIn = true;
        // The logout turns the handling of opened notifications off, the login on.
        NotificationIntentHolder.getInstance().setEnabled(true);
        // The first-run flag is cleared only once a login reaches a site.
        PreferenceStore.getInstance().setFirstRun(false, this);
        if (PreferenceStore.getInstance().isTcAccepted(this)) {
            Navigator.getInstance().openHomeScreen(this);
            // A push tapped while logged out is handled with the home (its handler clears it).
            if (AppState.pendingPushIntent != null) {
                // The copied intent keeps the push's action and extras and is redirected to
                // PushNotificationHandlerActivity.
                startActivity(new Intent(AppState.pendingPushIntent).setClass(this, PushNotificationHandlerActivity.class));
            }
        } else {
            // Until the terms are accepted they show in place of the home screen; Accept goes on to
            // it and to a kept push.
            startActivity(new Intent(this, TermsandConditionsActivity.class));
        }
        // Finishing takes the login screen off the back stack, so back from the next screen does
        // not return here.
        finish();
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The null check covers a call made before any dialog was shown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
