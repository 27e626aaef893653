/*
 * Stand-in for cn.bingerz.android.geopoint.GeoCoordinate (the geopoint library is not served by
 * any registry): one latitude/longitude pair in degrees.
 */
package cn.bingerz.android.geopoint;

public class GeoCoordinate {
    private final double latitude;
    private final double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
