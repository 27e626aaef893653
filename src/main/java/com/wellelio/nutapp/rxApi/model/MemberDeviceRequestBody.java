/*
 * This phone as a device of the signed-in member, in the form members' appDeviceVO comes back in.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.db.entity.MemberDevice;

public class MemberDeviceRequestBody {
    public final String code;
    public final String name;
    public final String remark;
    public final String osType;
    public final String osVersion;
    public final int batteryLevel;
    public final int locationEnable;
    public final long bindTime;

    public MemberDeviceRequestBody(MemberDevice device) {
        code = device.deviceCode;
        name = device.deviceName;
        remark = device.remark;
        osType = device.osType;
        osVersion = device.osVersion;
        batteryLevel = device.batteryLevel;
        locationEnable = device.locationEnabled;
        bindTime = device.bindTime;
    }
}
