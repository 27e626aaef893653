/*
 * Holds a device's alert settings as read from JSON by Gson and passed between Android components
 * as a Parcelable. The ints are plain values that are not interpreted here, and each alert period
 * list holds integer pairs. writeToParcel and the Parcel constructor must write and read the same
 * fields in the same order. CREATOR rebuilds instances through that constructor.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NutConfig implements Parcelable {
    @SerializedName("mode")
    public int mode;
    @SerializedName("twoWayAntiLost")
    public int twoWayAntiLost;
    @SerializedName("alarm_time")
    public int alarmTime;
    @SerializedName("disconnectRemind")
    public int disconnectRemind;
    @SerializedName("reRemind")
    public int reRemind;
    @SerializedName("remindTime")
    public int remindTime;
    @SerializedName("disconnectRingtone")
    public int disconnectRingtone;
    @SerializedName("deviceAlertPeriod")
    public List<List<Integer>> deviceAlertPeriod;
    @SerializedName("phoneAlertPeriod")
    public List<List<Integer>> phoneAlertPeriod;
    @SerializedName("disconnect_repeat_remind")
    public int disconnectRepeatRemind;

    public NutConfig() {
    }

    /**
     * Looks only at the first period. It returns true when the list exists, is non-empty, its
     * first entry holds exactly two values and those two differ. So [[8, 20]] passes, while [[8,
     * 8]] or [[8]] fails.
     */
    public boolean hasValidDeviceAlertPeriod() {
        return deviceAlertPeriod != null && deviceAlertPeriod.size() > 0
                && deviceAlertPeriod.get(0).size() == 2
                && !(deviceAlertPeriod.get(0).get(0).intValue() == deviceAlertPeriod.get(0).get(1).intValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeInt(this.twoWayAntiLost);
        dest.writeInt(this.alarmTime);
        // The nested list is written between alarmTime and disconnectRemind, so the constructor
        // must read it back at that same point.
        dest.writeList(this.deviceAlertPeriod);
        dest.writeInt(this.disconnectRemind);
        dest.writeInt(this.reRemind);
        dest.writeInt(this.remindTime);
        dest.writeInt(disconnectRingtone);
        dest.writeInt(disconnectRepeatRemind);
        dest.writeList(this.phoneAlertPeriod);
    }

    public NutConfig(Parcel in) {
        this.mode = in.readInt();
        this.twoWayAntiLost = in.readInt();
        this.alarmTime = in.readInt();
        // A fresh list is created first because readList fills an existing list rather than
        // returning one.
        this.deviceAlertPeriod = new ArrayList<>();
        in.readList(this.deviceAlertPeriod, Integer.class.getClassLoader());
        this.disconnectRemind = in.readInt();
        this.reRemind = in.readInt();
        this.remindTime = in.readInt();
        this.disconnectRingtone = in.readInt();
        this.disconnectRepeatRemind = in.readInt();
        this.phoneAlertPeriod = new ArrayList<>();
        in.readList(this.phoneAlertPeriod, Integer.class.getClassLoader());
    }

    public static final Creator<NutConfig> CREATOR = new Creator<NutConfig>() {
        @Override
        public NutConfig createFromParcel(Parcel source) {
            return new NutConfig(source);
        }

        @Override
        public NutConfig[] newArray(int size) {
            return new NutConfig[size];
        }
    };
}
