/*
 * One page of the beginner guide: title, description and the picture in Chinese and in English.
 * Parcelable, so a list of tips can go to BeginnerGuideDetailActivity as the "tips" extra.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BeginnerGuideTip implements Parcelable {
    public String title;
    public String desc;
    public int imageRes;
    public int imageResEn;

    public BeginnerGuideTip() {
    }

    protected BeginnerGuideTip(Parcel in) {
        title = in.readString();
        desc = in.readString();
        imageRes = in.readInt();
        imageResEn = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeInt(imageRes);
        dest.writeInt(imageResEn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BeginnerGuideTip> CREATOR = new Creator<BeginnerGuideTip>() {
        @Override
        public BeginnerGuideTip createFromParcel(Parcel in) {
            return new BeginnerGuideTip(in);
        }

        @Override
        public BeginnerGuideTip[] newArray(int size) {
            return new BeginnerGuideTip[size];
        }
    };
}
