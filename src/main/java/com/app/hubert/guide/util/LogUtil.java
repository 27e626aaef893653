package com.app.hubert.guide.util;

import android.util.Log;

/**
 * Debug log of the guide under one tag.
 */
public class LogUtil {
    public static final String TAG = "NewbieGuide";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
