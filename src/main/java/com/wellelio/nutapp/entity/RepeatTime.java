/*
 * The days a silence period repeats on, as a bit set: bit 0 Monday to bit 6 Sunday (31 weekdays,
 * 96 weekend, 127 every day).
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RepeatTime implements Parcelable {
    @SerializedName("value")
    public int value;

    public RepeatTime() {
    }

    public RepeatTime(Parcel in) {
        value = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RepeatTime> CREATOR = new Creator<RepeatTime>() {
        @Override
        public RepeatTime createFromParcel(Parcel in) {
            return new RepeatTime(in);
        }

        @Override
        public RepeatTime[] newArray(int size) {
            return new RepeatTime[size];
        }
    };
}
