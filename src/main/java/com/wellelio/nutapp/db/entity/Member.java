/*
 * Defines a group member as a Room row, filled from JSON by Gson, with the member's device and
 * last location held as nested objects. Display helpers combine these with app state: getPosition
 * falls back to a cached location in preferences, getDistanceText measures from the app's last
 * known location, and getDisplayName picks among name, remark, nickname and device name. Member,
 * MemberDevice and MemberLocation are each written to a Parcel field by field.
 */
package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;

@Entity
public class Member implements Parcelable {
    @PrimaryKey
    public int memberId;

    public int getMemberId() {
        return memberId;
    }

    @SerializedName("createTime")
    @ColumnInfo
    public long createTime;

    @SerializedName("updateTime")
    @ColumnInfo
    public long updateTime;

    @SerializedName("code")
    @ColumnInfo
    public String memberCode;

    @SerializedName("groupCode")
    @ColumnInfo
    public String groupCode;

    @SerializedName("userCode")
    @ColumnInfo
    public String userCode;

    //类型 1:本人
    @SerializedName("type")
    public String type;

    @SerializedName("name")
    public String name;

    @SerializedName("userNickName")
    @ColumnInfo
    public String nickName;

    @SerializedName("remark")
    public String remark;

    @SerializedName("userAvatar")
    @ColumnInfo
    public String avatarUrl;

    @SerializedName("appLocationVO")
    @ColumnInfo
    public MemberLocation location;

    @SerializedName("appDeviceVO")
    @ColumnInfo
    public MemberDevice device;

    public String getDeviceCode() {
        // Returns an empty string rather than null when there is no device, so callers can use the
        // result as a preference key.
        return device != null ? device.deviceCode : "";
    }

    public Position getPosition(Context context) {
        if (location == null) {
            // On first use without a location, loads the cached one keyed by device code and keeps
            // it on this object, so later calls skip the lookup.
            location = PrefUtils.getMemberLatestLocation(context, getDeviceCode());
        }
        return location != null ? location.toPosition() : null;
    }

    /**
     * Returns an empty string unless this member's position and the app's last location both exist
     * and are valid; context must also be non-null.
     */
    public String getDistanceText(Context context) {
        String distance = "";
        Position position = getPosition(context);
        if (context != null && position != null && position.isValid()) {
            Position localCurrentPosition = NutTrackerApplication.getInstance().getLastLocation();
            if (localCurrentPosition != null && localCurrentPosition.isValid()) {
                distance = FormatUtils.formatDistance(localCurrentPosition.latitude, localCurrentPosition.longitude,
                        position.latitude, position.longitude);
            }
        }
        return distance;
    }

    public boolean isMyself() {
        try {
            // A null or non-numeric type throws NumberFormatException and is treated as not
            // myself.
            return Integer.parseInt(type) == 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * First name priority: the myself label, then remark, then name. Second name: device name,
     * else nickname. Example: name Lee, remark Mom, deviceName Tablet gives "Mom (Tablet)"; a
     * second name equal to name is not appended.
     */
    public String getDisplayName(Context context) {
        String firstName = "";
        if (!TextUtils.isEmpty(name)) {
            firstName = name;
        }
        if (!TextUtils.isEmpty(remark)) {
            firstName = remark;
        }
        if (isMyself() && context != null) {
            firstName = context.getString(R.string.global_myself);
        }
        String secondName = this.nickName;
        if (device != null && !TextUtils.isEmpty(device.deviceName)) {
            secondName = device.deviceName;
        }
        if (!TextUtils.isEmpty(secondName) && !secondName.equals(name)) {
            return String.format("%s (%s)", firstName, secondName);
        }
        return firstName;
    }

    public boolean isLocationEnabled() {
        // Only the value 1 counts as enabled.
        return device != null && device.locationEnabled == 1;
    }

    public boolean hasBatteryLevel() {
        if (device != null) {
            int batteryLevel = device.batteryLevel;
            // Only 0 to 100 inclusive count as a battery level; any other value reports none.
            return batteryLevel >= 0 && batteryLevel <= 100;
        }
        return false;
    }

    public void setMemberId(int id) {
        this.memberId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order, and the Parcel constructor reads them back in the same
        // order.
        dest.writeInt(memberId);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeString(memberCode);
        dest.writeString(groupCode);
        dest.writeString(userCode);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(remark);
        dest.writeString(avatarUrl);
        dest.writeParcelable(device, flags);
        dest.writeParcelable(location, flags);
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public Member() {
    }

    public Member(Parcel source) {
        memberId = source.readInt();
        createTime = source.readLong();
        updateTime = source.readLong();
        memberCode = source.readString();
        groupCode = source.readString();
        userCode = source.readString();
        type = source.readString();
        name = source.readString();
        nickName = source.readString();
        remark = source.readString();
        avatarUrl = source.readString();
        // MemberDevice's class loader lets the nested device be recreated.
        device = source.readParcelable(MemberDevice.class.getClassLoader());
        location = source.readParcelable(MemberLocation.class.getClassLoader());
    }
}
