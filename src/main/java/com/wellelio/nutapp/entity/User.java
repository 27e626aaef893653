/*
 * Holds a user's account profile and app settings as Gson-mapped fields, and carries them between
 * Android components as a Parcelable. Wi-Fi region settings exist only as a JSON string in
 * safeRegionAndroid. getWifiRegion, setWifiRegionOpen and resetWifiRegion parse or rewrite that
 * string on each call, so the string is the one stored form. Silence periods live in silenceTime,
 * which initDefaults can fill from the safeTime JSON string. writeToParcel and the Parcel
 * constructor must handle fields in exactly the same order.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.GsonHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("name")
    public String userName;

    @SerializedName("email")
    public Email email;

    @SerializedName("mobile")
    public Mobile mobile;

    @SerializedName("avatar_url")
    public String avatarUrl;

    @SerializedName("weibo")
    public Weibo weibo;

    @SerializedName("wechat")
    public Wechat wechat;

    @SerializedName("qq")
    public QQ qq;

    @SerializedName("device_pw_msb")
    public String devicePasswordMsb;

    @SerializedName("device_pw_lsb")
    public String devicePasswordLsb;

    @SerializedName("login_name")
    public String loginName;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("gender")
    public int gender;

    @SerializedName("create_time")
    public int createTime;

    @SerializedName("update_time")
    public int updateTime;

    @SerializedName("mute")
    public int mute;

    @SerializedName("alarm_time")
    public int alarmTime;

    @SerializedName("safe_region_android")
    public String safeRegionAndroid;

    @SerializedName("safe_time")
    public String safeTime;

    @SerializedName("unread_message_count")
    public int unreadMessageCount;
    @SerializedName("online")
    public int online;
    @Deprecated
    @SerializedName("position_status")
    public int positionStatus;
    @SerializedName("last_position")
    public Position lastPosition;

    public SilenceTime silenceTime;

    @SerializedName("smart_alert_open")
    public int smartAlertOpen;
    @SerializedName("phone_alert_sound_open")
    public int phoneAlertSoundOpen;
    @SerializedName("phone_alert_vibration_open")
    public int phoneAlertVibrationOpen;
    @SerializedName("phone_alert_on_silent_open")
    public int phoneAlertOnSilentOpen;
    /**
     * User has a public no-arg constructor, which Gson uses, so this 0 stays when the JSON omits
     * map_source.
     */
    @SerializedName("map_source")
    public int mapSource = 0;
    @SerializedName("app_push_open")
    public int appPushOpen;
    @SerializedName("personalized_push_open")
    public int personalizedPushOpen;
    @SerializedName("support_member_open")
    public int supportMemberOpen;

    public int mapSourceFallback = 9;

    public User() {

    }

    /**
     * Returns "" rather than null when mobile or its number is absent, so callers need no null
     * check. The email and country-code getters below follow the same rule.
     */
    public String getMobileNumber(){
        String res = "";
        if (null == mobile || TextUtils.isEmpty(mobile.number)){
            return res;
        }

        return mobile.number;
    }

    public String getEmailAddress() {
        String res = "";
        if (null == email || TextUtils.isEmpty(email.address)) {
            return res;
        }

        return email.address;
    }

    public String getMobileCountryCode() {
        String res = "";
        if (null == mobile || TextUtils.isEmpty(mobile.countryCode)) {
            return res;
        }

        return mobile.countryCode;
    }

    /**
     * Creates the Mobile holder lazily, so a number can be set before any mobile data exists. A
     * freshly created holder keeps a null country code.
     */
    public void setMobileNumber(String number) {
        if (null == mobile) {
            mobile = new Mobile();
        }

        mobile.number = number;
    }

    public void setMobileCountryCode(String countryCode) {
        if (null == mobile) {
            mobile = new Mobile();
        }
        mobile.countryCode = countryCode;
    }

    /**
     * "home", "company" and "other" pick the matching list. An empty type, any other string, or a
     * region that fails to parse returns null.
     */
    public ArrayList<String> getWifiRegionItems(String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        WifiRegion region = getWifiRegion();
        if (region == null) {
            return null;
        }

        if (type.equals("home")) {
            return region.home;
        } else if (type.equals("company")) {
            return region.company;
        } else if (type.equals("other")) {
            return region.other;
        }

        return null;
    }

    /**
     * Has a side effect: when the stored string is empty or does not parse, it is first
     * overwritten with a default region (open "1", three empty lists), so malformed data is
     * replaced, not kept.
     */
    public WifiRegion getWifiRegion() {
        if (!hasWifiRegion()) {
            // Reset the region info to default if none is stored.
            resetWifiRegion();
        }
        return GsonHelper.fromJson(safeRegionAndroid, WifiRegion.class);
    }

    /**
     * Joins home, then company, then other entries in that order. Entries repeated across
     * categories stay repeated, and the result is never null, only possibly empty.
     */
    public ArrayList<String> getAllWifiRegions() {
        ArrayList<String> saves = new ArrayList<>();
        ArrayList<String> items = getWifiRegionItems("home");
        if (items != null && !items.isEmpty()) {
            saves.addAll(items);
        }

        items = getWifiRegionItems("company");
        if (items != null && !items.isEmpty()) {
            saves.addAll(items);
        }

        items = getWifiRegionItems("other");
        if (items != null && !items.isEmpty()) {
            saves.addAll(items);
        }

        return saves;
    }

    /**
     * Replaces any existing silence list with one period for devName and sets enabled to 1. Start
     * 79200 s and end 25200 s count from midnight (22×3600 and 7×3600). Because start is greater
     * than end, the period crosses midnight. Each call makes a new random uuid.
     */
    public void addDefaultSilence(String devName) {
        if (silenceTime == null) {
            silenceTime = new SilenceTime();
        }

        silenceTime.enabled = 1;
        silenceTime.silences = new ArrayList<>();

        Silence silenceA = new Silence();
        silenceA.deviceName = devName;
        silenceA.id = UUID.randomUUID() + "";
        silenceA.startTime = 79200;  //PM 10:00
        silenceA.endTime = 25200;    //AM 07:00

        silenceTime.silences.add(silenceA);
    }

    /**
     * Overwrites the alert and push flags with fixed values no matter what was loaded, so calling
     * it discards the user's own choices for these fields.
     */
    public void initDefaults() {
        smartAlertOpen = 0;
        phoneAlertSoundOpen = 1;
        phoneAlertVibrationOpen = 1;
        phoneAlertOnSilentOpen = 0;

        // Push open
        appPushOpen = 1;
        personalizedPushOpen = 1;
        supportMemberOpen = 1;

        // Parses safeTime only when no silence object exists yet, so an already loaded silence
        // list is never replaced here.
        if (silenceTime == null && safeTime != null) {
            silenceTime = GsonHelper.fromJson(safeTime, SilenceTime.class);
        }
    }

    /**
     * Checks only for a null address, so an empty address counts as present here, while the two
     * checks below treat it as absent.
     */
    public boolean isEmailMissing() {
        return email == null || email.address == null;
    }

    public boolean isEmailUnverified() {
        // When verifyState is anything other than 0 or 1, both this and isEmailVerified return
        // false.
        return null != email && !TextUtils.isEmpty(email.address) && email.verifyState == 0;
    }

    public boolean isEmailVerified() {
        return null != email && !TextUtils.isEmpty(email.address) && email.verifyState == 1;
    }

    /**
     * @return true - Open, false - Close
     */
    public boolean isRegionOpen() {
        // Checking hasWifiRegion first means getWifiRegion is reached only with valid data, so
        // this read never triggers its reset and rewrite of safeRegionAndroid. Nothing stored, or
        // an empty open value, counts as open. Otherwise only the exact string "1" is open: "0" or
        // "true" read as closed.
        if (!hasWifiRegion()) {
            return true;
        }

        WifiRegion region = getWifiRegion();
        if (region == null || TextUtils.isEmpty(region.open)) {
            return true;
        }

        return "1".equals(region.open);
    }

    public boolean hasWifiRegion() {
        try {
            // An empty string, a null parse result or any parsing exception all give false, so
            // callers never see a parse error.
            if (TextUtils.isEmpty(safeRegionAndroid)) {
                return false;
            }

            return GsonHelper.fromJson(safeRegionAndroid, WifiRegion.class) != null;
        } catch (Exception ignore) {
        }
        return false;
    }

    public boolean isSilenceListEmpty() {
        return silenceTime == null || silenceTime.silences == null || silenceTime.silences.isEmpty();
    }

    /**
     * @param json user info json
     * @return true if any push setting field is absent, false if all exist
     */
    public boolean hasMissingPushSettings(String json) {
        // optInt returns -1 when a key is absent or not numeric, so a stored -1 also counts as
        // missing. Example: {"phone_alert_sound_open":1} lacks vibration, so the method returns
        // true. smart_alert_open and phone_alert_on_silent_open are not checked. Unparsable JSON
        // returns false.
        try {
            JSONObject object = new JSONObject(json);
            int sound = object.optInt("phone_alert_sound_open", -1);
            boolean missA = sound == -1;
            int vibration = object.optInt("phone_alert_vibration_open", -1);
            boolean missB = vibration == -1;
            int appPush = object.optInt("app_push_open", -1);
            boolean missC = appPush == -1;
            int personalizedPush = object.optInt("personalized_push_open", -1);
            boolean missD = personalizedPush == -1;
            int supportMember = object.optInt("support_member_open", -1);
            boolean missE = supportMember == -1;

            return missA || missB || missC || missD || missE;
        } catch (JSONException ex) {
        }

        return false;
    }

    public boolean isAvatarLocal() {
        // Any non-empty value not starting with "http" counts as a local path. That test also
        // covers "https".
        return !TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http");
    }

    /**
     * Written with GsonHelper.getGson() so that fromJson can read it back later. open "1" makes
     * isRegionOpen return true.
     */
    public void resetWifiRegion() {
        WifiRegion region = new WifiRegion();
        region.open = "1";
        region.home = new ArrayList<>(); // home
        region.company = new ArrayList<>(); // company
        region.other = new ArrayList<>(); // other
        safeRegionAndroid = GsonHelper.getGson().toJson(region);
    }

    public void setSafeRegionAndroid(String jsonWifiRegions) {
        this.safeRegionAndroid = jsonWifiRegions;
    }

    /**
     * Empty values are ignored. Otherwise the method parses the region (resetting it first if
     * needed), changes only open and writes the JSON back with the lists intact. Any value other
     * than "1" later reads as closed.
     */
    public void setWifiRegionOpen(String open) {
        if (TextUtils.isEmpty(open)) {
            return;
        }

        WifiRegion region = getWifiRegion();
        if (region != null) {
            region.open = open;
            safeRegionAndroid = GsonHelper.getGson().toJson(region);
        }
    }

    /**
     * Both methods delegate to the Parcel constructor and plain array creation. The field order
     * lives in writeToParcel and User(Parcel).
     */
    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match User(Parcel) exactly. Nested objects go through writeParcelable,
        // which also records null, so absent objects come back null.
        dest.writeString(uuid);
        dest.writeString(userName);
        dest.writeParcelable(email, flags);
        dest.writeParcelable(mobile, flags);
        dest.writeString(avatarUrl);
        dest.writeParcelable(weibo, flags);
        dest.writeParcelable(wechat, flags);
        dest.writeParcelable(qq, flags);
        dest.writeString(devicePasswordMsb);
        dest.writeString(devicePasswordLsb);
        dest.writeString(loginName);
        dest.writeString(accessToken);
        dest.writeInt(gender);
        dest.writeInt(createTime);
        dest.writeInt(updateTime);
        dest.writeInt(mute);
        dest.writeInt(alarmTime);
        dest.writeString(safeRegionAndroid);
        dest.writeString(safeTime);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(online);
        dest.writeInt(positionStatus);
        dest.writeParcelable(lastPosition, flags);
        dest.writeParcelable(silenceTime, flags);
        dest.writeInt(smartAlertOpen);
        dest.writeInt(phoneAlertSoundOpen);
        dest.writeInt(phoneAlertVibrationOpen);
        dest.writeInt(phoneAlertOnSilentOpen);
        dest.writeInt(mapSource);
        dest.writeInt(appPushOpen);
        dest.writeInt(personalizedPushOpen);
        dest.writeInt(supportMemberOpen);
        dest.writeInt(mapSourceFallback);
    }

    /**
     * Reads in writeToParcel's order. Each nested type's class loader is passed so readParcelable
     * can find that type's CREATOR.
     */
    public User(Parcel in) {
        uuid = in.readString();
        userName = in.readString();
        email = in.readParcelable(Email.class.getClassLoader());
        mobile = in.readParcelable(Mobile.class.getClassLoader());
        avatarUrl = in.readString();
        weibo = in.readParcelable(Weibo.class.getClassLoader());
        wechat = in.readParcelable(Wechat.class.getClassLoader());
        qq = in.readParcelable(QQ.class.getClassLoader());
        devicePasswordMsb = in.readString();
        devicePasswordLsb = in.readString();
        loginName = in.readString();
        accessToken = in.readString();
        gender = in.readInt();
        createTime = in.readInt();
        updateTime = in.readInt();
        mute = in.readInt();
        alarmTime = in.readInt();
        safeRegionAndroid = in.readString();
        safeTime = in.readString();
        unreadMessageCount = in.readInt();
        online = in.readInt();
        positionStatus = in.readInt();
        lastPosition = in.readParcelable(Position.class.getClassLoader());
        silenceTime = in.readParcelable(SilenceTime.class.getClassLoader());
        smartAlertOpen = in.readInt();
        phoneAlertSoundOpen = in.readInt();
        phoneAlertVibrationOpen = in.readInt();
        phoneAlertOnSilentOpen = in.readInt();
        mapSource = in.readInt();
        appPushOpen = in.readInt();
        personalizedPushOpen = in.readInt();
        supportMemberOpen = in.readInt();
        mapSourceFallback = in.readInt();
    }

}
