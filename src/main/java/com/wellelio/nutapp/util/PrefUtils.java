/*
 * Wraps two private SharedPreferences files. "nut_tracker", reached through getDefaultPreferences,
 * holds nearly every setting, and "preference_static_config" holds only the app language and
 * country code. The public getters and setters build fixed key names, or keys with a device,
 * member, serial or version suffix, and pass them to the low-level typed helpers at the bottom,
 * which open the file again on every call. Several values are JSON text kept under a single key
 * and parsed on each read, so writers and readers must agree on that shape. Writes go through
 * apply(), so a read right after a write already sees the new value.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Android SharedPreferences 工具类
 */
@SuppressWarnings("unused")
public class PrefUtils {
    /**
     * 获取 SharedPreferences
     */
    public static @NonNull SharedPreferences getDefaultPreferences(@NonNull Context context) {
        // Going through the application context means any Context, including an Activity, reaches
        // the same "nut_tracker" file.
        return context.getApplicationContext().getSharedPreferences("nut_tracker", Context.MODE_PRIVATE);
    }

    /**
     * 是否弹出评分
     */
    public static boolean isRatingPopDue(@NonNull Context context) {
        // 上次弹窗时间 > 1 周，则应该弹
        long lastPopTime = getUserRatingPopTime(context);
        // 从未弹窗
        if (lastPopTime == 0) {
            // Reading the pop time has a side effect. A stored 0 means the dialog was never shown,
            // so the first call records the current time and reports the dialog due at once.
            setUserRatingPopTime(context, Calendar.getInstance().getTimeInMillis());
            return true;
        }
        // The window is 7 × 24 × 3600 × 1000 = 604,800,000 ms, which still fits in an int. For
        // example, a pop recorded 8 days ago passes this test, the time is reset to now, and calls
        // for the next 7 days return false.
        if (Calendar.getInstance().getTimeInMillis() - lastPopTime > 7 * 24 * 3600 * 1000) {
            // 更新最新弹窗时间
            setUserRatingPopTime(context, Calendar.getInstance().getTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * 保存当前APP的语言
     */
    public static void setAppLanguage(@NonNull Context context, @Nullable String lang) {
        // Language and country go to the separate static-config file, not to "nut_tracker", so
        // code that reads them directly must use getStaticConfigPreferences.
        setStaticConfigString(context, "key_app_language", lang);
    }

    /**
     * 保存当前APP的国家码
     */
    public static void setAppCountry(@NonNull Context context, @Nullable String countryCode) {
        setStaticConfigString(context, "key_app_country", countryCode);
    }

    /**
     * 获取APP的语言
     */
    public static @NonNull String getAppLanguage(@NonNull Context context) {
        return getStaticConfigString(context, "key_app_language", "");
    }

    /**
     * 获取APP的国家码
     */
    public static @NonNull String getAppCountry(@NonNull Context context) {
        return getStaticConfigString(context, "key_app_country", "");
    }

    public static void setProductVersion(@NonNull Context context, int version) {
        saveInt(context, "product_version", version);
    }

    public static int getProductVersion(@NonNull Context context) {
        return getInt(context, "product_version", 0);
    }

    public static void setPrivacyAuthorized(@NonNull Context context, boolean isAuthorized) {
        // Uses the Setting helpers, which read and write the same "nut_tracker" file as the other
        // boolean helpers, so this key behaves like any other flag and stays false until it is
        // set.
        saveBooleanSetting(context, "privacy_authorized", isAuthorized);
    }

    public static boolean isPrivacyAuthorized(@NonNull Context context) {
        return getBooleanSetting(context, "privacy_authorized", false);
    }

    public static @NonNull int[] getDeviceAppWidgetIdList(@NonNull Context context) {
        // The list is stored as text such as "[3,7]", which parseIntArray turns into {3, 7}. A
        // missing value yields an empty array rather than null.
        String jsonString = getString(context, "device_appwidget_id_list", "");
        if (TextUtils.isEmpty(jsonString)) {
            return new int[0];
        }
        return parseIntArray(jsonString);
    }

    public static void setDeviceAppWidgetIdList(@NonNull Context context, @NonNull String listStr) {
        // An empty string is ignored rather than saved, so passing it leaves the previously stored
        // list in place.
        if (TextUtils.isEmpty(listStr)) return;
        saveString(context, "device_appwidget_id_list", listStr);
    }

    public static boolean isDeviceShowDfu(@NonNull Context context) {
        // Unlike most flags here, this one defaults to true until setDeviceShowDfu(false) is
        // saved.
        return getBoolean(context, "device_is_show_dfu", true);
    }

    public static void setDeviceShowDfu(@NonNull Context context, boolean isShow) {
        saveBoolean(context, "device_is_show_dfu", isShow);
    }

    /**
     * 获取设备最后寻获时间
     *
     * @param deviceId 需要获取的设备
     */
    public static long getDeviceLatestFoundTime(@NonNull Context context, @NonNull String deviceId) {
        try {
            // All devices share one JSON object under a single key, mapping each device ID to its
            // time, e.g. {"A1":1700}. optLong gives 0 for an ID that is not in the object, and
            // unparsable text is logged and also gives 0.
            String jsonString = getString(context, "device_latest_found_time", "");
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                return jsonObject.optLong(deviceId);
            }
        } catch (JSONException e) {
            Timber.e(e, "getDeviceLatestFoundTime");
        }
        return 0;
    }

    /**
     * 设置设备最后寻获时间
     *
     * @param deviceId 需要设置的设备ID
     * @param time     最近寻获时间戳
     */
    public static void saveDeviceLatestFoundTime(@NonNull Context context, @NonNull String deviceId, long time) {
        try {
            // Read-modify-write: the whole object is loaded, this one ID is added or overwritten,
            // and the object is saved back, so the other devices' entries survive. If the stored
            // text is not valid JSON, the exception is logged and nothing is saved.
            String jsonString = getString(context, "device_latest_found_time", "");
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonString)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonString);
            }
            jsonObject.put(deviceId, time);
            saveString(context, "device_latest_found_time", jsonObject.toString());
        } catch (JSONException e) {
            Timber.e(e, "saveDeviceLatestFoundTime");
        }
    }

    public static void setMqttTokenData(@NonNull Context context, @NonNull String data) {
        // The data is expected to be a JSON object carrying "token", "expire_time" and "clean",
        // which getMqttToken and isMqttCleanSession parse again on every read.
        saveString(context, "mqtt_token_data", data);
    }

    public static @NonNull String getMqttTokenData(@NonNull Context context) {
        return getString(context, "mqtt_token_data", "");
    }

    @NonNull
    public static String getMqttToken(@NonNull Context context) {
        try {
            // No saved data, unparsable text or a missing key all raise JSONException here, which
            // is logged and ends in the final return.
            String tokenObject = getMqttTokenData(context);
            JSONObject jsonObject = new JSONObject(tokenObject);
            long expireTime = jsonObject.getLong("expire_time");
            long currentTime = CalendarUtils.currentTimeSeconds();
            // The token is returned only if it expires more than 86,400 units of
            // currentTimeSeconds from now. For example, expire_time 200,000 at time 100,000 leaves
            // 100,000, so the token is used, while 150,000 leaves 50,000 and falls through to the
            // final return.
            if (expireTime - currentTime > 24 * 60 * 60) {//有效时间要大于24小时
                return jsonObject.getString("token");
            }
        } catch (JSONException e) {
            Timber.e(e, "getMQTTToken");
        }
        return "";
    }

    public static boolean isMqttCleanSession(@NonNull Context context) {
        try {
            String tokenObject = getMqttTokenData(context);
            // Defaults to true when nothing is saved, when parsing fails or when "clean" is
            // missing. Only a stored "clean" of false returns false.
            if (!TextUtils.isEmpty(tokenObject)) {
                JSONObject jsonObject = new JSONObject(tokenObject);
                return jsonObject.getBoolean("clean");
            }
        } catch (JSONException e) {
            Timber.e(e, "getMQTTCleanSession");
        }
        return true;
    }

    public static void setMemberLatestLocation(
            @NonNull Context context, @NonNull String memberCode, @NonNull String jsonData
    ) {
        // The key is the prefix with the member code appended, so each member has its own entry.
        // Empty JSON is ignored, so an earlier location is kept.
        if (TextUtils.isEmpty(jsonData)) return;
        saveString(context, "member_latest_location" + memberCode, jsonData);
    }

    public static @Nullable MemberLocation getMemberLatestLocation(
            @NonNull Context context, @NonNull String memberCode
    ) {
        String jsonString = getString(context, "member_latest_location" + memberCode, "");
        if (!TextUtils.isEmpty(jsonString)) {
            // A createTime of 0 is filled with the current time on the returned object only. It is
            // not written back, so each read of such an entry gets a fresh time. A null from the
            // parser is returned as is.
            MemberLocation location = GsonHelper.fromJson(jsonString, MemberLocation.class);
            if (location != null && location.createTime == 0) {
                location.createTime = CalendarUtils.currentTimeSeconds();
            }
            return location;
        }
        return null;
    }

    public static boolean isMemberShowEnable(@NonNull Context context) {
        return getBoolean(context, "member_is_show_enable", false);
    }

    public static void setMemberShowEnable(@NonNull Context context, boolean isEnable) {
        saveBoolean(context, "member_is_show_enable", isEnable);
    }

    /**
     * 用户是否拒绝了定位权限
     *
     * @param context 用于获取 SharedPreferences
     * @return 拒绝了，则返回 true
     */
    public static boolean isUserDeniedLocationPermission(@NonNull Context context) {
        return getBoolean(context, "user_denied_location_permission", false);
    }

    public static void setUserDeniedLocationPermission(@NonNull Context context, boolean isDenied) {
        saveBoolean(context, "user_denied_location_permission", isDenied);
    }

    public static @NonNull String getUserLatestWifiName(@NonNull Context context) {
        return getString(context, "user_latest_wifi_name", "");
    }

    public static void setUserLatestWifiName(@NonNull Context context, @NonNull String wifiName) {
        saveString(context, "user_latest_wifi_name", wifiName);
    }

    /**
     * 取消评分次数
     */
    public static int incrementRatingCancelCount(@NonNull Context context) {
        // Read, add one, write: the first call returns 1, and this class never resets the count.
        int oldCount = getInt(context, "user_rating_cancel", 0);
        int count = oldCount + 1;
        saveInt(context, "user_rating_cancel", count);
        return count;
    }

    /**
     * 评分此产品 寻物 次数
     *
     * @param productVersion 产品版本
     */
    public static int incrementRatingFindCount(@NonNull Context context, int productVersion) {
        // Each product version keeps its own counter, e.g. version 3 uses "user_rating_find_v3",
        // so a new version starts again from 1.
        String key = "user_rating_find_v" + productVersion;
        int oldCount = getInt(context, key, 0);
        int count = oldCount + 1;
        saveInt(context, key, count);
        return count;
    }

    /**
     * app 上次弹出评分窗口时间。如果是0，表示从未弹过
     */
    public static long getUserRatingPopTime(@NonNull Context context) {
        return getLong(context, "user_rating_pop_time", 0);
    }

    public static void setUserRatingPopTime(@NonNull Context context, long time) {
        saveLong(context, "user_rating_pop_time", time);
    }

    public static boolean isHomeTipsFeatureShown(@NonNull Context context, @NonNull String nutSN) {
        // An empty serial number counts as already shown, so no tip is offered for it, and the
        // setter below ignores it. Otherwise the flag is stored per serial and is only ever set to
        // true.
        if (TextUtils.isEmpty(nutSN)) return true;
        return getBoolean(context, "home_tips_feature" + nutSN, false);
    }

    public static void setHomeTipsFeatureShown(@NonNull Context context, @NonNull String nutSN) {
        if (TextUtils.isEmpty(nutSN)) return;
        saveBoolean(context, "home_tips_feature" + nutSN, true);
    }

    public static boolean isHomeTipsNotificationShown(
            @NonNull Context context, @NonNull String nutSN
    ) {
        // Same rule as the feature tip, with its own per-serial key.
        if (TextUtils.isEmpty(nutSN)) return true;
        return getBoolean(context, "home_tips_notification" + nutSN, false);
    }

    public static void setHomeTipsNotificationShown(@NonNull Context context, @NonNull String nutSN) {
        if (TextUtils.isEmpty(nutSN)) return;
        saveBoolean(context, "home_tips_notification" + nutSN, true);
    }

    public static boolean isPermissionGuideSkipped(@NonNull Context context) {
        return getBoolean(context, "permission_guide_skipped", false);
    }

    public static void setPermissionGuideSkipped(@NonNull Context context, boolean skipped) {
        saveBoolean(context, "permission_guide_skipped", skipped);
    }

    /**
     * Whether Bluetooth and location were granted when the user last left the permission guide.
     */
    public static void savePermissionState(@NonNull Context context, boolean granted) {
        saveBoolean(context, "permission_state", granted);
    }

    /**
     * The phone's region (e.g. "CN") when the account was registered.
     */
    public static void setRegisterRegion(@NonNull Context context, @NonNull String region) {
        saveString(context, "register_region", region);
    }

    public static boolean isMemberFeatureRequested(@NonNull Context context) {
        return getBoolean(context, "member_feature_requested", false);
    }

    public static void setMemberFeatureRequested(@NonNull Context context, boolean requested) {
        saveBoolean(context, "member_feature_requested", requested);
    }

    /**
     * Whether lost trackers fetch their found records in bulk; on unless turned off.
     */
    public static boolean isFoundSyncEnabled(@NonNull Context context) {
        return getBoolean(context, "found_sync_enabled", true);
    }

    public static void setFirmwareDownloading(@NonNull Context context, boolean downloading) {
        saveBoolean(context, "firmware_downloading", downloading);
    }

    // -----
    // 低层 SP API
    // -----

    public static @NonNull SharedPreferences getStaticConfigPreferences(@NonNull Context context) {
        // The explicit check turns a null context into IllegalArgumentException with a clear
        // message, despite the @NonNull annotation.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return context.getApplicationContext().getSharedPreferences(
                "preference_static_config", Context.MODE_PRIVATE
        );
    }

    public static @NonNull String getString(@NonNull Context context, @NonNull String key, @NonNull String defVal) {
        return PrefUtils.getDefaultPreferences(context).getString(key, defVal);
    }

    public static void saveString(@NonNull Context context, @NonNull String key, @NonNull String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // disk failure is not reported to the caller. The other save helpers work the same way.
        SharedPreferences.Editor editor = PrefUtils.getDefaultPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static int getInt(@NonNull Context context, @NonNull String key, int defVal) {
        return PrefUtils.getDefaultPreferences(context).getInt(key, defVal);
    }

    public static void saveInt(@NonNull Context context, @NonNull String key, int value) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static long getLong(@NonNull Context context, @NonNull String key, long defVal) {
        return getDefaultPreferences(context).getLong(key, defVal);
    }

    public static void saveLong(@NonNull Context context, @NonNull String key, long value) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static boolean getBoolean(@NonNull Context context, @NonNull String key, boolean defVal) {
        return getDefaultPreferences(context).getBoolean(key, defVal);
    }

    public static void saveBoolean(@NonNull Context context, @NonNull String key, boolean value) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int[] parseIntArray(String jsonString) {
        // Strips every bracket and splits on commas, so "[3,7]" becomes "3,7" and then {3, 7}.
        // Each piece must be a plain integer: a piece with spaces or letters makes
        // Integer.parseInt throw NumberFormatException to the caller.
        String clearJsonString = jsonString.replace("[", "").replace("]", "");
        String[] values = clearJsonString.split(",");
        int[] result = new int[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(values[i]);
        }
        return result;
    }

    public static @NonNull String getStaticConfigString(
            @NonNull Context context, @NonNull String key, @NonNull String defVal
    ) {
        return getStaticConfigPreferences(context).getString(key, defVal);
    }

    public static void setStaticConfigString(
            @NonNull Context context, @NonNull String key, @NonNull String value
    ) {
        SharedPreferences.Editor editor = getStaticConfigPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Identical to getBoolean and saveBoolean on the same "nut_tracker" file, so a key written by
     * one pair can be read by the other.
     */
    public static boolean getBooleanSetting(@NonNull Context context, @NonNull String key, boolean defVal) {
        return getDefaultPreferences(context).getBoolean(key, defVal);
    }

    public static void saveBooleanSetting(@NonNull Context context, @NonNull String key, boolean value) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The constructor is private because the class holds only static helpers, so it cannot be
     * instantiated from outside.
     */
    private PrefUtils() {
    }
}
