/*
 * One-time guides (coach marks, tips): each key is shown until it is marked shown.
 */
package com.wellelio.nutapp.util;

import android.content.Context;

public class GuidePrefUtils {

    private GuidePrefUtils() {
    }

    public static boolean shouldShowGuide(Context context, String key) {
        return !PrefUtils.getBoolean(context, "guide_shown_" + key, false);
    }

    public static void markGuideShown(Context context, String key) {
        PrefUtils.saveBoolean(context, "guide_shown_" + key, true);
    }
}
