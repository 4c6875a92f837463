/*
 * Installs the security provider through ProviderInstallHelper, but returns RESULT_FAIL without
 * trying when Play services are not detected. The availability answer is worked out once and
 * cached in a static field.
 */
package security;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;

public abstract class SecurityProviderUtil {

    public static int ensureSecurityProvider(Context context) {
        if (!isProviderAvailable())
            return ProviderInstallHelper.RESULT_FAIL;

        return ProviderInstallHelper.installProvider(context);
    }

    /**
     * Null until the first check, then holds the cached answer for the rest of the process.
     */
    private static Boolean providerInstalled;

    private static boolean isProviderAvailable() {
        if (providerInstalled == null) {
            if (!PlayServicesDetector.isPlayServicesPresent())
                providerInstalled = Boolean.FALSE;
            else {
                try {
                    // lets the ClassNotFoundException handler below compile
                    if (false) {
                        throw (ClassNotFoundException) null;
                    }
                    // The constant is read only to reach ProviderInstaller; once the read
                    // completes, availability is recorded as TRUE.
                    final String cls = ProviderInstaller.PROVIDER_NAME;
                    providerInstalled = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    providerInstalled = Boolean.FALSE;
                }
            }
        }

        return providerInstalled;
    }

}
