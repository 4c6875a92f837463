/*
 * Runs the whole app start against the local backend through AppFlow.home, then prints the home
 * header and every text in its window and saves a screenshot. NATIVE graphics mode makes
 * Robolectric draw real pixels, so the PNG has content.
 */
package start;

import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.AppFlow;

/**
 * The README's start command (left out of the test suite): the launcher activity opens against the
 * local backend, the config and translations load, the seed user logs in and the home screen shows.
 * Prints the home screen's texts and writes target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        HomeScreenActivity home = AppFlow.home();
        System.out.println("Home screen of " + ((TextView) home.findViewById(R.id.headerTextViewId)).getText() + ":");
        // AppFlow.texts collects the texts found under the decor view, so text in any part of the
        // window is printed.
        for (String text : AppFlow.texts(home.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        // The relative path is resolved against the directory the test runs in; the absolute path
        // is printed below.
        File file = new File("target/home-screen.png");
        AppFlow.screenshot(home, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
