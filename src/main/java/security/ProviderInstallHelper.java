/*
 * Runs ProviderInstaller.installIfNeeded and turns its outcome into one of three int results.
 */
package security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

abstract class ProviderInstallHelper {

    /**
     * RESULT_RETRY means Play services reported a repairable problem and RESULT_FAIL that they are
     * not available; any other exception propagates to the caller.
     */
    public static final int
        RESULT_OK = 0,
        RESULT_RETRY = 1,
        RESULT_FAIL = 2;

    static int installProvider(Context context) {

        // Install the security provider if needed
        try {
            ProviderInstaller.installIfNeeded(context);
            return RESULT_OK;
        }
        catch (GooglePlayServicesRepairableException e) {
            return RESULT_RETRY;
        }
        catch (GooglePlayServicesNotAvailableException e) {
            return RESULT_FAIL;
        }
    }
}
