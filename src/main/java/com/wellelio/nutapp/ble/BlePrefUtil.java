/*
 * Persists the time of the latest BLE scan as a single long in the private "ble" SharedPreferences
 * file. Every accessor goes through getPrefs, so all keys share that file.
 */
package com.wellelio.nutapp.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class BlePrefUtil {

    private BlePrefUtil() {

    }

    private final static String KEY_LATEST_SCANNED_TIME = "latest_scanned_time";

    public static void setLatestScannedTime(Context context, long scannedTime) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putLong(KEY_LATEST_SCANNED_TIME, scannedTime);
        // apply writes to disk asynchronously, but a read made right after already sees the new
        // in-memory value.
        edit.apply();
    }

    public static long getLatestScannedTime(Context context, long defaultTime) {
        // defaultTime is returned until a time has been stored, and again after clearPrefs.
        return getPrefs(context).getLong(KEY_LATEST_SCANNED_TIME, defaultTime);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ble", Context.MODE_PRIVATE);
    }

    public static void clearPrefs(Context context) {
        getPrefs(context).edit().clear().apply();
    }
}
