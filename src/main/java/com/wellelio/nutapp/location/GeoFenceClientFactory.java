/*
 * Picks a geofence client by manufacturer: HWGeoFenceClient when GeneralUtil.isManufacturer
 * matches the checked name, otherwise AMapGeoFenceClient. The result is never null.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.geofence.client.AMapGeoFenceClient;
import com.wellelio.nutapp.location.geofence.client.HWGeoFenceClient;
import com.wellelio.nutapp.util.GeneralUtil;

public class GeoFenceClientFactory {

    public static GeoFenceClientApi createClient() {
        if (isHuaweiDevice()) {
            return new HWGeoFenceClient();
        }
        return new AMapGeoFenceClient();
    }

    public static boolean isHuaweiDevice() {
        return GeneralUtil.isManufacturer("HUAWEI");
    }

}
