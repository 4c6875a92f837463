/*
 * Manages the signed-in user's session and tokens: it saves, loads and removes a session record
 * for each username through a lazily created UserDao, and converts between SiteDetails and
 * UserRecord on the way in and out. Login and refresh calls go through LoginRequest, stamp the
 * current time as the last login, and persist the result through saveSession. refreshAccessToken
 * picks one of three token-refresh paths from AppState flags; two run asynchronously through
 * AppAuth and one runs synchronously against the stored refresh token. expireStale uses the stored
 * offline allowance to delete a session and its user data once the user has been offline too long.
 */
package app.auth3;

import android.content.Context;
import android.net.Uri;

import app.auth2.LoginRequest;
import app.config.PreferenceStore;
import app.config3.AppConfig;
import app.core.AppState;
import app.core.Logger2;
import app.data.DatabaseHelper;
import app.data.UserDao;
import app.sitedetails.SiteDetails;
import app.model.UserRecord;
import errors.ServiceException;
import app.site.manager.SiteRepository;

import com.cynovia.sitibv.retailsitemanagers.ui.login.AuthEndpoints;
import com.cynovia.sitibv.retailsitemanagers.ui.login.PingEndpoints;

import java.io.IOException;
import java.util.List;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * One shared instance whose store is created by the first method that needs a Context; the store
 * is then kept for all later calls.
 */
public class AuthManager {
    private static AuthManager instance;
    /**
     * Null until a method that receives a Context creates it; storeTokens does not create it and
     * relies on an earlier call having done so.
     */
    private UserDao store;

    private AuthManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * Writes both tokens to the record of the username held in the preferences, not the AppState
     * user. In refreshAccessToken's last branch, loadSession runs first and creates the store this
     * line needs.
     */
    private void storeTokens(Context context, String accessToken, String refreshToken) {
        String username = PreferenceStore.getInstance().getUsername(context);
        this.store.updateTokens(username, accessToken, refreshToken);
    }

