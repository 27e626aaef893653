/*
 * Stand-in for cn.bingerz.android.geopoint.GeoPoint (the geopoint library is not served by any
 * registry): coordinate checks. isInChina tests a point against a coarse outline of mainland
 * China, Hainan and Hong Kong (Taiwan, Korea and Japan lie outside it); that is where maps use the
 * shifted GCJ-02 datum. distanceBetween is the great-circle distance in metres.
 */
package cn.bingerz.android.geopoint;

public class GeoPoint {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /** Outline vertices as {longitude, latitude}, clockwise from the northern tip. */
    private static final double[][] CHINA_OUTLINE = {
            {122.4, 53.6}, {125.6, 53.1}, {127.6, 50.1}, {130.7, 48.9}, {132.6, 47.7},
            {134.8, 48.4}, {133.2, 45.1}, {131.0, 44.9}, {131.3, 42.9}, {130.6, 42.4},
            {128.1, 41.9}, {126.0, 40.9}, {124.3, 39.7}, {123.0, 38.2}, {123.2, 37.0},
            {122.6, 34.0}, {122.9, 31.0}, {122.8, 29.5}, {121.0, 26.8}, {119.8, 25.3},
            {119.2, 24.0}, {117.5, 22.6}, {114.5, 22.0}, {113.5, 21.7}, {111.3, 20.3},
            {111.3, 19.4}, {110.4, 17.9}, {108.5, 18.2}, {108.4, 20.5}, {107.9, 21.5},
            {106.7, 22.0}, {105.5, 23.2}, {103.9, 22.5}, {102.2, 22.4}, {101.7, 21.1},
            {100.2, 21.4}, {99.3, 22.1}, {98.8, 23.4}, {97.6, 24.0}, {98.6, 27.5},
            {97.5, 28.3}, {96.0, 29.4}, {94.0, 29.2}, {92.0, 27.8}, {90.5, 28.3},
            {89.5, 28.2}, {88.9, 27.4}, {88.0, 27.9}, {85.0, 28.3}, {81.0, 30.2},
            {78.8, 31.2}, {78.7, 32.5}, {79.5, 35.3}, {77.8, 35.5}, {75.4, 36.9}, {74.9, 37.3}, {73.5, 39.4},
            {75.5, 40.6}, {78.0, 41.0}, {80.2, 42.1}, {80.2, 44.9}, {82.5, 45.5},
            {83.0, 47.2}, {85.5, 47.0}, {87.3, 49.2}, {88.0, 48.5}, {90.9, 45.2},
            {96.4, 42.8}, {100.0, 42.6}, {105.0, 41.6}, {110.4, 42.7}, {112.0, 43.7},
            {116.0, 46.3}, {119.9, 46.7}, {115.6, 47.8}, {115.9, 49.9}, {119.2, 50.3},
            {120.1, 51.7}, {121.5, 53.3}
    };

    /**
     * True when the point lies inside the outline (ray casting over the polygon edges).
     */
    public static boolean isInChina(double latitude, double longitude) {
        if (latitude < 17.0 || latitude > 54.0 || longitude < 73.0 || longitude > 135.5) {
            return false;
        }
        boolean inside = false;
        int count = CHINA_OUTLINE.length;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double xi = CHINA_OUTLINE[i][0], yi = CHINA_OUTLINE[i][1];
            double xj = CHINA_OUTLINE[j][0], yj = CHINA_OUTLINE[j][1];
            if ((yi > latitude) != (yj > latitude)
                    && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Haversine distance between two coordinates, in metres.
     */
    public static double distanceBetween(GeoCoordinate from, GeoCoordinate to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
