/*
 * Reverse-geocodes a coordinate through the AMap search service and reports the outcome through
 * the inherited deliverResult. reGeocode records the context and listener, then reports status -1
 * with a null address at once when there is no network or the point is exactly 0,0; otherwise
 * searchAddress starts an asynchronous query. The search callback converts the AMap address with
 * toMixAddress and reports status 0, or reports -1 with a null address when the result code is not
 * 1000 or the conversion throws.
 */
package com.wellelio.nutapp.location.geocode.client;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.List;

import timber.log.Timber;

public class AMapGeocoderClient extends GeocoderClient {

    @Override
    @SuppressWarnings("ConstantConditions")
    public void reGeocode(Context context, final double latitude, final double longitude, ReGeocodeAddressListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        // Stored before the early exits so that deliverResult can reach the listener on the
        // failure paths below too.
        this.context = context;
        this.listener = listener;

        if (!GeneralUtil.isNetworkAvailable(context)) {
            deliverResult(null, -1);
            return;
        }
        // Only both values being zero counts as an unset position; a point with a single zero
        // axis, such as 0.0 and 30.5, still goes to the search.
        if (latitude == 0 && longitude == 0) {
            Timber.d("reGeocode failure, latitude and longitude is 0.0");
            deliverResult(null, -1);
            return;
        }

        searchAddress(context, latitude, longitude);
    }

    public final void searchAddress(final Context context, final double latitude, final double longitude) {
        try {
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            LatLonPoint lonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery query = new RegeocodeQuery(lonPoint, 200, "gps");
            geocodeSearch.getFromLocationAsyn(query);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }

                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    // 1000 is the only result code this callback treats as success; every other
                    // code is reported as status -1.
                    if (rCode == 1000) {
                        try {
                            RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                            MixAddress address = toMixAddress(latitude, longitude, regeocodeAddress);
                            notifySucceeded(AMapGeocoderClient.this, address, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyException(AMapGeocoderClient.this, null, -1);
                        }
                    } else {
                        Timber.d("onReGeocodeSearched rCode:" + rCode);
                        notifyFailed(AMapGeocoderClient.this, null, -1);
                    }
                }
            });

        } catch (AMapException e) {
            e.printStackTrace();
            notifyException(this, null, -1);
        }
    }

    /**
     * Copies the coordinate, the current time in seconds and the administrative fields from the
     * AMap address. road comes from the first listed road only, and road and streetNumber stay
     * unset when the road list is null or empty or there is no street number.
     */
    public MixAddress toMixAddress(double latitude, double longitude, RegeocodeAddress regeocodeAddress) {
        final MixAddress mixAddress = new MixAddress();
        mixAddress.date = CalendarUtils.currentTimeSeconds();
        mixAddress.latitude = latitude;
        mixAddress.longitude = longitude;
        mixAddress.provinceName = regeocodeAddress.getProvince();
        mixAddress.cityName = regeocodeAddress.getCity();
        mixAddress.districtName = regeocodeAddress.getDistrict();
        mixAddress.township = regeocodeAddress.getTownship();
        mixAddress.neighborhood = regeocodeAddress.getNeighborhood();
        List<RegeocodeRoad> roads = regeocodeAddress.getRoads();
        if (roads != null && !roads.isEmpty()) {
            RegeocodeRoad road = roads.get(0);
            if (road != null) {
                mixAddress.road = road.getName();
            }
        }
        if (regeocodeAddress.getStreetNumber() != null) {
            mixAddress.streetNumber = regeocodeAddress.getStreetNumber().getNumber();
        }
        return mixAddress;
    }

    /**
     * notifyFailed, notifySucceeded and notifyException all forward unchanged to deliverResult;
     * the status argument alone tells the listener which case occurred.
     */
    public static void notifyFailed(AMapGeocoderClient client, MixAddress address, int status) {
        client.deliverResult(address, status);
    }

    public static void notifySucceeded(AMapGeocoderClient client, MixAddress address, int status) {
        client.deliverResult(address, status);
    }

    public static void notifyException(AMapGeocoderClient client, MixAddress address, int status) {
        client.deliverResult(address, status);
    }
}
