/*
 * A push message of the server (share, group, beep, found events): its id, the tracker it is about
 * (article uuid or device id), the sender and the group. It travels to the push dialog as a
 * Parcelable; the group goes as its JSON.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.db.entity.Group;

public class CommonPushMsg implements Parcelable {
    @SerializedName("msg_id")
    public String msgId;

    @SerializedName("article_uuid")
    public String articleUuid;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("from_user_name")
    public String fromUserName;

    @SerializedName("from_user_email")
    public String fromUserEmail;

    @SerializedName("group")
    public Group group;

    public CommonPushMsg() {
    }

    public CommonPushMsg(Parcel in) {
        msgId = in.readString();
        articleUuid = in.readString();
        deviceId = in.readString();
        fromUserName = in.readString();
        fromUserEmail = in.readString();
        String groupJson = in.readString();
        group = groupJson == null ? null : GsonHelper.fromJson(groupJson, Group.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(articleUuid);
        dest.writeString(deviceId);
        dest.writeString(fromUserName);
        dest.writeString(fromUserEmail);
        dest.writeString(group == null ? null : GsonHelper.getGson().toJson(group));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonPushMsg> CREATOR = new Creator<CommonPushMsg>() {
        @Override
        public CommonPushMsg createFromParcel(Parcel in) {
            return new CommonPushMsg(in);
        }

        @Override
        public CommonPushMsg[] newArray(int size) {
            return new CommonPushMsg[size];
        }
    };
}
