/*
 * A process-wide singleton that requests device locations through FastLocation, caches the latest
 * accurate fix and passes results to one registered callback. init must run first: without it
 * fastLocation stays null and every request returns false. requestLocationIfStale reuses
 * lastLocation when it is recent and accurate; otherwise it starts a request unless isBusy.
 * Results arrive in onResult, which updates the cache, notifies the callback, falls back to
 * ThirdLocationApi on null and reports a stats event. Two tag lists are filled and drained
 * separately under a class-level lock.
 */
package com.wellelio.nutapp.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import cn.bingerz.android.fastlocation.FastLocation;
import cn.bingerz.android.fastlocation.LocationResultListener;
import cn.bingerz.android.fastlocation.location.LocationParams;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DeviceLocationManager implements LocationResultListener{
    public static final String FL_EVENT_KEY_RESULT = "key_result";
    public static final String FL_EVENT_KEY_LOCATION_STATUS = "key_location_status";
    public static final String FL_EVENT_KEY_NETWORK_STATUS = "key_network_status";
    public static final String FL_EVENT_KEY_RUNNING_STATUS = "key_running_status";
    public static final String FL_EVENT_KEY_HOUR_PERIOD = "key_hour_period";
    public static final String FL_EVENT_KEY_LOCATION_SOURCE = "key_location_source";

    public static final String FL_EVENT_VALUE_YES = "value_yes";
    public static final String FL_EVENT_VALUE_NO = "value_no";

    public static final String FL_EVENT_VALUE_ON = "value_on";
    public static final String FL_EVENT_VALUE_OFF = "value_off";

    public static final String FL_EVENT_VALUE_BACKGROUND = "value_background";
    public static final String FL_EVENT_VALUE_FOREGROUND = "value_foreground";

    public static final String FL_EVENT_VALUE_DEFAULT = "value_default";

    public Context context;
    public FastLocation fastLocation;
    public ThirdLocationApi thirdLocationApi;
    public DeviceLocationCallback callback;
    /**
     * requestLocation maps 100 and 102 to their own LocationParams and every other value, such as
     * 101, to the default set. getThirdLocationApi also copies it.
     */
    public int locationPriority = 100;

    /**
     * Milliseconds, set only after a request starts successfully. onResult reports it as the request
     * time, so it is 0 if no request ever started.
     */
    public long lastRequestTime;
    public Location lastLocation;

    public List<String> singleTags = new ArrayList<>();
    public List<String> continuousTags = new ArrayList<>();

    /**
     * Class initialisation creates the instance once, on first access, without explicit locking.
     */
    public static class SingletonHolder {
        public static final DeviceLocationManager instance = new DeviceLocationManager();

        public static DeviceLocationManager getInstance() {
            return instance;
        }
    }

    public static DeviceLocationManager getInstance() {
        return DeviceLocationManager.SingletonHolder.getInstance();
    }

    public static void logLocation(Location location, String type) {
        if (location == null) {
            return;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float acc = location.getAccuracy();
        double alt = location.getAltitude();
        // Vertical accuracy exists only from Android O, so earlier versions log 0.
        float altAcc = GeneralUtil.isAtLeastAndroidO() ? location.getVerticalAccuracyMeters() : 0;
        long time = location.getTime();
        String resource = location.getProvider();

        String msg = "Location print(%s):<%f, %f>(±%f) Altitude: %f(±%f) Time:%d Provider:%s";
        Timber.i(msg, type, lat, lng, acc, alt, altAcc, time, resource);
    }

    public static void saveLocationLog(Context context, Location location, String type) {
        if (location == null) {
            Timber.d("saveLocationLog error, %s location is null.", type);
            return;
        }

        logLocation(location, type);

        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // hasAltitude is true only for positive altitude, so a fix at or below sea level logs
        // false.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        boolean hasAltitude = location.hasAltitude() && location.getAltitude() > 0;
        String time = format.format(location.getTime());
        FileUtils.writeLog(context, "%s %s(%s): %s", type, location.getProvider(), hasAltitude, time);
    }

    public static void reportLocationEvent(Context context, Location location, String source, long requestTime) {
        // A null fix counts as failed, and so does any fix whose latitude equals its longitude,
        // such as (0, 0).
        boolean ok = location != null && location.getLatitude() != location.getLongitude();
        String status = ok ? FL_EVENT_VALUE_YES : FL_EVENT_VALUE_NO;
        String gps = GeneralUtil.isLocationEnabled(context) ? FL_EVENT_VALUE_ON : FL_EVENT_VALUE_OFF;
        String network = GeneralUtil.isNetworkAvailable(context) ? FL_EVENT_VALUE_ON : FL_EVENT_VALUE_OFF;
        String running = NutTrackerApplication.isInBackground() ? FL_EVENT_VALUE_BACKGROUND : FL_EVENT_VALUE_FOREGROUND;

        long responseTime = CalendarUtils.currentTimeMillis();

        Map<String, String> items = new HashMap<>();
        items.put(FL_EVENT_KEY_RESULT, status);
        items.put(FL_EVENT_KEY_LOCATION_STATUS, gps);
        items.put(FL_EVENT_KEY_NETWORK_STATUS, network);
        items.put(FL_EVENT_KEY_LOCATION_SOURCE, source);
        items.put(FL_EVENT_KEY_RUNNING_STATUS, running);
        items.put(FL_EVENT_KEY_HOUR_PERIOD, NutTrackerApplication.getInstance().getStatsApi().getHourOfDay());
        NutTrackerApplication.getInstance().getStatsApi().trackEventDuration("event_request_location", items, requestTime, responseTime);
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Only the first non-null context is kept, and FastLocation is built once. Later calls
        // with another context are ignored, and that context is held for the singleton's lifetime.
        if (context == null) {
            throw new IllegalArgumentException("Init exception, application is null.");
        }

        if (this.context == null) {
            this.context = context;
            this.fastLocation = new FastLocation(context);
        }
    }

    public void requestSingleLocation(boolean lowPower) {
        // Always a single fix. true maps to 101, which requestLocation treats like any unlisted
        // priority; false maps to 100.
        requestLocationIfStale(true, lowPower ? 101 : 100);
    }

    public void requestLowPowerLocation() {
        requestLocationIfStale(true, 102);
    }

    /**
     * 定位服务是否在运行
     */
    public boolean isBusy() {
        return null != fastLocation && fastLocation.isRequesting();
    }

    /**
     * 是否需要请求
     *
     * @param isOnceLocation 单次定位
     * @param priority       请求的方法
     */
    public void requestLocationIfStale(boolean isOnceLocation, int priority) {
        // Example: a fix 120 s old with 30 m accuracy is sent to the callback again without a new
        // request. One 200 s old, or with 150 m accuracy, starts a new request.
        if (isRecentFix(lastLocation, CalendarUtils.currentTimeSeconds())
                && isAccurate(lastLocation)) {
            if (null != callback) {
                callback.onLocationResult(lastLocation);
            }
        } else if (!isBusy()) {
            // Clearing the cache makes onResult accept the next fix unconditionally, even if it is worse
            // than the old one.
            lastLocation = null;
            // The priority must be stored before requestLocation runs, because that is where it is
            // read.
            if (setLocationPriority(priority).requestLocation(isOnceLocation)) {
                lastRequestTime = CalendarUtils.currentTimeMillis();
            } else {
                logMessage("Request Failure.");
            }
        } else {
            logMessage("Request Location isBusy.");
        }
    }

    public DeviceLocationManager setCallback(DeviceLocationCallback callback) {
        this.callback = callback;
        return this;
    }

    public DeviceLocationManager setLocationPriority(int priority) {
        this.locationPriority = priority;
        return this;
    }

    /**
     * 添加标识
     */
    public void addTags(List<String> tags, boolean single) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        // Locks on the class object, the same lock the take methods use, so tags are never lost
        // between adding and draining.
        synchronized (DeviceLocationManager.class) {
            if (single) {
                singleTags.addAll(tags);
            } else {
                continuousTags.addAll(tags);
            }
        }
    }

    /**
     * Copies and clears under the lock, so each tag is handed out exactly once.
     */
    public List<String> takeSingleTags() {
        synchronized (DeviceLocationManager.class) {
            List<String> tags = new ArrayList<>(this.singleTags);
            this.singleTags.clear();
            return tags;
        }
    }

    public List<String> takeContinuousTags() {
        synchronized (DeviceLocationManager.class) {
            List<String> tags = new ArrayList<>(this.continuousTags);
            this.continuousTags.clear();
            return tags;
        }
    }

    /**
     * Drains the continuous tags and joins them with commas: ["a","b"] gives "a,b". The test is on
     * the joined text, so ["","b"] gives "b" with no leading comma.
     */
    public String joinContinuousTags() {
        String tags = "";
        for (String tag : takeContinuousTags()) {
            if (TextUtils.isEmpty(tags)) {
                tags += tag;
            } else {
                tags += "," + tag;
            }
        }
        return tags;
    }

    /**
     * If startRequest fails, falls back to requestUpdates with this object as the listener.
     * Returns false only when both fail, for example before init.
     */
    public boolean requestLocation(boolean isOnceLocation) {
        LocationParams params = LocationParams.BALANCED;
        if (locationPriority == 100) {
            params = LocationParams.HIGH_ACCURACY;
        } else if (locationPriority == 102) {
            params = LocationParams.LOW_POWER;
        }
        boolean res = startRequest(isOnceLocation, params);
        if (!res) {
            return requestUpdates(this);
        }
        return res;
    }

    /**
     * Returns true once the call completes without a SecurityException or IllegalStateException,
     * and false while fastLocation is null.
     */
    public boolean requestUpdates(LocationResultListener listener) {
        try {
            if (null != fastLocation) {
                fastLocation.requestLocation(listener);
                return true;
            }
        } catch (SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean startRequest(boolean isOnceLocation, LocationParams params) {
        // Besides those two exceptions, an IllegalArgumentException also gives false. A successful
        // start is logged.
        try {
            if (null != fastLocation) {
                fastLocation.requestLocation(isOnceLocation, params, this);
                logMessage("Request(%s) Single=%s", params.getAccuracy(), isOnceLocation);
                return true;
            }
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    public final boolean isAccurate(Location location) {
        // Strictly under 100 m: exactly 100.0 fails, and so does a fix without accuracy.
        if (location == null || !location.hasAccuracy()) return false;
        int minAccuracy = 100;
        return location.getAccuracy() < minAccuracy;
    }

    /**
     * Milliseconds are turned into seconds by integer division. The absolute value lets a
     * timestamp up to 180 s in the future pass too. Example: now=1000 s and time=850000 ms give
     * 850, a difference of 150 < 180, so the fix counts as recent.
     */
    public final boolean isRecentFix(Location location, long now){
        return location != null
                && location.getTime() > 0
                && now > 0
                && Math.abs(location.getTime() / 1000 - now) < 60 * 3; // 3m = 180s
    }

    /**
     * The distance between the fixes is added to the new accuracy. Example: new accuracy 20 m, 30
     * m away, gives 50; that beats an old accuracy of 60 but not one of 40. A null on either side
     * gives false.
     */
    public final boolean isBetterLocation(Location newLocation, Location oldLocation) {
        if (newLocation == null || oldLocation == null) {
            return false;
        }
        float distance = GeneralUtil.distanceBetween(newLocation, oldLocation);
        float newAccuracy = distance + newLocation.getAccuracy();
        float oldAccuracy = oldLocation.getAccuracy();
        return newAccuracy < oldAccuracy;
    }

    /**
     * Writes with the held context, which is still null before init.
     */
    public final void logMessage(String message, Object... params) {
        FileUtils.writeLog(context, message, params);
    }

    /**
     * Built once with the callback current at that moment, so a later setCallback does not reach
     * it. The priority is refreshed on every call.
     */
    public final ThirdLocationApi getThirdLocationApi() {
        if (null == thirdLocationApi) {
            thirdLocationApi = new ThirdLocationApi(context, callback);
        }
        thirdLocationApi.setPriority(locationPriority);
        return thirdLocationApi;
    }

    /**
     * A new fix is cached when the cache is empty, or when it is accurate and better than the
     * cached one. The callback gets every non-null fix, even an uncached one. The stats event is
     * reported for every result, null included.
     */
    @Override
    public void onResult(Location location) {
        saveLocationLog(context, location, "FL");
        if (null != location) {
            if (lastLocation == null || isAccurate(location) && isBetterLocation(location, lastLocation)) {
                lastLocation = location;
            }

            if (null != callback) {
                callback.onLocationResult(location);
            }
        } else {
            // Fall back to the third-party location API.
            getThirdLocationApi().startLocation();
        }

        reportLocationEvent(context, location, FL_EVENT_VALUE_DEFAULT, lastRequestTime);
    }

}
