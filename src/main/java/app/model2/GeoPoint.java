/*
 * Holds one location fix as latitude, longitude and a timestamp, all public.
 */
package app.model2;

public class GeoPoint {
    public double latitude;
    public double longitude;
    public long timestamp;
}
