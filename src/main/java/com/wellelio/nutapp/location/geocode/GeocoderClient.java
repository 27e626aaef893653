/*
 * Base for reverse-geocoding clients: a subclass stores the listener given to reGeocode and later
 * calls deliverResult, which forwards the address and status only if a listener is set.
 */
package com.wellelio.nutapp.location.geocode;

import android.content.Context;

import timber.log.Timber;

public abstract class GeocoderClient {
    public Context context;
    public ReGeocodeAddressListener listener;

    public abstract void reGeocode(Context context, double latitude, double longitude, ReGeocodeAddressListener listener);

    public void deliverResult(MixAddress address, int status) {
        if (listener != null) {
            Timber.i("reGeocode result:" + address);
            listener.onReGeocoded(address, status);
        }
    }

}
