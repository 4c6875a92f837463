/*
 * Test helpers that drive the app on Robolectric against a LocalBackend, the way a user would.
 * backend() must come first in a test: it starts and loads the backend and resets the static
 * AppState and preference state an earlier test left. startApp, login and opened then chain the
 * screens, each built from the intent the previous one started. waitForActivity finds that intent,
 * while waitFor pumps the main looper so that work the app's background threads post back gets to
 * run. signIn skips the screens and sets up the logged-in state directly from JSON built by
 * usersReply and site.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.offers.CustomerOfferModel;
import app.parser.UserParser;
import app.push.PushService;
import app.site.manager.SiteRepository;
import app.sitedetails.SiteDetails;
import app.stock.sync.StockManager;
import app.storage.AssetReader;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the app as a user does, against the local backend: the launcher activity, the login of the
 * seed user, then taps on what the screens show.
 */
public final class AppFlow {

    /**
     * The seed user's credentials; loginHome and signIn use them, and StartTest logs in with the
     * same literal values.
     */
    public static final String USER = "rsm.user";
    public static final String PASSWORD = "secret";

    private AppFlow() {
    }

    /**
     * Every helper reads preferences, system services and started intents through this
     * application.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the local backend with its seed data and clears the process state of an earlier test. */
    public static LocalBackend backend() throws Exception {
        // A new backend on each call; load fills it with its seed data before any request reaches
        // it.
        LocalBackend backend = LocalBackend.start();
        backend.load();
        // These fields are static, so without this reset a test would inherit, for example, a
        // logged-in flag or a kept push intent that opens an offer at the next login.
        AppState.isEnabled = true;
        AppState.isPaused = false;
        AppState.isOffline = false;
        AppState.isLoggedIn = false;
        AppState.setSiteDetails(null);
        AppState.pendingPushIntent = null;
        CustomerOfferModel.getInstance().reset(); // a new process has no feedback (the home would remind of it)
        // The seed user accepted the terms on this device before (StartTest shows a first login),
        // and said yes to push notifications (PushRoutingTest shows a device where he did not).
        PreferenceStore.getInstance().setTcAccepted(true, app());
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        return backend;
    }

    /** The launcher activity loads the config and opens the login screen. */
    public static LoginActivity startApp() throws InterruptedException {
        // The splash screen is built and set up; opened then waits for the login screen it starts
        // and builds it from that intent.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return opened(LoginActivity.class);
    }

