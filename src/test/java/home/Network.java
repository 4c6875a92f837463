/*
 * Fakes the device's connectivity for the home tests through Robolectric's ConnectivityManager
 * shadow. It then sends the system's CONNECTIVITY_ACTION broadcast and idles the main looper, so
 * the app's receiver has run before the caller asserts. offlineHome builds on it for a login made
 * without a network.
 */
package home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynovia.sitibv.retailsitemanagers.ui.homeScreen.HomeScreenActivity;

import org.robolectric.shadows.ShadowNetworkInfo;

import support.AppFlow;

/** The device's network as the app sees it, and the offline start of the seed user. */
final class Network {

    private Network() {
    }

    /** Sets the active network: null (none), or a Wi-Fi network in the given state; then the system's broadcast. */
    static void change(NetworkInfo.State state) {
        // CONNECTED maps to the detailed CONNECTED state; any other state, such as CONNECTING,
        // maps to detailed CONNECTING. In both cases the network is marked available.
        NetworkInfo wifi = state == null ? null : ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager manager = AppFlow.app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The mobile entry is cleared, so the Wi-Fi entry alone decides what network the app sees.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        AppFlow.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppFlow.idle();
    }

    /** After an online login of the seed user: no network, the login again (on the stored session), the home screen. */
    static HomeScreenActivity offlineHome() throws Exception {
        change(null);
        return AppFlow.loginHome();
    }
}
