/*
 * Factory that always returns a new UMStats, which callers must then init.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;

public class StatsManager {

    public static StatsApi createStatsApi(Context context) {
        return new UMStats();
    }

}
