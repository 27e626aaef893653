/*
 * The user's do-not-disturb times (the JSON kept in User.safeTime): the switch (1 on) and the
 * periods.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Holds the do-not-disturb switch and periods as Gson reads them and carries them as a Parcelable;
 * the periods go through Silence's own parcel code, each with its repeat days.
 */
public class SilenceTime implements Parcelable {
    @SerializedName("enabled")
    public int enabled;

    @SerializedName("silences")
    public ArrayList<Silence> silences;

    public SilenceTime() {
    }

    public SilenceTime(Parcel in) {
        enabled = in.readInt();
        // Reads the switch then the list, matching writeToParcel; createTypedArrayList builds each
        // period with Silence.CREATOR, and a null list that was written comes back as null.
        silences = in.createTypedArrayList(Silence.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled);
        dest.writeTypedList(silences);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SilenceTime> CREATOR = new Creator<SilenceTime>() {
        @Override
        public SilenceTime createFromParcel(Parcel in) {
            return new SilenceTime(in);
        }

        @Override
        public SilenceTime[] newArray(int size) {
            return new SilenceTime[size];
        }
    };
}