    /** Types the credentials into a login screen and taps its login button. */
    public static LoginActivity login(String username, String password) {
        // The intent matches the one the splash screen starts, so login can be called any number
        // of times without a running splash screen; each call builds a new login screen.
        Intent intent = new Intent(app(), LoginActivity.class).putExtra("from", "SplashScreenActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.loginUsernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText(password);
        // The click only starts the login; its result arrives through the main looper, so callers
        // wait with waitForActivity or waitForAlertMessage.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** From the launcher activity to the home screen of the seed user. */
    public static HomeScreenActivity home() throws Exception {
        // Calls backend() itself, so it also resets the process state.
        backend();
        startApp();
        return loginHome();
    }

    /** Logs the seed user in on the login screen and opens the home screen it starts. */
    public static HomeScreenActivity loginHome() throws InterruptedException {
        login(USER, PASSWORD);
        return opened(HomeScreenActivity.class);
    }

    /** Gives a push (its data payload: keys and values in turn) to the app's Firebase messaging service. */
    public static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("rsm");
        // Keys and values come in pairs; an odd number of arguments reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // A new PushService is created for each push and handed the message directly, as Firebase
        // would deliver it.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(message.build());
    }

    /** Taps the notification that shows the text (the push's alert). */
    public static void tapNotification(String text) throws Exception {
        // The first posted notification whose text equals the given text exactly is tapped;
        // String.valueOf keeps a notification without text from throwing.
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                // Sending the content intent is what a tap on the notification does.
                notification.contentIntent.send();
                return;
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** Taps a view and opens the screen it starts (which must be of the given class). */
    public static <T extends Activity> T tap(View view, Class<T> screen) throws InterruptedException {
        view.performClick();
        return opened(screen);
    }

    /** Back on a screen that an opened one covered: it restarts, starts and resumes. */
    public static void backTo(Activity screen) {
        // Restart, start and resume is the order Android uses when a stopped activity comes back
        // to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** Opens the next started screen of the given class (started by a tap or a screen's own work). */
    public static <T extends Activity> T opened(Class<T> screen) throws InterruptedException {
        // setup takes the new screen through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(screen, waitForActivity(screen)).setup().get();
    }

    /**
     * The state the config download and the login leave for the seed user, without the screens: the Users
     * reply parsed and its sites stored (the first one current), the API keys, the chosen language and its
     * translation file in place.
     */
    public static LocalBackend signIn(String usersReply, String countryLanguage, String translation) throws Exception {
        // backend() goes first, so its resets do not wipe the state set below.
        LocalBackend backend = backend();
        Context context = app();
        // The parsed reply gives the site details; the username and a fixed access token are added
        // by hand in place of the Token reply.
        SiteDetails details = new UserParser().parseUser(usersReply);
        details.setUsername(USER);
        details.setAccessToken("access-token");
        AppState.setSiteDetails(details);
        AppState.isLoggedIn = true;
        AppState.isOnline = true;
        // Day names, Monday first.
        AppState.weekDays = new ArrayList(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
        PreferenceStore.getInstance().setLoggedOut(false, context);
        PreferenceStore.getInstance().setUsername(context, USER);
        PreferenceStore.getInstance().storeApiKey(context, "rsm-api-key", "APIGEE");
        PreferenceStore.getInstance().storeApiKey(context, "rsm-newrelic-key", "NEWRELIC");
        PreferenceStore.getInstance().setCloudUrl(context, "prdstatic.example");
        PreferenceStore.getInstance().setSelectedCountryLangKey(context, countryLanguage);
        // The translation is written under the file name built for the chosen language, then the
        // cached JSON is cleared so the next read loads this file and not one cached by an earlier
        // test.
        AssetReader.writeFile(context, LocalizationUtils.buildFileName(context, "translation", ".json"), translation);
        LocalizationUtils.clearCachedJson();
        // AppState.nearbySites is saved for the seed user in the site table that getSiteEntries
        // reads.
        SiteRepository.getInstance().saveSites(context, USER, AppState.nearbySites);
        // Clearing the cached entries makes getSiteEntries read the table just saved; clone gives
        // siteArray its own array, though the sites in it are shared.
        AppState.setSiteEntries(null);
        AppState.siteArray = AppState.getSiteEntries(context).clone();
        // The first site becomes current; a reply without sites makes the index below throw
        // ArrayIndexOutOfBoundsException.
        AppState.siteIndex = 0;
        AppState.currentSite = AppState.siteArray[0];
        return backend;
    }

    /** A Users reply for signIn: the user's rights (comma-separated names), his culture (JSON) and his sites (see site). */
    public static String usersReply(String rights, String culture, String... sites) {
        // culture is inserted unquoted, so it must be JSON; for example usersReply("A", "{}")
        // gives UserPermissions [{"PermissionName":"A","Enabled":true}] and an empty
        // AssignedShellSites list, plus the fixed Key, Country, Token and AUID.
        return "{\"UserPermissions\":" + permissions(rights, "") + ",\"AssignedShellSites\":[" + String.join(",", sites) + "],"
                + "\"Key\":\"K1\",\"Country\":\"NL\",\"Token\":\"session-token\",\"AUID\":\"AUID0001\",\"Culture\":" + culture + "}";
    }

    /** A site of a Users reply: place holds its Currency, City, Country and Street fields; rights are names without "ForSite". */
    public static String site(String shipTo, String name, String place, String rights) {
        // place is inserted as it stands between two fields, so it must be "key":value pairs
        // without braces and without a leading or trailing comma.
        return "{\"ShipTo\":\"" + shipTo + "\",\"Name\":\"" + name + "\"," + place
                + ",\"SitePermissionList\":" + permissions(rights, "ForSite") + ",\"AssignedCompetitorSites\":[]}";
    }

    /**
     * Builds a JSON array of enabled permissions with the suffix added to each name:
     * permissions("A,B", "ForSite") gives
     * [{"PermissionName":"AForSite","Enabled":true},{"PermissionName":"BForSite","Enabled":true}];
     * names are not escaped.
     */
    private static String permissions(String names, String suffix) {
        StringBuilder list = new StringBuilder("[");
        // An empty string gives no entries, where "".split(",") would give one empty name.
        for (String name : names.isEmpty() ? new String[0] : names.split(",")) {
            // The builder holds only "[" before the first entry, so a comma is added from the
            // second entry on.
            list.append(list.length() > 1 ? "," : "").append("{\"PermissionName\":\"").append(name).append(suffix).append("\",\"Enabled\":true}");
        }
        return list.append("]").toString();
    }

    /** Loads the site's trading hours as the home screen's trading hours row does before it opens its screen. */
    public static void loadTradingHours(ChangeRequestGroup site) throws Exception {
        // The manager is cleared first so items from a site an earlier test loaded are not mixed
        // in; the four calls then run in turn on the test thread.
        StockManager.getInstance().clearInstance();
        StockManager.getInstance().loadItems(app(), site, site.getSiteId());
        StockManager.getInstance().fetchRequest(app(), site, site.getSiteId(), false, false);
        StockManager.getInstance().fetchDocument(app(), site, site.getSiteId(), false, false);
    }

    /** Waits for the next started activity of the given class and gives its intent. */
    public static Intent waitForActivity(Class<? extends Activity> type) throws InterruptedException {
        // A one-element array, since the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Every started intent is drained, whatever its class, so intents of other classes are
            // gone for later waits; when several match, the last one read is kept.
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The message of the app's alert on top, once one shows. */
    public static String waitForAlertMessage() throws InterruptedException {
        waitFor(() -> alertMessage() != null);
        return alertMessage();
    }

    /** The message of the app's alert on top, or null when none shows. */
    public static String alertMessage() {
        // Only a showing AlertDialog counts, and only its alertDialogMessage view; a dismissed
        // dialog or one of another type gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog instanceof AlertDialog && dialog.isShowing()
                ? (TextView) dialog.findViewById(R.id.alertDialogMessage) : null;
        return message == null ? null : message.getText().toString();
    }

    /** A slow device log: each line takes 50 ms (set ShadowLog.stream back to null after). */
    public static void slowLog() {
        // Output is dropped; only println is slowed, parking the logging thread for 50,000,000 ns
        // (50 ms) per line.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                LockSupport.parkNanos(50_000_000L);
            }
        };
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper, including work that other threads
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (other threads post their work to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of running the looper and sleeping 10 ms, so at least 15 seconds pass
        // before giving up.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last run and check, so a condition met during the final sleep still passes.
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped; buttons and edit texts are text views, so their texts
        // count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity screen, File file) throws IOException {
        View root = screen.getWindow().getDecorView();
        // At least 1 x 1 pixels, because a screen not yet laid out has size 0 and createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is created if missing; a file with no parent folder makes getParentFile
        // return null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
