/*
 * The app's clock. Times are kept in seconds since the epoch nearly everywhere (records, positions,
 * addresses); milliseconds only for durations.
 */
package com.wellelio.nutapp.util;

public class CalendarUtils {
    /**
     * Epoch values above this are milliseconds: in seconds it would be the year 5138.
     */
    public static final long MILLIS_THRESHOLD = 100000000000L;

    private CalendarUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getCurrentTime() {
        return currentTimeSeconds();
    }

    /**
     * A server time in milliseconds becomes seconds like the app's own records; a time already in
     * seconds is returned as it is.
     */
    public static long toLocalSeconds(long time) {
        return time > MILLIS_THRESHOLD ? time / 1000L : time;
    }
}
