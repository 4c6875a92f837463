/*
 * Stand-in for Google Play services Maps (not served here): the map's gesture and control switches. The
 * stand-in map honours the scroll switch when it is dragged.
 */
package com.google.android.gms.maps;

/**
 * Only scrollGestures changes what the map does. The other switches are stored but read by
 * nothing, unlike the real map, which honours each one.
 */
public final class UiSettings {
    boolean scrollGestures = true;
    boolean zoomGestures = true;
    boolean tiltGestures = true;
    boolean rotateGestures = true;
    boolean compass = true;
    boolean myLocationButton = true;
    boolean zoomControls = false;

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        zoomGestures = enabled;
        tiltGestures = enabled;
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
