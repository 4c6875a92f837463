/*
 * Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which no package
 * registry here serves: the callback a MapFragment calls once its GoogleMap is ready.
 */
package com.google.android.gms.maps;

/**
 * Receives the GoogleMap that MapFragment.getMapAsync posts to the main thread.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
