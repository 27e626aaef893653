/*
 * One tracker (a "nut"): a Room row in the nuts table, the object Gson builds from the server's
 * nut lists, and the "nut" extra passed between screens as a Parcelable.
 *
 * Column fields keep the values the table keeps; state, rssi and the other @Ignore fields are only
 * the live view of the device while the app runs. Codes used by the app:
 *  - state (nut_status): 0 disconnected, 1 connected, 2 declared lost, 7 disconnected inside a
 *    silent region.
 *  - syncState: 0 in step with the server, 1 deleted here and to be deleted there, 2 changed here,
 *    3 newly bound here and to be bound there.
 *  - status: the server's article status, "LOSING" for a nut declared lost.
 *  - Switches stored as ints are 1 for on; alertModeOff is stored inverted (1 = alert mode off).
 *  - Times are in seconds: createTime, updateTime, tempSilentEndTime since the epoch, the alert
 *    period bounds since midnight (the device alerts only inside that period).
 */
package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.RssiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@Entity
public class Nut implements Parcelable {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_LOST = 2;

    public static final int SYNC_DONE = 0;
    public static final int SYNC_DELETE = 1;
    public static final int SYNC_UPDATE = 2;
    public static final int SYNC_BIND = 3;

    public static final int DEFAULT_PERIOD_START = 7 * 3600;
    public static final int DEFAULT_PERIOD_END = 22 * 3600;
    public static final int DEFAULT_ALERT_SECONDS = 5;
    /**
     * A nut found by others counts as found recently for one day.
     */
    public static final long FOUND_RECENTLY_SECONDS = 24 * 3600;

    @PrimaryKey
    public int id;
    @SerializedName("isMine")
    @ColumnInfo
    public boolean isOwner = true;
    @SerializedName("articleUuid")
    @ColumnInfo
    public String uuid;
    @SerializedName("tagId")
    @ColumnInfo
    public String tagId;
    @SerializedName("deviceId")
    @ColumnInfo
    public String deviceId;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("remark")
    public String remark;
    @SerializedName("category")
    public String category = "Others";
    @SerializedName("status")
    public String status;
    @SerializedName("avatar")
    @ColumnInfo
    public String imageUrl;
    @SerializedName("productId")
    @ColumnInfo
    public int productId;
    @SerializedName("mode")
    @ColumnInfo
    public int alertModeOff;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("devicePasswordMsb")
    @ColumnInfo
    public String devicePasswordMsb;
    @SerializedName("devicePasswordLsb")
    @ColumnInfo
    public String devicePasswordLsb;
    @SerializedName("firmware")
    @ColumnInfo
    public String firmwareVersion;
    @SerializedName("hardware")
    @ColumnInfo
    public String hardwareVersion;
    @SerializedName("articleShares")
    @ColumnInfo
    public List<ShareUserInfo> shareUsers = new ArrayList<>();
    @SerializedName("createTime")
    @ColumnInfo
    public long createTime;
    @SerializedName("updateTime")
    @ColumnInfo
    public long updateTime;
    @SerializedName("manufactureName")
    @ColumnInfo
    public String manufacturerName;
    @SerializedName("findPhone")
    @ColumnInfo
    public int findPhone = 1;
    @SerializedName("twoWayAntiLost")
    @ColumnInfo
    public int deviceAlert;
    @SerializedName("alarmTime")
    @ColumnInfo
    public int deviceAlertSeconds;
    @SerializedName("deviceAlertPeriodStart")
    @ColumnInfo
    public int alertPeriodStart = DEFAULT_PERIOD_START;
    @SerializedName("deviceAlertPeriodEnd")
    @ColumnInfo
    public int alertPeriodEnd = DEFAULT_PERIOD_END;
    @SerializedName("disconnectRemind")
    @ColumnInfo
    public int phoneAlertDisconnect;
    @SerializedName("disconnectRepeatRemind")
    @ColumnInfo
    public int phoneAlertRepeat;
    @SerializedName("reRemind")
    @ColumnInfo
    public int phoneAlertConnect;
    @SerializedName("remindTime")
    @ColumnInfo
    public int phoneAlertSeconds;
    @SerializedName("disconnectRingtone")
    @ColumnInfo
    public int alertSound;
    @ColumnInfo
    public int state;
    @ColumnInfo
    public int syncState;
    /**
     * The server's alert configuration of this nut, as NutConfig JSON.
     */
    @SerializedName("config")
    @ColumnInfo
    public String rfConfig;
    @ColumnInfo
    public boolean hasNewLocation;
    @ColumnInfo
    public long tempSilentEndTime;
    @SerializedName("battery")
    @ColumnInfo
    public int batteryLevel = 100;
    @SerializedName("position")
    @Embedded
    public PositionRecord lastPosition;

