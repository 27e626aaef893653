/*
 * Stand-in for cn.bingerz.android.fastlocation.FastLocation (the library is not served by any
 * registry): requests positions from Android's LocationManager. The params' accuracy picks the
 * provider (HIGH: GPS, MEDIUM: network, LOW: passive); a disabled provider throws
 * IllegalStateException, a missing permission SecurityException. A single request ends with its
 * first fix, or with null when none came within SINGLE_TIMEOUT_MS. One request runs at a time: a
 * new one replaces the running one.
 */
package cn.bingerz.android.fastlocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.bingerz.android.fastlocation.location.LocationParams;

/**
 * Every request funnels into start, which first calls stopLocation, so at most one LocationManager
 * listener and one timeout are pending. The fields activeListener and timeoutTask are the shared
 * state that stopLocation clears, and isRequesting reads the first of them. A single request ends
 * either with its first fix, which stops updates before onResult runs, or after 30 seconds, when
 * the timeout stops them and reports null. A continuous request runs until stopLocation or a new
 * request.
 */
public class FastLocation {
    public static final long SINGLE_TIMEOUT_MS = 30000;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener activeListener;
    private Runnable timeoutTask;

    public FastLocation(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isRequesting() {
        return activeListener != null;
    }

    /**
     * A single fix from the best provider that is enabled, whatever its accuracy.
     */
    public void requestLocation(LocationResultListener listener) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            throw new IllegalStateException("No location provider is enabled.");
        }
        start(provider, true, 0, 0, listener);
    }

    public void requestLocation(boolean single, LocationResultListener listener) {
        requestLocation(single, LocationParams.BALANCED, listener);
    }

    public void requestLocation(boolean single, LocationParams params, LocationResultListener listener) {
        if (params == null || listener == null) {
            throw new IllegalArgumentException("params and listener must not be null.");
        }
        String provider;
        switch (params.getAccuracy()) {
            case HIGH:
                provider = LocationManager.GPS_PROVIDER;
                break;
            case MEDIUM:
                provider = LocationManager.NETWORK_PROVIDER;
                break;
            default:
                provider = LocationManager.PASSIVE_PROVIDER;
                break;
        }
        if (!locationManager.isProviderEnabled(provider)) {
            throw new IllegalStateException(provider + " provider is disabled.");
        }
        start(provider, single, params.getInterval(), params.getDistance(), listener);
    }

    public void stopLocation() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (activeListener != null) {
            locationManager.removeUpdates(activeListener);
            activeListener = null;
        }
    }

    private void start(String provider, final boolean single, long interval, float distance,
                       final LocationResultListener listener) {
        stopLocation();
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (single) {
                    stopLocation();
                }
                listener.onResult(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(provider, interval, distance, locationListener, Looper.getMainLooper());
        activeListener = locationListener;
        if (single) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    stopLocation();
                    listener.onResult(null);
                }
            };
            handler.postDelayed(timeoutTask, SINGLE_TIMEOUT_MS);
        }
    }
}
