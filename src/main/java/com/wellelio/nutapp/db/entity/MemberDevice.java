/*
 * Defines the JSON and Parcel form of a member's device: identifiers, OS details, battery level
 * and the location-enabled flag. populate fills the fields from the current phone, and hasChanged
 * compares the stored code and location flag with the phone's current state.
 */
package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.GeneralUtil;

public class MemberDevice implements Parcelable {
    @SerializedName("bindTime")
    public long bindTime;

    @SerializedName("code")
    public String deviceCode;

    @SerializedName("name")
    public String deviceName;

    @SerializedName("remark")
    public String remark;

    @SerializedName("osType")
    public String osType;

    @SerializedName("osVersion")
    public String osVersion;

    @SerializedName("batteryLevel")
    public int batteryLevel;

    @SerializedName("locationEnable")
    public int locationEnabled; //0 未开启， 1 开启

    @SerializedName("userCode")
    public String userCode;

    /**
     * Overwrites every field except bindTime and userCode with values read from the phone, and
     * returns this so calls can be chained.
     */
    public MemberDevice populate(Context context, String remark) {
        this.deviceCode = GeneralUtil.getDeviceCode(context);
        this.deviceName = GeneralUtil.getDeviceName(context);
        this.remark = remark;
        this.osType = GeneralUtil.getOsType();
        this.osVersion = GeneralUtil.getOsVersion();
        this.batteryLevel = GeneralUtil.getBatteryLevel(context);
        this.locationEnabled = GeneralUtil.isLocationEnabled(context) ? 1 : 0;
        return this;
    }

    /**
     * True when the phone's device code or location setting differs from the stored one; changes
     * in name, OS or battery are not counted.
     */
    public boolean hasChanged(Context context) {
        String code = GeneralUtil.getDeviceCode(context);
        int locationEnabled = GeneralUtil.isLocationEnabled(context) ? 1 : 0;
        return !code.equals(deviceCode) || locationEnabled != this.locationEnabled;
    }

    public MemberDevice() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order matches MemberDevice(Parcel): time, five strings, two ints, userCode.
        dest.writeLong(bindTime);
        dest.writeString(deviceCode);
        dest.writeString(deviceName);
        dest.writeString(remark);
        dest.writeString(osType);
        dest.writeString(osVersion);
        dest.writeInt(batteryLevel);
        dest.writeInt(locationEnabled);
        dest.writeString(userCode);
    }

    public static final Creator<MemberDevice> CREATOR = new Creator<MemberDevice>() {
        @Override
        public MemberDevice createFromParcel(Parcel source) {
            return new MemberDevice(source);
        }

        @Override
        public MemberDevice[] newArray(int size) {
            return new MemberDevice[size];
        }
    };

    public MemberDevice(Parcel source) {
        // Reads fields in exactly writeToParcel's sequence.
        bindTime = source.readLong();
        deviceCode = source.readString();
        deviceName = source.readString();
        remark = source.readString();
        osType = source.readString();
        osVersion = source.readString();
        batteryLevel = source.readInt();
        locationEnabled = source.readInt();
        userCode = source.readString();
    }
}