    /**
     * Signal strength of the last scan or connection reading; 0 when none.
     */
    @Ignore
    public int rssi;
    @Ignore
    public boolean foundFetched;
    @Ignore
    @SerializedName("ownType")
    public int ownType;
    @Ignore
    @SerializedName("shareId")
    public String shareId;
    @Ignore
    public int shareStatus;
    @Ignore
    public String serialNumber;
    @Ignore
    public String softwareVersion;
    @Ignore
    public int vibrateOff;
    @Ignore
    public int wifiOn;
    @Ignore
    public boolean periodEnabled = true;

    public Nut() {
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * The category is the kind of thing the nut is attached to.
     */
    public String getType() {
        return category;
    }

    public String getMacAddress() {
        return deviceId;
    }

    public String getLogName() {
        return name + "(" + deviceId + ")";
    }

    /**
     * The name shown for the nut, without surrounding blanks.
     */
    public void setDisplayName(String displayName) {
        this.name = displayName == null ? null : displayName.trim();
    }

    public void setOwner(boolean owner) {
        this.isOwner = owner;
    }

    public void setDevicePassword(String msb, String lsb) {
        this.devicePasswordMsb = msb;
        this.devicePasswordLsb = lsb;
    }

    // Share users

    public List<ShareUserInfo> getShareUsers() {
        return shareUsers;
    }

    public void setShareUsers(List<ShareUserInfo> shareUsers) {
        this.shareUsers = shareUsers;
    }

    public void addShareUser(ShareUserInfo user) {
        if (shareUsers == null) {
            shareUsers = new ArrayList<>();
        }
        shareUsers.add(user);
    }

    public void removeShareUser(String userUuid) {
        if (shareUsers == null) {
            return;
        }
        Iterator<ShareUserInfo> iterator = shareUsers.iterator();
        while (iterator.hasNext()) {
            if (userUuid.equals(iterator.next().getUserUuid())) {
                iterator.remove();
            }
        }
    }

    // Sync state

    /**
     * A local change: a nut not yet bound on the server, or deleted, keeps its state.
     */
    public void markModified() {
        if (syncState == SYNC_DONE) {
            syncState = SYNC_UPDATE;
        }
    }

    public void markChanged() {
        markModified();
    }

    public void save() {
        markModified();
    }

    public void markSynced() {
        syncState = SYNC_DONE;
    }

    /**
     * A nut first stored from the server's list is in step with it.
     */
    public void markFromServer() {
        syncState = SYNC_DONE;
    }

    /**
     * Fills what the server needs that a nut bound offline may lack: an update time (its create
     * time) and a name (its category's).
     */
    public void prepareSync() {
        if (updateTime == 0) {
            updateTime = createTime;
        }
        if (TextUtils.isEmpty(name)) {
            name = getCategoryName();
        }
    }

    /**
     * A nut the server reports as LOSING is shown as lost.
     */
    public void applyLostState() {
        if ("LOSING".equals(status)) {
            state = STATE_LOST;
        }
    }

    /**
     * Keeps the alert sound an index of the sound list.
     */
    public void setDefaultIndex() {
        if (alertSound < 0) {
            alertSound = 0;
        }
    }

    /**
     * Carries the live values of an older copy of this nut (the one on screen) over to this copy
     * read anew from the database.
     */
    public void mergeFrom(Nut other) {
        if (other == null) {
            return;
        }
        rssi = other.rssi;
        foundFetched = other.foundFetched;
        shareStatus = other.shareStatus;
        if (serialNumber == null) {
            serialNumber = other.serialNumber;
        }
        if (softwareVersion == null) {
            softwareVersion = other.softwareVersion;
        }
        if (shareId == null) {
            shareId = other.shareId;
        }
    }

    public NutConfig getConfig() {
        if (TextUtils.isEmpty(rfConfig)) {
            return null;
        }
        return GsonHelper.fromJson(rfConfig, NutConfig.class);
    }

    // Defaults of a newly bound nut

    /**
     * Names the nut after its category and turns on the phone and device alerts.
     */
    public void applyCategoryDefaults() {
        name = getCategoryName();
        alertModeOff = 0;
        phoneAlertDisconnect = 1;
        deviceAlert = 1;
        if (deviceAlertSeconds == 0) {
            deviceAlertSeconds = DEFAULT_ALERT_SECONDS;
        }
        if (phoneAlertSeconds == 0) {
            phoneAlertSeconds = DEFAULT_ALERT_SECONDS;
        }
    }

    public void initDefaults() {
        applyCategoryDefaults();
    }

    /**
     * With the period switched off the device may alert at any time of day.
     */
    public void updatePeriods() {
        if (!periodEnabled) {
            alertPeriodStart = 0;
            alertPeriodEnd = 0;
        }
    }

    public boolean hasCustomSilentPeriod() {
        return alertPeriodStart != alertPeriodEnd
                && !(alertPeriodStart == DEFAULT_PERIOD_START && alertPeriodEnd == DEFAULT_PERIOD_END);
    }

    // Switches

    public boolean isAlertModeOn() {
        return alertModeOff == 0;
    }

    public boolean isAlertModeEnabled() {
        return isAlertModeOn();
    }

    public boolean isSilentOn() {
        return alertModeOff == 1;
    }

    public boolean isTempSilent() {
        return tempSilentEndTime > CalendarUtils.currentTimeSeconds();
    }

    public boolean isTemporary() {
        return isTempSilent();
    }

    public boolean isMuted() {
        return !isAlertModeOn() || isTempSilent();
    }

    public boolean isAlertEnabled() {
        return !isMuted();
    }

    public boolean isAlertEnabled(Context context) {
        return isAlertEnabled();
    }

    public boolean isPhoneAlertEnabled() {
        return phoneAlertDisconnect == 1;
    }

    public boolean isPhoneAlertDisconnectOn() {
        return phoneAlertDisconnect == 1;
    }

    public boolean isPhoneAlertOnDisconnectEnabled() {
        return phoneAlertDisconnect == 1;
    }

    public boolean isDisconnectAlertEnabled() {
        return phoneAlertDisconnect == 1;
    }

    public boolean isSoundOn() {
        return phoneAlertDisconnect == 1;
    }

    public boolean isPhoneAlertConnectOn() {
        return phoneAlertConnect == 1;
    }

    public boolean isReconnectAlertEnabled() {
        return phoneAlertConnect == 1;
    }

    public boolean isNutAlertEnabled() {
        return deviceAlert == 1;
    }

    public boolean isDeviceAlertEnabled() {
        return deviceAlert == 1;
    }

    public boolean isDeviceAlertOn() {
        return deviceAlert == 1;
    }

    public boolean isVibrateOn() {
        return vibrateOff == 0;
    }

    public boolean isWifiOn() {
        return wifiOn == 1;
    }

    public boolean isFindPhoneEnabled() {
        return findPhone == 1;
    }

    public boolean isFindPhoneOn() {
        return findPhone == 1;
    }

    public boolean isLowBatteryAlertEnabled() {
        return isAlertEnabled();
    }

    /**
     * Whether now lies in the alert period; a period that ends before it starts runs past
     * midnight, and equal bounds mean the whole day.
     */
    public boolean isInAlertPeriod() {
        if (alertPeriodStart == alertPeriodEnd) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
        if (alertPeriodStart < alertPeriodEnd) {
            return now >= alertPeriodStart && now < alertPeriodEnd;
        }
        return now >= alertPeriodStart || now < alertPeriodEnd;
    }

    /**
     * The device itself beeps on losing the phone only with its alert on, alerts not muted and
     * inside its alert period.
     */
    public boolean shouldDeviceAlert(Context context) {
        return isDeviceAlertOn() && isAlertEnabled() && isInAlertPeriod();
    }

    public boolean isMonitorEnabled(Context context) {
        return shouldDeviceAlert(context);
    }

    public boolean getCommandFlag(Context context) {
        return shouldDeviceAlert(context);
    }

    // Ownership

    public boolean isBound() {
        return isOwner;
    }

    public boolean isTrackable() {
        return isOwner;
    }

    // Connection and distance

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isInRange() {
        return isConnected();
    }

    /**
     * Not connected but heard in a scan.
     */
    public boolean isNearby() {
        return !isConnected() && rssi < 0;
    }

    public boolean isNear() {
        return RssiUtils.rssiToLevel(rssi) >= 4;
    }

    public boolean isModerate() {
        return RssiUtils.rssiToLevel(rssi) == 3;
    }

    /**
     * Radar position from the centre, 0 for an unknown distance up to 1 for the farthest level.
     */
    public float getRadarRatio() {
        int level = RssiUtils.rssiToLevel(rssi);
        if (level <= 0) {
            return 0f;
        }
        return (6 - level) / 5f;
    }

    /**
     * Distance estimated from the signal, e.g. "2.5m"; "" when there is no reading.
     */
    public String getRssiDistance() {
        double distance = RssiUtils.rssiToDistance(rssi);
        if (distance < 0) {
            return "";
        }
        return String.format(Locale.US, "%.1fm", distance);
    }

    public String getDistanceText() {
        return getRssiDistance();
    }

    public String getDistanceText(Context context) {
        return getRssiDistance();
    }

    public String getNearbyDistanceText() {
        return getRssiDistance();
    }

    public String getNearbyText() {
        return getRssiDistance();
    }

    public String getDistance(Context context) {
        return getRssiDistance();
    }

    public String getDistanceString(Context context) {
        return getRssiDistance();
    }

    /**
     * How far the last known position of the nut is from the phone's last location; "" when
     * either is unknown.
     */
    public String getLastDistanceText(Context context) {
        if (lastPosition == null || !lastPosition.hasLocation()) {
            return "";
        }
        Position phone = NutTrackerApplication.getInstance().getLastLocation();
        if (phone == null || !phone.isValid()) {
            return "";
        }
        return FormatUtils.formatDistance(phone.latitude, phone.longitude,
                lastPosition.latitude, lastPosition.longitude);
    }

    public String getDistanceToPhone(Context context) {
        return getLastDistanceText(context);
    }

    /**
     * For a nut out of reach: when it was last seen.
     */
    public String getStatusText(Context context) {
        if (lastPosition == null || lastPosition.createTime <= 0) {
            return "";
        }
        return FormatUtils.formatTimestamp(context, lastPosition.createTime);
    }

    // Lost and found

    public boolean isLost() {
        return state == STATE_LOST;
    }

    public boolean isLost(Context context) {
        return isLost() && !isFound(context);
    }

    /**
     * A lost nut somebody else's phone has reported a location for.
     */
    public boolean isFound(Context context) {
        return isLost() && hasNewLocation;
    }

    public boolean isFoundRecently(Context context) {
        return isFound(context) && lastPosition != null
                && CalendarUtils.currentTimeSeconds() - lastPosition.createTime <= FOUND_RECENTLY_SECONDS;
    }

    // Battery

    public boolean supportsBatteryLevel() {
        return true;
    }

    public boolean isBatterySupported() {
        return supportsBatteryLevel();
    }

    public boolean hasBatteryLevel() {
        return batteryLevel > 0 && batteryLevel <= 100;
    }

    public boolean hasBattery() {
        return hasBatteryLevel();
    }

    public String getBatteryText() {
        return batteryLevel + "%";
    }

    public boolean isBatteryFull() {
        return batteryLevel >= 90;
    }

    public boolean isBatteryUnderFull() {
        return batteryLevel >= 60 && batteryLevel < 90;
    }

    public boolean isBatteryHalf() {
        return batteryLevel >= 30 && batteryLevel < 60;
    }

    public boolean isBatteryLow() {
        return batteryLevel >= 10 && batteryLevel < 30;
    }

    public boolean isBatteryCriticallyLow() {
        return batteryLevel < 10;
    }

    public boolean isLowBattery() {
        return hasBatteryLevel() && batteryLevel < 20;
    }

    public boolean isLowPower() {
        return isLowBattery();
    }

    // Firmware

    public boolean hasFirmwareInfo() {
        return !TextUtils.isEmpty(firmwareVersion);
    }

    /**
     * Firmware versions are whole numbers; updates need a known one.
     */
    public boolean isDfuSupported() {
        return hasFirmwareInfo() && TextUtils.isDigitsOnly(firmwareVersion);
    }

    public boolean supportsDfu() {
        return isDfuSupported();
    }

    /**
     * Whether the product's latest firmware is newer than the nut's.
     */
    public boolean hasNewFirmware() {
        if (!isDfuSupported()) {
            return false;
        }
        Product product = ProductDataHelper.getInstance().getProduct(productId);
        if (product == null || product.firmware == null
                || TextUtils.isEmpty(product.firmware.version)
                || !TextUtils.isDigitsOnly(product.firmware.version)) {
            return false;
        }
        return Integer.parseInt(product.firmware.version) > Integer.parseInt(firmwareVersion);
    }

    public boolean needsFirmwareUpdate() {
        return hasNewFirmware();
    }

    public boolean canUpdateFirmware() {
        return isOwner && isDfuSupported();
    }

    // Picture and category

    public boolean isImageLocal() {
        return !TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http");
    }

    public DeviceCategory getDeviceCategory() {
        for (DeviceCategory value : DeviceCategory.values()) {
            if (value.getValue().equals(category)) {
                return value;
            }
        }
        return DeviceCategory.OTHERS;
    }

    public String getCategoryName() {
        int resId;
        switch (getDeviceCategory()) {
            case KEY:
                resId = R.string.bind_btn_select_name_key;
                break;
            case WALLET:
                resId = R.string.bind_btn_select_name_wallet;
                break;
            case LAPTOP:
                resId = R.string.bind_btn_select_name_laptops;
                break;
            case SUITCASE:
                resId = R.string.bind_btn_select_name_suitcase;
                break;
            case SATCHEL:
                resId = R.string.bind_btn_select_name_satchel;
                break;
            case PET:
                resId = R.string.bind_btn_select_name_pet;
                break;
            case UMBRELLA:
                resId = R.string.bind_btn_select_name_umbrella;
                break;
            case CAMERA:
                resId = R.string.bind_btn_select_name_camera;
                break;
            case REMOTE:
                resId = R.string.bind_btn_select_name_remote_control;
                break;
            case TOY:
                resId = R.string.bind_btn_select_name_toy;
                break;
            case PASSPORT:
                resId = R.string.bind_btn_select_name_passport;
                break;
            default:
                resId = R.string.global_text_others;
                break;
        }
        return NutTrackerApplication.getInstance().getString(resId);
    }

    public int getImageResId() {
        switch (getDeviceCategory()) {
            case KEY:
                return R.drawable.img_default_avatar_key;
            case WALLET:
                return R.drawable.img_default_avatar_wallet;
            case LAPTOP:
                return R.drawable.img_default_avatar_computer;
            case SUITCASE:
                return R.drawable.img_default_avatar_suitcase;
            case SATCHEL:
                return R.drawable.img_default_avatar_satchel;
            case PET:
                return R.drawable.img_default_avatar_pet;
            case UMBRELLA:
                return R.drawable.img_default_avatar_umbrella;
            case CAMERA:
                return R.drawable.img_default_avatar_camera;
            case REMOTE:
                return R.drawable.img_default_avatar_remote_control;
            case TOY:
                return R.drawable.img_default_avatar_toy;
            case PASSPORT:
                return R.drawable.img_default_avatar_passport;
            default:
                return R.drawable.img_default_avatar;
        }
    }

    public int getAvatarResId() {
        return getImageResId();
    }

    /**
     * Time left of the temporary silence as "mm:ss", or "h:mm:ss" from an hour up.
     */
    public String getTempSilentText() {
        long left = Math.max(0, tempSilentEndTime - CalendarUtils.currentTimeSeconds());
        if (left >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
        }
        return String.format(Locale.US, "%02d:%02d", left / 60, left % 60);
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeByte(isOwner ? (byte) 1 : (byte) 0);
        dest.writeString(uuid);
        dest.writeString(tagId);
        dest.writeString(deviceId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(remark);
        dest.writeString(category);
        dest.writeString(status);
        dest.writeString(imageUrl);
        dest.writeInt(productId);
        dest.writeInt(alertModeOff);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(devicePasswordMsb);
        dest.writeString(devicePasswordLsb);
        dest.writeString(firmwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeTypedList(shareUsers);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeString(manufacturerName);
        dest.writeInt(findPhone);
        dest.writeInt(deviceAlert);
        dest.writeInt(deviceAlertSeconds);
        dest.writeInt(alertPeriodStart);
        dest.writeInt(alertPeriodEnd);
        dest.writeInt(phoneAlertDisconnect);
        dest.writeInt(phoneAlertRepeat);
        dest.writeInt(phoneAlertConnect);
        dest.writeInt(phoneAlertSeconds);
        dest.writeInt(alertSound);
        dest.writeInt(state);
        dest.writeInt(syncState);
        dest.writeString(rfConfig);
        dest.writeByte(hasNewLocation ? (byte) 1 : (byte) 0);
        dest.writeLong(tempSilentEndTime);
        dest.writeInt(batteryLevel);
        dest.writeParcelable(lastPosition, flags);
        dest.writeInt(rssi);
        dest.writeInt(ownType);
        dest.writeString(shareId);
        dest.writeString(serialNumber);
        dest.writeString(softwareVersion);
        dest.writeInt(vibrateOff);
        dest.writeInt(wifiOn);
        dest.writeByte(periodEnabled ? (byte) 1 : (byte) 0);
    }

    public Nut(Parcel in) {
        id = in.readInt();
        isOwner = in.readByte() != 0;
        uuid = in.readString();
        tagId = in.readString();
        deviceId = in.readString();
        name = in.readString();
        description = in.readString();
        remark = in.readString();
        category = in.readString();
        status = in.readString();
        imageUrl = in.readString();
        productId = in.readInt();
        alertModeOff = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        devicePasswordMsb = in.readString();
        devicePasswordLsb = in.readString();
        firmwareVersion = in.readString();
        hardwareVersion = in.readString();
        shareUsers = in.createTypedArrayList(ShareUserInfo.CREATOR);
        createTime = in.readLong();
        updateTime = in.readLong();
        manufacturerName = in.readString();
        findPhone = in.readInt();
        deviceAlert = in.readInt();
        deviceAlertSeconds = in.readInt();
        alertPeriodStart = in.readInt();
        alertPeriodEnd = in.readInt();
        phoneAlertDisconnect = in.readInt();
        phoneAlertRepeat = in.readInt();
        phoneAlertConnect = in.readInt();
        phoneAlertSeconds = in.readInt();
        alertSound = in.readInt();
        state = in.readInt();
        syncState = in.readInt();
        rfConfig = in.readString();
        hasNewLocation = in.readByte() != 0;
        tempSilentEndTime = in.readLong();
        batteryLevel = in.readInt();
        lastPosition = in.readParcelable(PositionRecord.class.getClassLoader());
        rssi = in.readInt();
        ownType = in.readInt();
        shareId = in.readString();
        serialNumber = in.readString();
        softwareVersion = in.readString();
        vibrateOff = in.readInt();
        wifiOn = in.readInt();
        periodEnabled = in.readByte() != 0;
    }

    public static final Creator<Nut> CREATOR = new Creator<Nut>() {
        @Override
        public Nut createFromParcel(Parcel source) {
            return new Nut(source);
        }

        @Override
        public Nut[] newArray(int size) {
            return new Nut[size];
        }
    };
}
