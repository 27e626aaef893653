/*
 * Reverse-geocodes a coordinate with the platform Geocoder on a background AsyncTask and reports
 * through deliverResult. reGeocode applies the same guards as the AMap client, reporting -1 at
 * once for no network or an exact 0,0 point. Otherwise ReverseGeocodeTask looks up one address off
 * the main thread and converts it with toMixAddress. onPostExecute then reports status 0 with the
 * address, or -1 with null.
 */
package com.wellelio.nutapp.location.geocode.client;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class DefaultGeocoderClient extends GeocoderClient {

    @Override
    @SuppressWarnings("ConstantConditions")
    public void reGeocode(Context context, double latitude, double longitude, ReGeocodeAddressListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        // Saved before the guards because deliverResult reads the listener field and
        // doInBackground later reads the context field.
        this.context = context;
        this.listener = listener;

        if (!GeneralUtil.isNetworkAvailable(context)) {
            deliverResult(null, -1);
            return;
        }
        if (latitude == 0 && longitude == 0) {
            Timber.d("reGeocode failure, latitude and longitude is 0.0");
            deliverResult(null, -1);
            return;
        }

        startGeocode(latitude, longitude);
    }

    public final void startGeocode(double latitude, double longitude) {
        ReverseGeocodeTask task = new ReverseGeocodeTask(this);
        // Latitude and longitude are passed as varargs in that order, and doInBackground reads
        // them back at index 0 and 1.
        task.execute(latitude, longitude);
    }

    public static class ReverseGeocodeTask extends AsyncTask<Double, Void, MixAddress> {

        /**
         * Held weakly so that a pending task does not keep the client reachable; onPostExecute
         * skips delivery when the reference has been cleared.
         */
        public WeakReference<DefaultGeocoderClient> clientRef;
        /** The listener of the call that started this task; a later call doesn't take its result. */
        public final ReGeocodeAddressListener listener;

        public ReverseGeocodeTask(DefaultGeocoderClient client) {
            clientRef = new WeakReference<>(client);
            listener = client.listener;
        }

        @Override
        public MixAddress doInBackground(Double... doubles) {
            try {
                DefaultGeocoderClient client = clientRef.get();
                double latitude = doubles[0];
                double longitude = doubles[1];
                Geocoder geocoder = new Geocoder(client.context, Locale.getDefault());

                // Asks for at most one result, so only index 0 is ever used.
                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);

                // An empty list throws here. That failure and any other, including a cleared
                // client reference, is caught and makes the task return null, which is then
                // reported as -1.
                Address address = addressList.get(0);
                return toMixAddress(latitude, longitude, address);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(MixAddress address) {
            DefaultGeocoderClient client = clientRef.get();
            if (client != null && listener != null) {
                // data param value -1 is just indicated status value that
                // represents FAILED or SUCCEEDED.
                // {@link ReGeocodeAddressListener}
                listener.onReGeocoded(address, address != null ? 0 : -1);
            }
        }
    }

    /**
     * Maps the platform Address fields onto a MixAddress stamped with the current time in seconds.
     * Unlike the AMap conversion, it sets countryName and never sets streetNumber.
     */
    public static MixAddress toMixAddress(double latitude, double longitude, Address address) {
        final MixAddress mixAddress = new MixAddress();
        mixAddress.date = CalendarUtils.currentTimeSeconds();
        mixAddress.latitude = latitude;
        mixAddress.longitude = longitude;
        mixAddress.countryName = address.getCountryName();
        mixAddress.provinceName = address.getAdminArea();
        mixAddress.cityName = address.getSubAdminArea();
        mixAddress.districtName = address.getLocality();
        mixAddress.township = address.getSubLocality();
        mixAddress.neighborhood = address.getThoroughfare();
        mixAddress.road = address.getSubThoroughfare();

        return mixAddress;
    }
}
