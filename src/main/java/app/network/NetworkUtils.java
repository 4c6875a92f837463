/*
 * Static helpers that ask the system ConnectivityManager about the active network; the class
 * cannot be instantiated.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the system's active network.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active network is connected (or connecting). */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the device is reported as offline rather than failing.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected here.
        return info != null && info.isConnectedOrConnecting();
    }

    /** True when the active network is available and fully connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Stricter than isConnected: a network that is only connecting returns false.
        return info != null && info.isAvailable() && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        // Same result as isNetworkAvailable, the stricter of the two checks.
        return isNetworkAvailable(context);
    }
}
