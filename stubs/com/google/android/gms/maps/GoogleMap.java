/*
 * Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which no package
 * registry here serves. The map keeps its markers, camera (target and zoom), map type and settings,
 * draws them on its view with a Web Mercator projection, turns taps on the view into map clicks at the
 * tapped position, pans when dragged (scroll gestures on) and reads "my location" from the device's
 * LocationManager. No tiles are drawn.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, the camera target and zoom, the map type and the UI switches. It draws the
 * markers on its MapView with a Web Mercator projection centred on the target, turns taps into map
 * clicks and drags into pans, and reads my location from LocationManager. No tiles are drawn.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2.0f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;

    GoogleMap(Context context) {
        this.context = context;
        this.view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(2.0f, Math.min(21.0f, update.zoom));
        }
        view.invalidate();
    }

    /** The stand-in has no animation frames: the camera ends where the animation would. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * Only sets a flag, unlike the real map, which throws SecurityException when location
     * permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The newest last-known fix of the enabled providers, or null (layer off, no fix, no permission). */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private double worldSize() {
        return 256.0d * context.getResources().getDisplayMetrics().density * Math.pow(2.0d, zoom);
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180.0d) / 360.0d * worldSize();
    }

    private double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.max(-0.9999d, Math.min(0.9999d, sin));
        return (0.5d - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(target) + x - view.getWidth() / 2.0d;
        double wy = worldY(target) + y - view.getHeight() / 2.0d;
        double lng = wx / size * 360.0d - 180.0d;
        double n = Math.PI - 2.0d * Math.PI * wy / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    /** The map's surface: draws the markers over a plain background that tells the map type. */
    private class MapView extends View {
        private float downX, downY, lastX, lastY;
        private boolean dragged;

        MapView(Context context) {
            super(context);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int background;
            switch (mapType) {
                case MAP_TYPE_SATELLITE: background = Color.rgb(60, 80, 50); break;
                case MAP_TYPE_HYBRID: background = Color.rgb(80, 95, 70); break;
                case MAP_TYPE_NONE: background = Color.WHITE; break;
                default: background = Color.rgb(232, 228, 216);
            }
            canvas.drawColor(background);
            double cx = worldX(target), cy = worldY(target);
            for (Marker marker : new ArrayList<Marker>(markers)) {
                Bitmap icon = marker.getIconBitmap(getResources());
                if (icon == null || marker.getPosition() == null) continue;
                float x = (float) (worldX(marker.getPosition()) - cx + getWidth() / 2.0d);
                float y = (float) (worldY(marker.getPosition()) - cy + getHeight() / 2.0d);
                canvas.drawBitmap(icon, x - icon.getWidth() * marker.getAnchorU(),
                        y - icon.getHeight() * marker.getAnchorV(), null);
            }
        }

        /**
         * Only drags and taps are handled: pinch and double-tap never zoom, unlike the real map
         * when zoom gestures are on.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 10) {
                        dragged = true;
                    }
                    if (dragged && uiSettings.scrollGestures) {
                        target = fromScreen(getWidth() / 2.0f - (event.getX() - lastX),
                                getHeight() / 2.0f - (event.getY() - lastY));
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragged && clickListener != null) {
                        clickListener.onMapClick(fromScreen(event.getX(), event.getY()));
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
