/*
 * PendingIntent flags across Android versions: Android 12 (API 31) requires every PendingIntent to
 * state whether it is mutable.
 */
package com.wellelio.nutapp.util;

import android.app.PendingIntent;
import android.os.Build;

public class CompatibilityUtils {

    private CompatibilityUtils() {
    }

    /**
     * For intents the system fills in (geofence and activity-recognition results, a widget tile's
     * tap on the grid's template): adds
     * FLAG_MUTABLE from Android 12 on.
     */
    public static int addFlagIfNeeded(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    /**
     * For intents nobody changes (notifications): adds FLAG_IMMUTABLE from Android 6 on.
     */
    public static int immutableFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
