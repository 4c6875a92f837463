package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppState;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.LoginActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.login.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user does, against the local backend: the launcher activity, the login of the
 * seed user, then taps on what the screens show.
 */
public final class AppFlow {

    public static final String USER = "rsm.user";
    public static final String PASSWORD = "secret";

    private AppFlow() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the local backend with its seed data and clears the process state of an earlier test. */
    public static LocalBackend backend() throws Exception {
        LocalBackend backend = LocalBackend.start();
        backend.load();
        AppState.isEnabled = true;
        AppState.isPaused = false;
        AppState.isOffline = false;
        AppState.isLoggedIn = false;
        AppState.setSiteDetails(null);
        return backend;
    }

    /** The launcher activity loads the config and opens the login screen. */
    public static LoginActivity startApp() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return Robolectric.buildActivity(LoginActivity.class, waitForActivity(LoginActivity.class)).setup().get();
    }

    /** Types the credentials into a login screen and taps its login button. */
    public static LoginActivity login(String username, String password) {
        Intent intent = new Intent(app(), LoginActivity.class).putExtra("from", "SplashScreenActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.loginUsernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** From the launcher activity to the home screen of the seed user. */
    public static HomeScreenActivity home() throws Exception {
        backend();
        startApp();
        login(USER, PASSWORD);
        return Robolectric.buildActivity(HomeScreenActivity.class, waitForActivity(HomeScreenActivity.class)).setup().get();
    }

    /** Taps a view and opens the screen it starts (which must be of the given class). */
    public static <T extends Activity> T tap(View view, Class<T> screen) throws InterruptedException {
        view.performClick();
        return Robolectric.buildActivity(screen, waitForActivity(screen)).setup().get();
    }

    /** Waits for the next started activity of the given class and gives its intent. */
    public static Intent waitForActivity(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog instanceof AlertDialog && dialog.isShowing()
                ? (TextView) dialog.findViewById(R.id.alertDialogMessage) : null;
        return message == null ? null : message.getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (other threads post their work to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity screen, File file) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
