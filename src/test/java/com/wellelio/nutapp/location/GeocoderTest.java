/*
 * Checks how reverse geocoding picks a client from the coordinates and what each client reports
 * through its callback. BerlinGeocoder replaces the platform Geocoder in every test, so the
 * default client's answer is fixed. reGeocode asks GeocodeClientManager for the client for a point
 * and collects each (address, status) callback in results. The asynchronous tests poll results
 * while idling the main looper.
 */
package com.wellelio.nutapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.client.AMapGeocoderClient;
import com.wellelio.nutapp.location.geocode.client.DefaultGeocoderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderTest.BerlinGeocoder.class)
public class GeocoderTest {
    /** The platform geocoder's answer for any point. */
    @Implements(Geocoder.class)
    public static class BerlinGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setCountryName("Deutschland");
            address.setLocality("Berlin");
            address.setThoroughfare("Unter den Linden");
            return Collections.singletonList(address);
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final List<Object[]> results = new ArrayList<>();

    void reGeocode(double lat, double lng) {
        // A new client for each call, chosen by the point itself.
        GeocoderClient client = GeocodeClientManager.createClient(lat, lng);
        client.reGeocode(context, lat, lng, (address, status) -> results.add(new Object[]{address, status}));
    }

    @Test
    public void anAddressOutsideChinaComesFromTheAndroidGeocoder() throws Exception {
        // A point in Shanghai goes to AMap, one in Berlin to the platform geocoder.
        assertTrue(GeocodeClientManager.createClient(31.23, 121.47) instanceof AMapGeocoderClient);
        assertTrue(GeocodeClientManager.createClient(52.52, 13.40) instanceof DefaultGeocoderClient);

        reGeocode(52.52, 13.40);
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MixAddress address = (MixAddress) results.get(0)[0];
        // Status 0 comes with an address on success.
        assertEquals(0, results.get(0)[1]);
        assertEquals("Deutschland", address.countryName);
        // The locality becomes districtName and the thoroughfare neighborhood, while the
        // coordinates are the ones asked for.
        assertEquals("Berlin", address.districtName);
        assertEquals("Unter den Linden", address.neighborhood);
        assertEquals(52.52, address.latitude, 1e-9);
    }

    /** The app's start gave AMap the privacy consent, so its search runs and answers (no AMap server here: a failure). */
    @Test
    public void anAddressInChinaIsAskedOfAMap() throws Exception {
        reGeocode(31.23, 121.47);
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The status is -1 when AMap's search fails.
        assertEquals(-1, results.get(0)[1]);
    }

    @Test
    public void noNetworkOrAZeroPointFailsAtOnce() {
        // Runs while the network is still up, so the zero point fails on its own account.
        reGeocode(0, 0);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        reGeocode(31.23, 121.47);
        reGeocode(52.52, 13.40);

        // All three callbacks have arrived without idling the looper, so these failures are
        // reported synchronously.
        assertEquals(3, results.size());
        for (Object[] result : results) {
            assertNull(result[0]);
            assertEquals(-1, result[1]);
        }
    }
}
