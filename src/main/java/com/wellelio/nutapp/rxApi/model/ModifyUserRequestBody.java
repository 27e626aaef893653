/*
 * The user's editable profile and settings, under the names getUser answers with.
 */
package com.wellelio.nutapp.rxApi.model;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.entity.User;

public class ModifyUserRequestBody {
    /**
     * userName is the only field whose key differs from a snake_case form of its name: it goes out
     * as "name".
     */
    @SerializedName("name")
    public String userName;
    @SerializedName("gender")
    public int gender;
    @SerializedName("avatar_url")
    public String avatarUrl;
    @SerializedName("mute")
    public int mute;
    @SerializedName("alarm_time")
    public int alarmTime;
    @SerializedName("safe_region_android")
    public String safeRegionAndroid;
    @SerializedName("safe_time")
    public String safeTime;
    @SerializedName("smart_alert_open")
    public int smartAlertOpen;
    @SerializedName("phone_alert_sound_open")
    public int phoneAlertSoundOpen;
    @SerializedName("phone_alert_vibration_open")
    public int phoneAlertVibrationOpen;
    @SerializedName("phone_alert_on_silent_open")
    public int phoneAlertOnSilentOpen;
    @SerializedName("map_source")
    public int mapSource;
    @SerializedName("app_push_open")
    public int appPushOpen;
    @SerializedName("personalized_push_open")
    public int personalizedPushOpen;
    @SerializedName("support_member_open")
    public int supportMemberOpen;

    /**
     * Copies all fifteen profile and setting fields from the User, so every request sends the
     * whole set, not just what changed. A field added above must also be copied here, or it goes
     * out as 0 (int) or null (String) instead of the user's value.
     */
    public static ModifyUserRequestBody createModifyUserRequestBody(User user) {
        ModifyUserRequestBody body = new ModifyUserRequestBody();
        body.userName = user.userName;
        body.gender = user.gender;
        body.avatarUrl = user.avatarUrl;
        body.mute = user.mute;
        body.alarmTime = user.alarmTime;
        // The safe region and safe time strings pass through unchanged; their format is whatever
        // User holds.
        body.safeRegionAndroid = user.safeRegionAndroid;
        body.safeTime = user.safeTime;
        body.smartAlertOpen = user.smartAlertOpen;
        body.phoneAlertSoundOpen = user.phoneAlertSoundOpen;
        body.phoneAlertVibrationOpen = user.phoneAlertVibrationOpen;
        body.phoneAlertOnSilentOpen = user.phoneAlertOnSilentOpen;
        body.mapSource = user.mapSource;
        body.appPushOpen = user.appPushOpen;
        body.personalizedPushOpen = user.personalizedPushOpen;
        body.supportMemberOpen = user.supportMemberOpen;
        return body;
    }
}
