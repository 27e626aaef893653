/*
 * Stand-in for cn.bingerz.android.fastlocation.location.LocationParams (the fastlocation library
 * is not served by any registry): how accurate a request should be, and for continuous requests
 * the minimum time and distance between updates.
 */
package cn.bingerz.android.fastlocation.location;

public class LocationParams {
    public enum Accuracy {HIGH, MEDIUM, LOW}

    public static final LocationParams HIGH_ACCURACY = new LocationParams(Accuracy.HIGH, 5000, 0);
    public static final LocationParams BALANCED = new LocationParams(Accuracy.MEDIUM, 30000, 50);
    public static final LocationParams LOW_POWER = new LocationParams(Accuracy.LOW, 60000, 200);

    private final Accuracy accuracy;
    private final long interval;
    private final float distance;

    public LocationParams(Accuracy accuracy, long interval, float distance) {
        this.accuracy = accuracy;
        this.interval = interval;
        this.distance = distance;
    }

    public Accuracy getAccuracy() {
        return accuracy;
    }

    public long getInterval() {
        return interval;
    }

    public float getDistance() {
        return distance;
    }
}
