/*
 * One position of this phone (device deviceCode) for the signed-in member, in the form member
 * locations come back in.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.entity.Position;

public class MemberLocationRequestBody {
    public final String deviceCode;
    public final long createTime;
    public final double latitude;
    public final double longitude;
    public final float horizontalAccuracy;
    public final double altitude;
    public final float verticalAccuracy;

    public MemberLocationRequestBody(String deviceCode, Position position) {
        this.deviceCode = deviceCode;
        createTime = position.time;
        latitude = position.latitude;
        longitude = position.longitude;
        horizontalAccuracy = position.horizontalAccuracy;
        altitude = position.altitude;
        verticalAccuracy = position.verticalAccuracy;
    }
}
