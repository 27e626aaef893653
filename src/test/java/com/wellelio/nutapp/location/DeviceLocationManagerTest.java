/*
 * Exercises DeviceLocationManager's single-fix logic and NutTrackerService's use of it, on a
 * Robolectric LocationManager with GPS enabled and location permissions granted. Fixes are
 * injected with simulateLocation and delivered by idling the main looper. The manager's singleton
 * fields are reset before each test because the instance outlives each test's application. The
 * first test runs the service from a ServiceHost and follows one fix into the application's last
 * position, a location record and the tracker's stored position; the others call the manager and
 * the application directly.
 */
package com.wellelio.nutapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.service.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationManagerTest {
    NutTrackerApplication app;
    LocationManager locationManager;

    @Before
    public void setUp() {
        app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The singleton outlives each test's application.
        DeviceLocationManager manager = DeviceLocationManager.getInstance();
        manager.context = null;
        manager.fastLocation = null;
        manager.thirdLocationApi = null;
        manager.callback = null;
        manager.lastLocation = null;
    }

    /**
     * Back-dates the fix's time from now by ageSeconds, so tests can present fixes of a chosen
     * age.
     */
    static Location fix(double lat, double lng, float accuracy, long ageSeconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageSeconds * 1000);
        return location;
    }

    /**
     * Polls up to 1000 times with 10 ms real sleeps, about 10 s, idling the looper each time so
     * posted callbacks and LiveData updates run, then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theServiceStoresAGpsFixAsLastPositionAndWhereATrackerWasLost() throws Exception {
        try (ServiceHost host = new ServiceHost(null)) {
            DatabaseManager db = app.getDatabaseManager();
            Nut keys = new Nut();
            keys.deviceId = "D1";
            keys.name = "Keys";
            db.saveNut(keys);
            // The save completes asynchronously, so the lookup is polled until the nut exists.
            await(() -> db.findNutByIdentifier("D1") != null);

            // The tracker disconnected: the service asks for a fix for it.
            host.service().startDeviceLocating(true, new ArrayList<>(List.of("D1")));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(locationManager).simulateLocation(fix(31.23, 121.47, 12, 0));
            shadowOf(Looper.getMainLooper()).idle();

            Position last = app.getLastLocation();
            assertEquals(31.23, last.latitude, 1e-9);
            assertEquals(121.47, last.longitude, 1e-9);
            List<LocationRecord> records = new ArrayList<>();
            // observeForever needs no lifecycle owner, and each emission replaces the list's
            // content.
            db.getLocationRecordDao().getRecords("D1", 10).observeForever(list -> {
                records.clear();
                records.addAll(list);
            });
            await(() -> !records.isEmpty());
            assertEquals(0, records.get(0).type);
            assertEquals(31.23, records.get(0).latitude, 1e-9);
            await(() -> db.findNutByIdentifier("D1").lastPosition != null);
            assertEquals(121.47, db.findNutByIdentifier("D1").lastPosition.longitude, 1e-9);
        }
    }

    @Test
    public void aRecentAccurateFixIsReusedOtherwiseANewOneIsRequested() {
        DeviceLocationManager manager = DeviceLocationManager.getInstance();
        manager.init(app);
        List<Location> results = new ArrayList<>();
        manager.setCallback(results::add);

        // Accuracy 30 m and 120 s old: reused at once, so the callback gets this same object and
        // the manager is not busy.
        manager.lastLocation = fix(1, 2, 30, 120);
        manager.requestSingleLocation(false);
        assertSame(manager.lastLocation, results.get(0));
        assertFalse(manager.isBusy());

        // Accuracy 150 m is too coarse even at 10 s old, so a new request starts; stopLocation
        // ends it before the next case.
        manager.lastLocation = fix(1, 2, 150, 10);
        manager.requestSingleLocation(false);
        assertTrue(manager.isBusy());
        manager.fastLocation.stopLocation();

        // At 200 s old the fix is too old despite 30 m accuracy. The simulated fix then becomes
        // lastLocation and is the callback's second result.
        manager.lastLocation = fix(1, 2, 30, 200);
        manager.requestSingleLocation(false);
        assertTrue(manager.isBusy());
        shadowOf(locationManager).simulateLocation(fix(3, 4, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.lastLocation.getLatitude(), 1e-9);
        assertEquals(2, results.size());

        // A request that ends without a fix hands over to the AMap fallback.
        manager.onResult(null);
        assertNotNull(manager.thirdLocationApi);
    }

    @Test
    public void positionIsUpdatedAfter300SecondsOrBeyond160Metres() {
        // Position's first argument is the time: 300 later at the same point is not enough, 301
        // is.
        app.lastPosition = new Position(1000, 31.0, 121.0);
        assertFalse(app.shouldUpdateLocation(new Position(1300, 31.0, 121.0)));
        assertTrue(app.shouldUpdateLocation(new Position(1301, 31.0, 121.0)));
        // 0.002 degrees of latitude is about 222 m, 0.001 about 111 m.
        assertTrue(app.shouldUpdateLocation(new Position(1100, 31.002, 121.0)));
        assertFalse(app.shouldUpdateLocation(new Position(1100, 31.001, 121.0)));
    }
}
