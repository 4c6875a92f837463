/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services is not served here). The services
 * the app uses are the stand-ins of this folder, so they are always available (ConnectionResult SUCCESS = 0);
 * the resolvable codes are Play services' own (missing 1, update required 2, disabled 3, invalid 9).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}
