/*
 * Defines the analytics back end the app reports to. A subclass's init must run before tracking,
 * since it sets the shared context field that event calls rely on. Two concrete helpers are shared
 * by every back end.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatsApi {

    public Context context;

    public abstract void init(Context context);

    public abstract void trackEvent(String eventName, Map<String, String> params);

    public abstract void trackEventDuration(String eventName, Map<String, String> params, long durationMs, long inMemoryMs);

    public abstract void trackPageStart(String viewName);

    public abstract void trackPageEnd(String viewName);

    public String getHourOfDay() {
        // The hour comes from the default time zone's calendar, 0 to 23, returned as a decimal
        // string.
        return String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    public int parseRetCode(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing or non-numeric "ret" gives -1 through optInt, and unparseable JSON falls
            // through to the same -1.
            return jsonObject.optInt("ret", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }


}