    /**
     * Inserts a new record or updates the existing one, depending on whether the username is
     * already stored, and succeeds when the DAO result is zero or more. A null siteDetails gives a
     * null record, so the && short-circuits and returns false before hasSession reads the
     * username.
     */
    public boolean saveSession(Context context, SiteDetails siteDetails) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        UserRecord storedSession = toStoredSession(siteDetails);
        return storedSession != null && (hasSession(context, siteDetails.getUsername()) ? this.store.update(storedSession) : this.store.save(storedSession)) >= 0;
    }

    // hours since the last login, compared with the allowed offline days
    public boolean expireStale(Context context) {
        // The millisecond gap divided by 3,600,000 gives hours. For example, with 3 offline days
        // the limit is 72 hours; a last login 80 hours ago gives 80 > 72, so the session is
        // removed and true is returned, while 50 hours returns false and nothing is touched.
        if (((AppState.getCurrentDate()).getTime() - (AppState.getSiteDetails()).getLastLoginTime()) / 3.6E06 <= PreferenceStore.getInstance().getOfflineNoDays(context) * 24) {
            return false;
        }
        // Cleanup order is session record, then the SiteRepository call, then the user's data in
        // DatabaseHelper, all keyed by the AppState username.
        getInstance().removeSession(context, (AppState.getSiteDetails()).getUsername());
        SiteRepository.getInstance().hasRecords(context, (AppState.getSiteDetails()).getUsername());
        new DatabaseHelper(context).deleteUserData((AppState.getSiteDetails()).getUsername());
        return true;
    }

    public boolean removeSession(Context context, String siteId) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        return this.store.deleteUser(siteId);
    }

    /**
     * Fetches fresh details with the caller's access token, takes the first result and carries
     * over username and password, because the fetched object is built without them. It then stamps
     * the time as now and saves. An empty result list makes get(0) throw.
     */
    public SiteDetails renewSession(Context context, SiteDetails siteDetails, String siteId) {
        List results = new LoginRequest(siteDetails.getAccessToken()).fetchList(context);
        SiteDetails siteDetails2 = (SiteDetails) results.get(0);
        siteDetails2.setUsername(siteDetails.getUsername());
        siteDetails2.setPassword(siteDetails.getPassword());
        siteDetails2.setLastLoginTime(System.currentTimeMillis());
        saveSession(context, siteDetails2);
        return siteDetails2;
    }

    /**
     * Returns the password column of the stored record for this username, or null when no record
     * exists.
     */
    public String getToken(Context context, String username) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        UserRecord user = this.store.getUser(username);
        if (user != null) {
            return user.getPassword();
        }
        return null;
    }

    /**
     * Rebuilds SiteDetails from the stored record through fromStoredSession, or returns null when
     * the username has no record.
     */
    public SiteDetails loadSession(Context context, String siteId) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        UserRecord user = this.store.getUser(siteId);
        if (user != null) {
            return fromStoredSession(user);
        }
        return null;
    }

    /**
     * Logs in with the full details, then fetches fresh details with the new access token and
     * saves them with the current time as last login. The thrown exceptions propagate, so nothing
     * is saved if either request fails.
     */
    public SiteDetails refreshSession(Context context, SiteDetails siteDetails) throws IOException, JSONException, ServiceException {
        String version = AppConfig.version;
        LoginRequest loginRequest = new LoginRequest(siteDetails, version);
        loginRequest.execute(context);
        SiteDetails credentials = loginRequest.getCredentials();
        // Copied onto the input first because the fetched details are built without a refresh
        // token, and the refresh token is taken from the input again further down.
        siteDetails.refreshToken = credentials.refreshToken;
        List results = new LoginRequest(credentials.getAccessToken()).fetchList(context);
        SiteDetails siteDetails2 = (SiteDetails) results.get(0);
        siteDetails2.setUsername(siteDetails.getUsername());
        siteDetails2.setPassword(siteDetails.getPassword());
        siteDetails2.refreshToken = siteDetails.refreshToken;
        siteDetails2.setLastLoginTime(System.currentTimeMillis());
        saveSession(context, siteDetails2);
        return siteDetails2;
    }

    /**
     * Returns the permissions value the store holds for this username.
     */
    public int getStatus(Context context, String username) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        return this.store.getPermissions(username);
    }

    /**
     * Reads the push-enabled flag of the current AppState user; setRememberMe writes the same
     * flag.
     */
    public boolean hasToken(Context context) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        return this.store.isPushEnabled((AppState.getSiteDetails()).getUsername());
    }

    public boolean hasSession(Context context, String username) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        return this.store.exists(username);
    }

    /**
     * Only the last branch finishes its work before returning. The other two hand a token request
     * to AppAuth, which reports through a callback, so AppState may still hold the old tokens when
     * this method returns. Both asynchronous branches reuse the current access token, refresh
     * token and the code verifier of the last token response, so authState must already hold a
     * completed token exchange.
     */
    public void refreshAccessToken(final Context context) throws IOException, JSONException, ServiceException {
        if (AppState.isJanrainEnabled && !AppState.isPingIdEnabled) {
            Logger2.log("JANRAIN refresh token");
            AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.AUTH_ENDPOINT)), Uri.parse(AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.TOKEN_ENDPOINT)));
            String clientId = AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.CLIENT_ID);
            Uri redirectUri = Uri.parse(AuthEndpoints.getEndpoint(AuthEndpoints.Endpoint.REDIRECT_URL));
            // On success the callback updates authState first and then copies the new tokens into
            // AppState's site details; the id token is replaced only when the response carries
            // one. On failure the exception is printed and nothing changes.
            new AuthorizationService(context).performTokenRequest(new TokenRequest.Builder(serviceConfiguration, clientId).setGrantType("refresh_token").setAuthorizationCode(AppState.authState.getAccessToken()).setRedirectUri(redirectUri).setScope("openid").setRefreshToken(AppState.authState.getRefreshToken()).setCodeVerifier(AppState.authState.getLastTokenResponse().request.codeVerifier).setAdditionalParameters(null).build(), new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                    if (ex == null) {
                        AppState.authState.update(tokenResponse, ex);
                        AppState.getSiteDetails().refreshToken = tokenResponse.refreshToken;
                        AppState.getSiteDetails().setAccessToken(tokenResponse.accessToken);
                        if (tokenResponse.idToken != null) {
                            AppState.getSiteDetails().setIdToken(tokenResponse.idToken);
                        }
                        // The follow-up details fetch runs on its own thread, so the callback
                        // returns without waiting for it; its errors are printed only.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new LoginRequest(tokenResponse.accessToken).fetchList(context).get(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        return;
                    }
                    ex.printStackTrace();
                }
            });
        } else if (AppState.isJanrainEnabled && AppState.isPingIdEnabled) {
            Logger2.log("PINGID refresh token");
            AuthorizationServiceConfiguration pingConfiguration = new AuthorizationServiceConfiguration(Uri.parse(PingEndpoints.getEndpoint(PingEndpoints.PingEndpoint.AUTH_ENDPOINT)), Uri.parse(PingEndpoints.getEndpoint(PingEndpoints.PingEndpoint.TOKEN_ENDPOINT)));
            String pingClientId = PingEndpoints.getEndpoint(PingEndpoints.PingEndpoint.CLIENT_ID);
            Uri pingRedirectUri = Uri.parse(PingEndpoints.getEndpoint(PingEndpoints.PingEndpoint.REDIRECT_URL));
            // Same flow as the AuthEndpoints branch, but with PingEndpoints values and the scopes
            // openid and profile.
            new AuthorizationService(context).performTokenRequest(new TokenRequest.Builder(pingConfiguration, pingClientId).setGrantType("refresh_token").setAuthorizationCode(AppState.authState.getAccessToken()).setRedirectUri(pingRedirectUri).setScopes("openid", "profile").setRefreshToken(AppState.authState.getRefreshToken()).setCodeVerifier(AppState.authState.getLastTokenResponse().request.codeVerifier).setAdditionalParameters(null).build(), new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                    if (ex == null) {
                        AppState.authState.update(tokenResponse, ex);
                        AppState.getSiteDetails().refreshToken = tokenResponse.refreshToken;
                        AppState.getSiteDetails().setAccessToken(tokenResponse.accessToken);
                        if (tokenResponse.idToken != null) {
                            AppState.getSiteDetails().setIdToken(tokenResponse.idToken);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new LoginRequest(tokenResponse.accessToken).fetchList(context).get(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        return;
                    }
                    ex.printStackTrace();
                }
            });
        } else {
            // Synchronous path: it refreshes with the refresh token stored for the preferences
            // username. A username with no stored record makes loadSession return null, and
            // reading its refresh token then throws.
            SiteDetails siteDetails = loadSession(context, PreferenceStore.getInstance().getUsername(context));
            String version = AppConfig.version;
            LoginRequest loginRequest = new LoginRequest(siteDetails.refreshToken, version);
            loginRequest.execute(context);
            // The new tokens go to the database first and then into the site details that AppState
            // loads, so both hold the same pair.
            storeTokens(context, loginRequest.credentials.getAccessToken(), loginRequest.credentials.refreshToken);
            AppState.loadSiteDetails(context).refreshToken = loginRequest.credentials.refreshToken;
            AppState.loadSiteDetails(context).setAccessToken(loginRequest.credentials.getAccessToken());
        }
    }

    /**
     * Two-step registration: the user token is exchanged for an access token, and a second request
     * sends that access token with the device token. A null or empty access token throws before
     * the second request is made.
     */
    public void registerDevice(String userToken, String deviceToken, Context context) throws Exception {
        app.auth2.TokenRequest registrationRequest = new app.auth2.TokenRequest(userToken);
        registrationRequest.execute(context);
        if (registrationRequest.accessToken == null || registrationRequest.accessToken.equals("")) {
            throw new Exception();
        }
        new app.auth2.TokenRequest(registrationRequest.accessToken, deviceToken).execute(context);
    }

    /**
     * Stores the flag as the push-enabled value of the current AppState user.
     */
    public void setRememberMe(Context context, boolean enabled) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        String username = (AppState.getSiteDetails()).getUsername();
        this.store.setPushEnabled(username, enabled);
    }

    /**
     * Maps SiteDetails onto a UserRecord: last login time becomes lastSyncDate, the session token
     * becomes token and the culture settings become culture. A null input gives null.
     */
    public UserRecord toStoredSession(SiteDetails details) {
        if (details == null) {
            return null;
        }
        UserRecord storedSession = new UserRecord();
        storedSession.setAuid(details.userId);
        storedSession.setUsername(details.getUsername());
        storedSession.setPassword(details.getPassword());
        storedSession.setLastSyncDate(details.getLastLoginTime());
        storedSession.setToken(details.getSessionToken());
        storedSession.setPermissions(details.permissions);
        storedSession.setKey(details.key);
        storedSession.setMasterDataChangedDate(details.getMasterDataChangedDate());
        storedSession.setCulture(details.cultureSettings);
        storedSession.setRefreshToken(details.refreshToken);
        return storedSession;
    }

    /**
     * Reverse of toStoredSession, field for field; the country is filled from preferences using
     * the PreferenceStore's own context rather than a caller's context.
     */
    public SiteDetails fromStoredSession(UserRecord userRecord) {
        if (userRecord == null) {
            return null;
        }
        SiteDetails siteDetails = new SiteDetails();
        siteDetails.setUsername(userRecord.getUsername());
        siteDetails.setUserId(userRecord.getAuid());
        siteDetails.setCultureSettings(userRecord.getCulture());
        siteDetails.setLastLoginTime(userRecord.getLastSyncDate());
        siteDetails.setToken(userRecord.getToken());
        siteDetails.setPassword(userRecord.getPassword());
        siteDetails.permissions = userRecord.getPermissions();
        siteDetails.key = userRecord.getKey();
        siteDetails.setMasterDataChangedDate(userRecord.getMasterDataChangedDate());
        siteDetails.refreshToken = userRecord.getRefreshToken();
        // The stored session has no country column: the login keeps the user's country in the preferences.
        siteDetails.setCountry(PreferenceStore.getInstance().getLoggedCountry(PreferenceStore.getInstance().getContext()));
        return siteDetails;
    }

    /**
     * True only when a record exists and its password equals the given token; a record with a null
     * password makes equals throw.
     */
    public boolean matchesToken(Context context, String siteId, String token) {
        if (this.store == null) {
            this.store = new UserDao(context);
        }
        UserRecord user = this.store.getUser(siteId);
        return user != null && user.getPassword().equals(token);
    }
}
