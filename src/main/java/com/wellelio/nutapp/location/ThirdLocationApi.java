/*
 * Fallback for DeviceLocationManager when FastLocation returns no fix: asks the AMap location SDK
 * for one fix and hands it to the same DeviceLocationCallback. Priority 100 asks for high
 * accuracy; any other value for the battery-saving mode. A failed AMap fix (error code not 0) is
 * only logged, so the callback never receives null from here.
 */
package com.wellelio.nutapp.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.wellelio.nutapp.util.FileUtils;

import timber.log.Timber;

public class ThirdLocationApi implements AMapLocationListener {
    public Context context;
    public DeviceLocationCallback callback;
    public AMapLocationClient locationClient;
    public int priority = 100;

    public ThirdLocationApi(Context context, DeviceLocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void startLocation() {
        try {
            if (locationClient == null) {
                locationClient = new AMapLocationClient(context);
                locationClient.setLocationListener(this);
            }
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setOnceLocation(true);
            option.setNeedAddress(false);
            option.setLocationMode(priority == 100
                    ? AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                    : AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        } catch (Exception e) {
            Timber.e(e, "ThirdLocationApi startLocation");
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            FileUtils.writeLog(context, "AMap location failure: %s",
                    location == null ? "null" : location.getErrorInfo());
            return;
        }
        DeviceLocationManager.saveLocationLog(context, location, "AMap");
        if (callback != null) {
            callback.onLocationResult(location);
        }
    }
}
