/*
 * Stand-in for Google Play services Maps (not served here): a marker on a GoogleMap; remove() takes it
 * off the map that holds it.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private final Runnable onChange;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
        this.options = options;
        this.owner = owner;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        if (owner.remove(this) && onChange != null) {
            onChange.run();
        }
    }

    /** Image and anchor, for the map's drawing. */
    public Bitmap getIconBitmap(Resources resources) {
        return options.icon == null ? null : options.icon.resolve(resources);
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }
}
