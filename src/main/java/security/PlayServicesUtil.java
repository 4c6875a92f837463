/*
 * Static wrappers over GoogleApiAvailability: one returns the Play services status for a context,
 * the other whether a status is user-resolvable.
 */
package security;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public abstract class PlayServicesUtil {

    public static int getPlayServicesAvailability(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean isResolvableError(int errorCode) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }
}
