/*
 * Stand-in for Google Play services Maps (not served here): builds marker images from a bitmap or a
 * drawable resource.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works without Maps initialization; the library's factory throws until Maps is initialized.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }
}
