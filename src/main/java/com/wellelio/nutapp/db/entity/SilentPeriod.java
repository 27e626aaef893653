/*
 * Holds one silent time period of a silent scene: a name, a start and an end given in seconds
 * from midnight (the end may be earlier than the start, for a period that passes midnight), and
 * the week days it repeats on as bits (bit 0 the first day, 127 every day). Stored as JSON in the
 * scene row and passed to the period page as the "silent_period" extra.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SilentPeriod implements Parcelable {
    public static final int SECONDS_OF_DAY = 24 * 60 * 60;

    @SerializedName("name")
    public String name;
    @SerializedName("start")
    public int startTime;
    @SerializedName("end")
    public int endTime;
    @SerializedName("repeat")
    public int repeatDays;

    public SilentPeriod() {
    }

    /**
     * Both ends must lie within one day and differ, so the period covers some time.
     */
    public boolean isValid() {
        return startTime >= 0 && startTime < SECONDS_OF_DAY
                && endTime >= 0 && endTime < SECONDS_OF_DAY
                && startTime != endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.startTime);
        dest.writeInt(this.endTime);
        dest.writeInt(this.repeatDays);
    }

    public SilentPeriod(Parcel in) {
        this.name = in.readString();
        this.startTime = in.readInt();
        this.endTime = in.readInt();
        this.repeatDays = in.readInt();
    }

    public static final Creator<SilentPeriod> CREATOR = new Creator<SilentPeriod>() {
        @Override
        public SilentPeriod createFromParcel(Parcel source) {
            return new SilentPeriod(source);
        }

        @Override
        public SilentPeriod[] newArray(int size) {
            return new SilentPeriod[size];
        }
    };
}
