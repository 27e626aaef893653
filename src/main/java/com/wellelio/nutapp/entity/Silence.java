/*
 * One silence period of the user's do-not-disturb times: name, start and end in seconds from
 * midnight (22:00 is 79200; an end before the start passes midnight), the days it repeats on and
 * the device it was set up for.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Silence implements Parcelable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("start_time")
    public int startTime;

    @SerializedName("end_time")
    public int endTime;

    @SerializedName("device_name")
    public String deviceName;

    @SerializedName("repeat_times")
    public ArrayList<RepeatTime> repeatTimes = new ArrayList<>();

    public Silence() {
    }

    public Silence(Parcel in) {
        id = in.readString();
        name = in.readString();
        startTime = in.readInt();
        endTime = in.readInt();
        deviceName = in.readString();
        repeatTimes = in.createTypedArrayList(RepeatTime.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(deviceName);
        dest.writeTypedList(repeatTimes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Silence> CREATOR = new Creator<Silence>() {
        @Override
        public Silence createFromParcel(Parcel in) {
            return new Silence(in);
        }

        @Override
        public Silence[] newArray(int size) {
            return new Silence[size];
        }
    };
}
