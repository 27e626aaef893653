/*
 * Tests the location screens for one tracker, against records stored before each test.
 * storedRecords inserts a Nut and six LocationRecords, and makes binding to BLEService connect to
 * an instance built by Robolectric. reset destroys that service and clears the static singletons,
 * so the next test opens a new database. StreetGeocoder replaces Geocoder: a reverse lookup names
 * a street after the latitude, and a forward lookup returns one fixed point, so the tests can
 * check addresses by name. The screens load data asynchronously, so waitFor advances the main
 * looper until a condition holds, and mapOf finds the map view inside the activity's
 * MapViewFragment.
 */
package com.wellelio.nutapp.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.map.MapViewFragment;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.silent.SilentGPSRegionActivity;
import com.wellelio.nutapp.ui.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import mapview.StandInMapView;

/** The location screens, on records stored for a tracker (outside China, so the Android geocoder names places). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.StreetGeocoder.class)
public class MapScreensTest {
    /**
     * The device id of the stored Nut and of every location record.
     */
    static final String ID = "211179820762214";
    NutTrackerApplication app;
    ServiceController<BLEService> ble;

    /** Names a point by its coordinates, as a street of that latitude. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Paris");
            // Locale.US keeps the decimal point a dot and three places, so latitude 48.85 gives
            // "Rue 48.850".
            address.setThoroughfare(String.format(Locale.US, "Rue %.3f", latitude));
            return List.of(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLatitude(48.886);
            address.setLongitude(2.343);
            return List.of(address);
        }
    }

    @Before
    public void storedRecords() {
        app = NutTrackerApplication.getInstance();
        ble = Robolectric.buildService(BLEService.class).create();
        // The binder from this service's onBind is returned for any bindService on a BLEService
        // intent, so screens that bind reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        Nut nut = new Nut();
        nut.deviceId = ID;
        nut.name = "Keys";
        app.getDatabaseManager().getNutDao().insertNut(nut);
        // newest first: connected, connected, disconnected, connected, connected, found
        int[] types = {1, 1, 0, 1, 1, 2};
        for (int i = 0; i < types.length; i++) {
            // Record i is 60 s older than record i - 1 and 0.01 degrees further north, so record 0
            // is at 48.85 and record 5 at 48.90.
            LocationRecord record = new LocationRecord(types[i], ID, new Position(1_700_000_000L - i * 60, 48.85 + i * 0.01, 2.35));
            app.getDatabaseManager().getLocationRecordDao().insert(record);
        }
    }

    @After
    public void reset() throws InterruptedException {
        Host.settle();
        ble.destroy();
        // Static instances are cleared, with the database closed first, so the next test's setup
        // builds them from scratch.
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
        }
        AppDatabase.instance = null;
        DataRepository.instance = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each advancing the looper clock 100 ms and sleeping 10 ms of real
        // time so background threads can finish; the condition is then asserted, so a timeout
        // fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static StandInMapView mapOf(FragmentActivity activity) {
        // Gives null while no MapViewFragment is attached, which is why callers check for null
        // first.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapViewFragment) {
                return ((MapViewFragment) f).getMapView();
            }
        }
        return null;
    }

    /**
     * Opens the map the way a user does, through the location history row on the settings screen.
     * The intent is checked and then used as it was sent, with the app's own extras.
     */
    MapLocationActivity openMap() {
        Nut nut = app.getDatabaseManager().findNutByIdentifier(ID);
        NutSettingActivity settings = Robolectric.buildActivity(NutSettingActivity.class,
                new Intent(app, NutSettingActivity.class).putExtra("nut", nut)).setup().get();
        settings.findViewById(R.id.tv_setting_location_history).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MapLocationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MapLocationActivity.class, intent).setup().get();
    }

    @Test
    public void theMapMarksTheNewestRecordAndListsRunsOfConnectedRecordsOnce() throws Exception {
        MapLocationActivity map = openMap();
        waitFor(() -> mapOf(map) != null && mapOf(map).getMarkers().size() == 1);
        StandInMapView.Marker marker = mapOf(map).getMarkers().get(0);
        // The single marker sits on record 0, the newest, at 48.85, and the map centers there.
        assertEquals(48.85, marker.latitude, 1e-9);
        assertEquals(48.85, mapOf(map).getCenterLatitude(), 1e-9);
        RecyclerView list = map.findViewById(R.id.rv_list);
        assertEquals(4, list.getAdapter().getItemCount());   // 1,1,0,1,1,2 -> 1,0,1,2
    }

    @Test
    public void theRecordListFillsInEachAddress() throws Exception {
        MapLocationActivity map = openMap();
        shadowOf(map).clickMenuItem(R.id.action_record);
        Intent intent = shadowOf(map).getNextStartedActivity();
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, intent).setup().get();
        // Waits until all six records are loaded and each has its address.
        waitFor(() -> list.records.size() == 6 && list.records.stream().allMatch(r -> r.locationAddress != null));
        // Record 0 at 48.85 and record 5 at 48.90 carry the street names the geocoder gives those
        // latitudes.
        assertTrue(list.records.get(0).locationAddress, list.records.get(0).locationAddress.contains("Rue 48.850"));
        assertTrue(list.records.get(5).locationAddress, list.records.get(5).locationAddress.contains("Rue 48.900"));

        // A record's own page marks its place on the map.
        list.openRecordDetail(list.records.get(0));
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> mapOf(detail) != null && mapOf(detail).getMarkers().size() == 1);
        assertEquals(48.85, mapOf(detail).getMarkers().get(0).latitude, 1e-9);
    }

    @Test
    public void theRegionPickerDrawsTheCircleNamesItAndKeepsTheRadiusInBounds() throws Exception {
        SilentGPSRegion region = new SilentGPSRegion();
        region.latitude = 48.85;
        region.longitude = 2.35;
        region.radius = 300;
        SilentGPSRegionActivity picker = Robolectric.buildActivity(SilentGPSRegionActivity.class,
                new Intent(app, SilentGPSRegionActivity.class).putExtra("silent_gps_region", region)).setup().get();
        waitFor(() -> mapOf(picker) != null && mapOf(picker).getCircles().size() == 1);
        // The circle takes its radius from the region passed in the intent.
        assertEquals(300, mapOf(picker).getCircles().get(0).radiusMeters, 0);
        TextView address = picker.findViewById(R.id.tv_region_address);
        waitFor(() -> address.getText().toString().contains("Rue 48.850"));
        // A searched place moves the region and is named anew.
        picker.onQueryTextSubmit("Montmartre");
        // The region moves to the searched point at 48.886, and its address is looked up again.
        waitFor(() -> address.getText().toString().contains("Rue 48.886"));
        assertEquals(48.886, picker.getRegion().latitude, 1e-9);

        SeekBar radius = picker.findViewById(R.id.sb_region_radius);
        // The seek bar's maximum is 900, yet at that progress the region, the circle and the label
        // all read 1000 m.
        assertEquals(900, radius.getMax());
        radius.setProgress(radius.getMax());
        assertEquals(1000, picker.getRegion().radius);
        assertEquals(1000, mapOf(picker).getCircles().get(0).radiusMeters, 0);
        assertEquals("Radius 1000 m", ((TextView) picker.findViewById(R.id.tv_region_radius)).getText().toString());
    }

    @Test
    public void theMarkedRecordOpensInThePickedMapApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers two map apps, each with a geo VIEW filter and a launcher filter, so that a
        // query on either kind finds both.
        for (String pkg : new String[]{"com.google.android.apps.maps", "net.osmand"}) {
            ComponentName mapApp = new ComponentName(pkg, pkg + ".MapActivity");
            pm.addActivityIfNotPresent(mapApp);
            IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
            geo.addCategory(Intent.CATEGORY_DEFAULT);
            geo.addDataScheme("geo");
            pm.addIntentFilterForActivity(mapApp, geo);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(mapApp, launcher);
        }
        MapLocationActivity map = openMap();
        waitFor(() -> mapOf(map) != null && mapOf(map).getMarkers().size() == 1);
        map.findViewById(R.id.iv_map_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapChooseBLDialog chooser = (MapChooseBLDialog) map.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
        RecyclerView apps = chooser.getDialog().findViewById(R.id.rv_list);
        // Each of the two registered apps has a row in the chooser.
        assertEquals(2, apps.getAdapter().getItemCount());
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(map).getNextStartedActivity();
        // Clicking the second row opens the app of the second resolved entry.
        assertEquals(chooser.resolveInfos.get(1).activityInfo.packageName, opened.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        StandInMapView.Marker shown = mapOf(map).getMarkers().get(0);
        // %f with Locale.ENGLISH writes six decimals with a dot, so the URI starts with the
        // marker's coordinates followed by an opening parenthesis.
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(
                String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(", shown.latitude, shown.longitude)));
    }
}
