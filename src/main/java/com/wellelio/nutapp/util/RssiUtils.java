/*
 * Estimates a distance from a signal strength, then maps it to a level from 5 (within 1) down to 1
 * (beyond 8). A non-negative rssi gives distance -1 and level 0.
 */
package com.wellelio.nutapp.util;

public class RssiUtils {
    public static int rssiToLevel(double rssi) {
        double distance = rssiToDistance(rssi);
        if (distance <= 0) {
            return 0;
        }
        if (distance <= 1) {
            return 5;
        }
        if (distance <= 2) {
            return 4;
        }
        if (distance <= 4) {
            return 3;
        }
        if (distance <= 8) {
            return 2;
        }
        return 1;
    }

    public static double rssiToDistance(double rssi) {
        if (rssi >= 0) {
            return -1.0;
        }
        // 以 -60 作为基准信号强度
        double baseRssi = -60;
        // For example, -30 gives ratio 0.5 and distance 0.0625, level 5, while -72 gives ratio 1.2
        // and distance about 3.78, level 3.
        double ratio = rssi * 1.0 / baseRssi;
        if (ratio < 1.0) return Math.pow(ratio, 4);
        else return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    private RssiUtils() {
    }
}
