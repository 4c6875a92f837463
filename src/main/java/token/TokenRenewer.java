/*
 * Singleton that keeps an access token fresh on a timer. scheduleRenewal reads a timeout in
 * minutes from PreferenceStore, subtracts a margin and schedules a one-shot task, which renews in
 * the background if the network is up and reschedules otherwise. A successful refresh records the
 * time and schedules again. A ServiceException falls back to a full session refresh through
 * performLogin. renewTokenBlocking returns 1 on success and 0 when that fallback throws. The Timer
 * is shared state that is replaced on every schedule.
 */
package token;

import android.content.Context;

import app.auth3.AuthManager;
import app.config.PreferenceStore;
import app.core.AppState;
import app.core.Logger2;
import app.auth2.LoginRequest;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import app.sitedetails.SiteDetails;

import org.json.JSONException;

import app.network.NetworkUtils;
import errors.ApiException;
import errors.ServiceException;

public class TokenRenewer {
    private static final String TAG = "a";

    /**
     * Created lazily on the first getInstance call.
     */
    private static TokenRenewer instance;
    private Timer timer;
    /**
     * The initial 20000 is overwritten by each scheduleRenewal; after that the field holds the
     * delay of the pending task in milliseconds.
     */
    public long renewalIntervalMs = 20000; // 20 seconds

    private TokenRenewer() {
        // Prevent instantiation
        timer = new Timer();
    }

    public static TokenRenewer getInstance() {
        if (instance == null) {
            instance = new TokenRenewer();
        }
        return instance;
    }

    /**
     * Refreshes the session from the stored site details, then fetches with the new access token,
     * records the time and schedules the next renewal. Any failure propagates, so the steps after
     * the failing one are skipped.
     */
    private void performLogin(Context context)
            throws IOException, JSONException, ServiceException {
        AuthManager authManager = AuthManager.getInstance();
        SiteDetails response = authManager.refreshSession(context, AppState.loadSiteDetails(context));
        // Location and sites are copied from the current details onto the refreshed object, so
        // those values survive when the site details are replaced.
        response.setLocation(AppState.getSiteDetails().getLocation());
        response.setSites(AppState.getSiteDetails().getSites());
        AppState.setSiteDetails(response);

        new LoginRequest(AppState.getSiteDetails().getAccessToken()).fetchList(context);
        PreferenceStore.getInstance().setLastTokenTime(context, System.currentTimeMillis());

        scheduleRenewal(context);

        Logger2.d("LOGIN", "Exception");

    }

    /**
     * Returns right away. The synchronized modifier only covers starting the thread, not the
     * renewal work inside it.
     */
    public synchronized void renewTokenInBackground(final Context context) {
        Logger2.d(TAG, "renewToken method invoked");

        // Perform the token renewal in a background thread
        Thread renewThread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                // Up to three attempts, retried immediately with no pause. Setting i to 3 ends the
                // loop after a success or after the ServiceException fallback. A timeout or other
                // error on the third attempt (i == 2) still schedules a renewal, so the cycle does
                // not stop.
                for (int i = 0; i < 3; i++) {
                    try {
                        AuthManager authManager = AuthManager.getInstance();
                        authManager.refreshAccessToken(context);

                        PreferenceStore.getInstance().setLastTokenTime(context, System.currentTimeMillis());
                        scheduleRenewal(context);
                        i = 3;
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        // A failed fallback login is only printed; the time is recorded and a
                        // renewal is scheduled regardless. scheduleRenewal cancels the previous
                        // timer, so only one pending task remains.
                        try {
                            performLogin(context);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        PreferenceStore.getInstance().setLastTokenTime(context, System.currentTimeMillis());
                        scheduleRenewal(context);
                        i = 3;
                    } catch (SocketTimeoutException e) {
                        if (i == 2) {
                            scheduleRenewal(context);
                        }
                        Logger2.d("LOGIN", "Exception");

                    } catch (Exception e) {
                        if (i == 2) {
                            scheduleRenewal(context);
                        }
                        Logger2.d("LOGIN", "Exception");
                    }
                }
            }
        });

        // Start the background thread
        renewThread.start();
    }

    public synchronized int renewTokenBlocking(final Context context) {
        // Each failed attempt is followed by the fetch below. After three failures, or after a
        // ServiceException, the method goes on to performLogin.
        for (int i = 0; i < 3; i++) {
            try {
                AuthManager authManager = AuthManager.getInstance();
                authManager.refreshAccessToken(context);
                PreferenceStore.getInstance().setLastTokenTime(context, System.currentTimeMillis());
                scheduleRenewal(context);
                return 1;
            } catch (ServiceException e) {
                e.printStackTrace();


                // Setting i to 3 ends the loop once the fetch below has run, so a ServiceException
                // goes straight to performLogin without further refresh attempts.
                i = 3;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                Logger2.d("LOGIN", "Exception");

            } catch (Exception e) {
                e.printStackTrace();

                Logger2.d("LOGIN", "Exception");

            }
            try {
                new LoginRequest(AppState.getSiteDetails().getAccessToken()).fetchList(context);
            } catch (Exception e) {
                Logger2.d("LOGIN", "Sync Exception");

                e.printStackTrace();
            }
        }
        try {
            // Any exception from the login fallback returns 0. When it succeeds, the time is
            // recorded, a renewal is scheduled and 1 is returned.
            performLogin(context);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return 0;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        } catch (ApiException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        PreferenceStore.getInstance().setLastTokenTime(context, System.currentTimeMillis());
        scheduleRenewal(context);

        return 1;
    }

    public void scheduleRenewal(Context context) {
        Logger2.d(TAG, "TokenRenewalTimer started");
        // A cancelled java.util.Timer cannot schedule again, so a new Timer replaces it each time.
        timer.cancel();
        timer = new Timer();
        // Get the token time-out value from the PreferenceStore
        renewalIntervalMs = PreferenceStore.getInstance().getTokenTimeout(context);
        Logger2.d(TAG, "TokenRenewalTimer" + String.valueOf(renewalIntervalMs));

        // Unless skipRenewalMargin is set, renewal happens 5 minutes early with a floor of 5
        // minutes. For example, 30 becomes 25 and then 1,500,000 ms, and 8 becomes 3, is raised to
        // 5 and then 300,000 ms. With the flag set, the timeout is used as it is, with no floor.
        if (!AppState.skipRenewalMargin)
            renewalIntervalMs -= 5;
        Logger2.d(TAG, "TokenRenewalTimer" + String.valueOf(renewalIntervalMs));

        if (!AppState.skipRenewalMargin && renewalIntervalMs < 5) {
            renewalIntervalMs = 5; // Minimum value of 5 minutes
        }

        // Convert token time-out to milliseconds

        renewalIntervalMs = renewalIntervalMs * 60 * 1000;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // When offline, nothing is attempted and the task schedules itself again, so the
                // next check comes one full interval later.
                if(NetworkUtils.isNetworkAvailable(context) && !AppState.isOffline){
                    renewTokenInBackground(context);
                } else {
                    cancelRenewal();
                    scheduleRenewal(context);
                }
            }
        }, renewalIntervalMs);
    }

    /**
     * Stops any pending task. The cancelled timer is replaced the next time scheduleRenewal runs.
     */
    public void cancelRenewal() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
