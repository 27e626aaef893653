/*
 * One sync message with the phone's position: "found" lists other users' nuts seen nearby (the
 * server files a found report for each), "connect" lists the user's connected nuts (their last
 * position becomes this one) and "member" carries this phone's own place.
 */
package com.wellelio.nutapp.rxApi.model;

import android.content.Context;

import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.util.GeneralUtil;

public class UploadSyncMsgReqBody {
    public final String type;
    public final String userUuid;
    public final String deviceIds;
    public final long createTime;
    public final double latitude;
    public final double longitude;
    public final float horizontalAccuracy;
    public final double altitude;
    public final float verticalAccuracy;
    public final int locationSource;

    private UploadSyncMsgReqBody(String type, String userUuid, String deviceIds, Position position) {
        this.type = type;
        this.userUuid = userUuid;
        this.deviceIds = deviceIds;
        createTime = position.time;
        latitude = position.latitude;
        longitude = position.longitude;
        horizontalAccuracy = position.horizontalAccuracy;
        altitude = position.altitude;
        verticalAccuracy = position.verticalAccuracy;
        locationSource = position.locationSource;
    }

    public static UploadSyncMsgReqBody createFoundReqBody(String userUuid, String deviceIds, Position position) {
        return new UploadSyncMsgReqBody("found", userUuid, deviceIds, position);
    }

    public static UploadSyncMsgReqBody createConnectReqBody(String userUuid, String deviceIds, Position position) {
        return new UploadSyncMsgReqBody("connect", userUuid, deviceIds, position);
    }

    public static UploadSyncMsgReqBody createMemberReqBody(Context context, String userUuid, Position position) {
        return new UploadSyncMsgReqBody("member", userUuid, GeneralUtil.getDeviceId(context), position);
    }
}
