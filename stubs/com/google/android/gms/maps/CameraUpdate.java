/*
 * Stand-in for Google Play services Maps (not served here): a camera move; a null target keeps the
 * current target and a NaN zoom keeps the current zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a null target keeps the current target and a NaN zoom keeps the current zoom.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
