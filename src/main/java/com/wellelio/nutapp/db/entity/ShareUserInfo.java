/*
 * One user a tracker is shared with, as the server's share records list it. A Nut keeps its list
 * of these as JSON in the article_shares column and in its Parcel.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ShareUserInfo implements Parcelable {
    @SerializedName("userUuid")
    public String userUuid;
    @SerializedName("name")
    public String name;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("email")
    public String email;
    @SerializedName("avatar")
    public String avatarUrl;

    public ShareUserInfo() {
    }

    public String getUserUuid() {
        return userUuid;
    }

    /**
     * The name to show: the nickname, else the name, else the email address.
     */
    public String getName() {
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userUuid);
        dest.writeString(this.name);
        dest.writeString(this.nickname);
        dest.writeString(this.email);
        dest.writeString(this.avatarUrl);
    }

    public ShareUserInfo(Parcel in) {
        this.userUuid = in.readString();
        this.name = in.readString();
        this.nickname = in.readString();
        this.email = in.readString();
        this.avatarUrl = in.readString();
    }

    public static final Creator<ShareUserInfo> CREATOR = new Creator<ShareUserInfo>() {
        @Override
        public ShareUserInfo createFromParcel(Parcel source) {
            return new ShareUserInfo(source);
        }

        @Override
        public ShareUserInfo[] newArray(int size) {
            return new ShareUserInfo[size];
        }
    };
}
